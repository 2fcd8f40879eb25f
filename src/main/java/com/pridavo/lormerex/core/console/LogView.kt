/*
 * Builds a vertical layout of a toolbar over the console; clicking the single menu item builds a
 * content URI from the console's current log file and starts a viewer for it.
 */
package com.pridavo.lormerex.core.console

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Toolbar
import app.res.R

/**
 * The global log in a [FileConsoleView] under a toolbar whose menu opens the log file with another
 * app through [LogFileProvider]. A menu listener set here runs first; when it returns false the
 * default action follows.
 */
class LogView(context: Context) : LinearLayout(context) {
    val consoleView = FileConsoleView(context)
    private var menuListener: Toolbar.OnMenuItemClickListener? = null

    init {
        orientation = VERTICAL
        val toolbar = Toolbar(context)
        toolbar.setTitle(R.string.log_title)
        toolbar.menu.add(Menu.NONE, R.id.action_open_by_other_apps, Menu.NONE, R.string.open_by_other_apps)
            .setIcon(R.drawable.round_open_in_new_24)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // A null listener, or one returning false, falls through to the default handling; true
        // consumes the click.
        toolbar.setOnMenuItemClickListener { item ->
            menuListener?.onMenuItemClick(item) == true || openByOtherApps(item)
        }
        addView(toolbar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1 makes the console fill all the space left below the toolbar.
        addView(consoleView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun setMenuOnClickListener(listener: Toolbar.OnMenuItemClickListener) {
        menuListener = listener
    }

    private fun openByOtherApps(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_open_by_other_apps) return false
        context.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("${context.packageName}.logs")
                .path(consoleView.logFileSupplier.get().path).build(), "text/plain")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return true
    }
}
