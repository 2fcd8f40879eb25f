/*
 * RecyclerView adapter whose item count, holder creation and binding all come from an
 * AdapterCallback, so the callback's implementation supplies the whole data side.
 */
package org.lormerex.autojspro.v8.api.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

@Keep
public final class V8RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final AdapterCallback callback;

    public V8RecyclerViewAdapter(AdapterCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return callback.getItemCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Passes the holder's itemView and view type along with the position, so the callback need
        // not read them from the holder itself.
        callback.onBindItemView(
                holder,
                holder.itemView,
                holder.getItemViewType(),
                position
        );
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    ) {
        return callback.onCreateViewHolder(parent, viewType);
    }

    /**
     * Holder with one untyped slot, read and written through get__data and set__data, for
     * attaching an item's data to its view.
     */
    @Keep
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private Object __data;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public final Object get__data() {
            return this.__data;
        }

        public final void set__data(Object data) {
            this.__data = data;
        }
    }

    @Keep
    public interface AdapterCallback {
        public int getItemCount();

        /**
         * Creation must return the nested ViewHolder type, while binding receives the holder as
         * the base RecyclerView type.
         */
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public void onBindItemView(RecyclerView.ViewHolder vh, View itemView, int itemViewType, int position);
    }

}
