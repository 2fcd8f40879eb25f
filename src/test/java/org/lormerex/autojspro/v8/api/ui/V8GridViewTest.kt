/*
 * Builds a V8GridView driven by a V8RecyclerViewAdapter callback and checks that it starts with
 * one column and shows items as the callback binds them. It must follow an insertion, a
 * replacement and a removal after notifications, and lay each item out at full width, one per row.
 */
package org.lormerex.autojspro.v8.api.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class V8GridViewTest {
    @Test
    fun gridBuildsAndBindsItemsThroughTheCallback() {
        val context = RuntimeEnvironment.getApplication()
        // The callback reads this list on every count and bind, so changes made to it later show
        // up after a notify.
        val items = mutableListOf("a", "b", "c")
        val grid = V8GridView(context)
        assertEquals(1, (grid.layoutManager as GridLayoutManager).spanCount)
        grid.adapter = V8RecyclerViewAdapter(object : V8RecyclerViewAdapter.AdapterCallback {
            override fun getItemCount() = items.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                V8RecyclerViewAdapter.ViewHolder(TextView(parent.context))
            // Binding stores the item as the holder's data and as the text that shown() reads
            // back.
            override fun onBindItemView(vh: RecyclerView.ViewHolder, itemView: View, itemViewType: Int, position: Int) {
                (vh as V8RecyclerViewAdapter.ViewHolder).set__data(items[position])
                (itemView as TextView).text = items[position]
            }
        })
        fun shown() = (0 until grid.childCount).map { (grid.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("a", "b", "c"), shown())
        // Inserting x at 1 gives a, x, b, c; setting index 0 gives z, x, b, c; removing index 3
        // drops c, leaving z, x, b for the full refresh.
        items.add(1, "x")
        grid.adapter!!.notifyItemRangeInserted(1, 1)
        items[0] = "z"
        items.removeAt(3)
        grid.adapter!!.notifyDataSetChanged()
        assertEquals(listOf("z", "x", "b"), shown())

        // With one span the first child fills all 300 pixels of width, and the second child starts
        // where the first one ends, so the items stack one per row.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        grid.layout(0, 0, 300, grid.measuredHeight)
        val first = grid.getChildAt(0)
        assertEquals(listOf(300, first.bottom), listOf(first.width, grid.getChildAt(1).top))
    }
}
