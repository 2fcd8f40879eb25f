// Stand-in for Glide's CustomViewTarget: a Target tied to a view (held weakly), whose requests that view tracks.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public abstract class CustomViewTarget<T extends View, Z> implements Target<Z> {
    private final WeakReference<T> view;

    public CustomViewTarget(T view) {
        this.view = new WeakReference<>(view);
    }

    public final T getView() {
        return view.get();
    }

    protected abstract void onResourceCleared(Drawable placeholder);

    @Override
    public final void onLoadCleared(Drawable placeholder) {
        onResourceCleared(placeholder);
    }
}
