// Stand-in for J2V8's Releasable: a value or runtime whose native resources are freed by release().
package org.lormerex.autojspro.v8.j2v8;

import java.io.Closeable;

public interface Releasable extends Closeable {
    void release();

    @Override
    void close();
}
