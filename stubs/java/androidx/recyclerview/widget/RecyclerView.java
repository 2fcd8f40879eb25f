// Stand-in for AndroidX RecyclerView: a scrolling ViewGroup that creates and binds a holder per item (no recycling) and lays them out as a list or grid.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    private final List<ViewHolder> holders = new ArrayList<>();
    private final int touchSlop;
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int contentHeight;
    private int pendingPosition = -1;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        // Creates and binds a holder for every item during this call, unlike AndroidX, which binds
        // only visible items on a later layout pass.
        if (this.adapter != null) this.adapter.attached.remove(this);
        this.adapter = adapter;
        removeAllViews();
        holders.clear();
        if (adapter != null) {
            adapter.attached.add(this);
            dataSetChanged();
        }
    }

    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    private ViewHolder create(int position) {
        int type = adapter.getItemViewType(position);
        ViewHolder holder = adapter.onCreateViewHolder(this, type);
        holder.itemViewType = type;
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @SuppressWarnings("unchecked")
    void dataSetChanged() {
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            if (i < holders.size() && holders.get(i).itemViewType == adapter.getItemViewType(i)) {
                adapter.onBindViewHolder(holders.get(i), i);
            } else {
                if (i < holders.size()) removeViewAt(i);
                ViewHolder holder = create(i);
                if (i < holders.size()) holders.set(i, holder); else holders.add(holder);
                addView(holder.itemView, i);
            }
        }
        while (holders.size() > count) {
            holders.remove(count);
            removeViewAt(count);
        }
    }

    void itemRangeInserted(int start, int count) {
        for (int i = start; i < start + count; i++) {
            ViewHolder holder = create(i);
            holders.add(i, holder);
            addView(holder.itemView, i);
        }
    }

    private int spanCount() {
        // Every item takes one span here, while AndroidX GridLayoutManager can give items wider
        // spans through a SpanSizeLookup.
        return layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).spanCount : 1;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int span = spanCount();
        int columnWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight()) / span;
        int height = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), lp != null && lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % span == span - 1 || i == getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        contentHeight = height;
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int span = spanCount();
        int columnWidth = (r - l - getPaddingLeft() - getPaddingRight()) / span;
        int top = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (i % span) * columnWidth;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % span == span - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
        if (pendingPosition >= 0 && pendingPosition < getChildCount()) {
            View child = getChildAt(pendingPosition);
            int visible = b - t - getPaddingTop() - getPaddingBottom();
            if (child.getTop() - getPaddingTop() < getScrollY()) {
                scrollTo(0, child.getTop() - getPaddingTop());
            } else if (child.getBottom() - getPaddingTop() > getScrollY() + visible) {
                scrollTo(0, child.getBottom() - getPaddingTop() - visible);
            }
        }
        pendingPosition = -1;
        scrollTo(0, getScrollY());
    }

    @Override
    public void scrollTo(int x, int y) {
        // AndroidX RecyclerView ignores scrollTo and logs a warning; this stub clamps y between
        // zero and the content overflow and drops x.
        super.scrollTo(0, Math.max(0, Math.min(y, computeVerticalScrollRange() - computeVerticalScrollExtent())));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - lastY) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only drags scroll here; AndroidX also flings with the release velocity, which this stub
        // never does.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollTo(0, getScrollY() + (int) (lastY - ev.getY()));
            lastY = ev.getY();
        }
        return true;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> attached = new ArrayList<>();

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : attached) view.dataSetChanged();
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (RecyclerView view : attached) view.itemRangeInserted(positionStart, itemCount);
        }

        @SuppressWarnings("unchecked")
        public final void notifyItemChanged(int position) {
            // Rebinds the existing holder at once, even if the item's view type changed. AndroidX
            // rebinds on the next layout and creates a new holder for a new type.
            for (RecyclerView view : attached) onBindViewHolder((VH) view.holders.get(position), position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return itemViewType;
        }
    }

    public abstract static class LayoutManager {
    }
}
