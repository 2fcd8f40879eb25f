// Stand-in for Glide's RequestBuilder: a load of one model delivered to a listener and a target on the main thread.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;

public final class RequestBuilder<T> {
    private final RequestManager manager;
    private final Class<T> type;
    private String model;
    private RequestListener<T> listener;

    RequestBuilder(RequestManager manager, Class<T> type) {
        this.manager = manager;
        this.type = type;
    }

    public RequestBuilder<T> load(String model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<T> listener(RequestListener<T> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * No main-thread check and no scaling here. Glide requires the main thread for into(ImageView)
     * and crops or fits the image to the view's scale type.
     */
    public Target<T> into(ImageView imageView) {
        WeakReference<ImageView> view = new WeakReference<>(imageView);
        return start(new Target<T>() {
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (view.get() != null) view.get().setImageDrawable(errorDrawable);
            }

            @Override
            public void onResourceReady(T resource, Transition<? super T> transition) {
                if (view.get() == null) return;
                if (resource instanceof Bitmap) view.get().setImageBitmap((Bitmap) resource);
                else view.get().setImageDrawable((Drawable) resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                if (view.get() != null) view.get().setImageDrawable(placeholder);
            }
        }, imageView);
    }

    public <Y extends Target<T>> Y into(Y target) {
        return start(target, target instanceof CustomViewTarget ? ((CustomViewTarget<?, ?>) target).getView() : null);
    }

    private <Y extends Target<T>> Y start(Y target, View view) {
        Request request = new Request(target);
        RequestManager.track(view, request);
        Glide.EXECUTOR.execute(request);
        return target;
    }

    final class Request implements Runnable {
        final Target<T> target;
        volatile boolean cancelled;

        Request(Target<T> target) {
            this.target = target;
        }

        @Override
        public void run() {
            DataSource[] source = new DataSource[1];
            Bitmap bitmap = null;
            Throwable error = null;
            try {
                bitmap = Glide.get(manager.context).load(model, source);
            } catch (Throwable e) {
                error = e;
            }
            Bitmap loaded = bitmap;
            Throwable failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (cancelled) return;
                if (failure != null) {
                    GlideException e = new GlideException("Failed to load resource: " + model, failure);
                    if (listener == null || !listener.onLoadFailed(e, model, target, true)) target.onLoadFailed(null);
                    return;
                }
                T resource = type.cast(type == Bitmap.class ? loaded : new BitmapDrawable(manager.context.getResources(), loaded));
                if (listener == null || !listener.onResourceReady(resource, model, target, source[0], true)) {
                    // The transition is always null here, while Glide passes a Transition object,
                    // a no-op one by default.
                    target.onResourceReady(resource, null);
                }
            });
        }

        void clear() {
            cancelled = true;
            target.onLoadCleared(null);
        }
    }
}
