// Stand-in for Glide's GlideException: a failed load, with the failure as its cause.
package com.bumptech.glide.load.engine;

public final class GlideException extends Exception {
    public GlideException(String message, Throwable cause) {
        super(message, cause);
    }
}
