// Stand-in for Glide's RequestManager: starts builders for a context and clears the request a view holds.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public final class RequestManager {
    // Targets hold their views weakly, so an entry here does not keep its view alive.
    private static final Map<View, RequestBuilder<?>.Request> REQUESTS = new WeakHashMap<>();
    final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Drawable> asDrawable() {
        return new RequestBuilder<>(this, Drawable.class);
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(this, Bitmap.class);
    }

    public void clear(View view) {
        RequestBuilder<?>.Request request;
        synchronized (REQUESTS) {
            request = REQUESTS.remove(view);
        }
        if (request != null) request.clear();
    }

    static void track(View view, RequestBuilder<?>.Request request) {
        if (view == null) return;
        RequestBuilder<?>.Request previous;
        synchronized (REQUESTS) {
            previous = REQUESTS.put(view, request);
        }
        if (previous != null) previous.cancelled = true;
    }
}
