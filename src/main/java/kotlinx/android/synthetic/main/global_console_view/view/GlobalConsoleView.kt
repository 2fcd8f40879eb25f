package kotlinx.android.synthetic.main.global_console_view.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.res.R

/** The views of layout global_console_view, found under the view that holds it. */
val View.logList: RecyclerView
    get() = findViewById(R.id.logList)!!

val View.swipeRefreshLayout: SwipeRefreshLayout
    get() = findViewById(R.id.swipeRefreshLayout)!!
