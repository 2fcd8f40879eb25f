/*
 * RecyclerView that starts with a one-span GridLayoutManager, so items stack in a single column
 * until the span count is changed. It also keeps a map cache for id lookups.
 */
package org.lormerex.autojspro.v8.api.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

@Keep
public final class V8GridView extends RecyclerView {
    public Map<Integer, View> _$_findViewCache = new LinkedHashMap<>();

    public V8GridView(Context context) {
        this(context, null);
    }

    public V8GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new GridLayoutManager(context, 1));
    }

    public void _$_clearFindViewByIdCache() {
        this._$_findViewCache.clear();
    }

    /**
     * Only non-null results are cached, so an id that is not found is searched again on every
     * call. After views are replaced, the cache must be cleared.
     */
    public View _$_findCachedViewById(int id) {
        Map<Integer, View> viewCache = this._$_findViewCache;
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }

        }

        return view;
    }
}
