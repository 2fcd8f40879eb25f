/*
 * Tails a log file into a scrolling list, coloring each entry by its log level. While the view is
 * attached, a main-thread coroutine reads the file's length on the IO dispatcher, reads only the
 * bytes added since the last poll, turns matching lines into entries and treats other lines as
 * continuations, then posts each batch to the list. A new poll is then posted every
 * REFRESH_INTERVAL milliseconds until the view is detached. reload() resets the read position and
 * the list, and setLogFile and setLogLevel both go through it.
 */
package com.pridavo.lormerex.core.console

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import com.pridavo.lormerex.core.pref.Pref
import java.io.File
import java.io.RandomAccessFile
import java.util.function.Predicate
import java.util.function.Supplier
import java.util.regex.Pattern
import kotlin.math.max
import kotlinx.android.synthetic.main.global_console_view.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.log4j.Level

@SuppressLint("NotifyDataSetChanged")
class FileConsoleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Read-only view of an entry that the filter and the adapter use; the level picks the text
     * color.
     */
    interface LogItem {
        val level: Level
        val content: String
    }

    /**
     * Multi-line entry that grows as continuation lines arrive; content is rebuilt only after a
     * change.
     */
    class MutableLogItem(initialContent: String, override val level: Level) : LogItem {
        private val sb = StringBuilder(initialContent)
        private var cachedString: String? = null

        fun appendln(content: String) {
            sb.append('\n').append(content)
            cachedString = null
        }

        override val content: String
            get() {
                var cachedString = cachedString
                if (cachedString != null) return cachedString
                cachedString = sb.toString()
                this.cachedString = cachedString
                return cachedString
            }
    }

    /**
     * Binds rows from logEntries, so it must only be used on the UI thread, where that list is
     * changed.
     */
    inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount(): Int {
            return logEntries.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = logEntries[position]
            val textView: TextView = holder.textView
            textView.text = item.content
            textView.setTextColor(colors.getOrElse(item.level) { Color.BLACK })
            textView.setTextIsSelectable(false);
            textView.post { textView.setTextIsSelectable(true) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val holder = ViewHolder(
                    LayoutInflater.from(context)
                            .inflate(R.layout.console_view_item, parent, false))
            return holder
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView: TextView

        init {
            textView = itemView as TextView
        }
    }

    private var refreshJob: Job? = null
    /**
     * File offset where the next read starts; null means start from the tail window of the current
     * file.
     */
    private var lastFileSize: Long? = null
    // the last entry read, shown or hidden by the filter; continuation lines of the next poll join it
    @Volatile
    private var lastEntry: MutableLogItem? = null
    /**
     * Per-instance copy of COLORS, so XML attributes and setColor change only this view.
     */
    private val colors: MutableMap<Level, Int> = COLORS.toMutableMap()
    /**
     * Only touched on the UI thread, inside post blocks or after a main-looper check.
     */
    private val logEntries: MutableList<MutableLogItem> = ArrayList()
    private val adapter = Adapter()
    /**
     * The preference is in KiB; for example, 64 gives a first read of at most the last 65536
     * bytes.
     */
    private val initialFileSize: Long = Pref.getConsoleInitialReadFileSize().toLong() * 1024L
    // use volatile for possible concurrent access
    @Volatile
    var logFileSupplier = Supplier { File(GlobalConsole.getLogFilePath()) }
    @Volatile
    private var firstLoading = true
    @Volatile
    var logFilter: Predicate<LogItem>? = null
    /**
     * Set on detach so that refreshIfNeeded stops scheduling polls; reset on attach.
     */
    private var shouldStopRefresh = false
    /**
     * True until a poll succeeds, which then hides the spinner once; reload() sets it again.
     */
    private var dismissRefreshLayout = true;

    companion object {
        private const val REFRESH_INTERVAL = 100
        /**
         * Group 1 is skipped when the time is shown, groups 2 to 7 form the shown time, group 8 is
         * the level name and group 9 is the message.
         */
        private val LOG_PATTERN = Pattern.compile("(\\d+)-(\\d+)-(\\d+) (\\d+):(\\d+):(\\d+).(\\d+)/([A-Z]+): (.*)")
        private val COLORS = mapOf(
                Level.TRACE to 0xdfc0c0c0.toInt(),
                @Suppress("DEPRECATION")
                Level.DEBUG to Color.BLACK,
                Level.INFO to 0xff64dd17.toInt(),
                Level.WARN to 0xff2962ff.toInt(),
                Level.ERROR to 0xffd50000.toInt(),
                Level.FATAL to 0xffff534e.toInt()
        )
        /**
         * Maps each styleable color attribute to the level whose default color it overrides.
         */
        private val ATTRS = mapOf(
                R.styleable.ConsoleView_color_verbose to Level.TRACE,
                @Suppress("DEPRECATION")
                R.styleable.ConsoleView_color_debug to Level.DEBUG,
                R.styleable.ConsoleView_color_info to Level.INFO,
                R.styleable.ConsoleView_color_warn to Level.WARN,
                R.styleable.ConsoleView_color_error to Level.ERROR,
                R.styleable.ConsoleView_color_assert to Level.FATAL
        )
    }

    init {
        View.inflate(context, R.layout.global_console_view, this)
        attrs?.let {
            val a = getContext().obtainStyledAttributes(it, R.styleable.ConsoleView)
            for ((key, value) in ATTRS) {
                colors[value] = a.getColor(key, colors[value]
                        ?: Color.BLACK)
            }
            a.recycle()
        }
        logList.layoutManager = LinearLayoutManager(context)
        logList.adapter = adapter
        // A manual pull does not reload anything; it only hides the spinner after 500 ms.
        swipeRefreshLayout.setOnRefreshListener {
            postDelayed({ swipeRefreshLayout.isRefreshing = false }, 500)
        }
        swipeRefreshLayout.isRefreshing = true
    }

    private fun refreshLog() {
        // Only one refresh runs at a time. After an exception polling stops until reload()
        // schedules a new one.
        if (refreshJob != null) {
            return
        }
        // A new scope is made for each poll, and the job is cleared when it ends, so the next poll
        // can start.
        val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val job = coroutineScope.launch {
            try {
                doRefresh()
            } catch (e: Exception) {
                Toast.makeText(context, context.getString(R.string.error_read_log, e.toString()), Toast.LENGTH_LONG).show()
                refreshJob = null
                return@launch
            }
            // dismiss refresh layout when the first loading is done
            if (dismissRefreshLayout) {
                swipeRefreshLayout.isRefreshing = false
                dismissRefreshLayout = false
            }
            firstLoading = false
            refreshJob = null
        }
        refreshJob = job
    }

    /**
     * Reads what was added to the file since lastFileSize and then schedules the next poll. For
     * example, with a 300000-byte file and a 65536-byte window, the first poll starts at byte
     * 234464.
     */
    private suspend fun doRefresh() {
        val file = logFileSupplier.get()
        val fileSize = withContext(Dispatchers.IO) {
            file.length()
        }
        var lastFileSize = lastFileSize
                ?: max(0, fileSize - initialFileSize)
        // The file got shorter, so it was probably replaced or truncated; reading starts again
        // from the tail window of the new content.
        if (lastFileSize > fileSize) {
            lastFileSize = max(0, fileSize - initialFileSize)
        }
        // Nothing new, so it only schedules the next poll.
        if (lastFileSize == fileSize) {
            refreshIfNeeded()
        } else {
            this.lastFileSize = withContext(Dispatchers.IO) {
                var entry = lastEntry
                // maybe file is not created yet for it is being dealt with
                if (!file.isFile) {
                    return@withContext 0L
                }

                RandomAccessFile(file, "r").use { raFile ->
                    raFile.seek(lastFileSize)
                    val fileLength = raFile.length()
                    while (raFile.filePointer < fileLength) {
                        val lines = ArrayList<MutableLogItem>()
                        // Reads at most 512 lines for each UI post; readLine returns null at the
                        // end, which leaves the remaining iterations empty.
                        repeat(512) {
                            val line = raFile.readLine() ?: return@repeat
                            entry = addLog(lines, line, entry)
                        }
                        val posted = appendLines(lines)
                        if (!posted) {
                            // view maybe detached from window, break loading
                            break
                        }
                    }
                    // The last entry, whether shown or hidden, is kept, so the next poll can join
                    // its continuation lines to it.
                    this@FileConsoleView.lastEntry = entry
                    // The offset reached, which is less than the length if a post failed, becomes
                    // the new lastFileSize.
                    raFile.filePointer
                }
            }
            refreshIfNeeded()
        }
    }

    /**
     * Accepts the one-letter codes of setColor and setLogLevel; any other code throws
     * IllegalArgumentException.
     */
    private fun parseLevel(level: String): Level {
        return when (level) {
            "I" -> Level.INFO
            "D" -> Level.DEBUG
            "E" -> Level.ERROR
            "W" -> Level.WARN
            "A" -> Level.FATAL
            "V" -> Level.TRACE
            else -> throw IllegalArgumentException("unknown level: $level")
        }
    }

    /**
     * TRACE and any level not listed are shown as V.
     */
    private fun toShortString(level: Level): String {
        return when (level) {
            Level.INFO -> "I"
            Level.DEBUG -> "D"
            Level.ERROR -> "E"
            Level.WARN -> "W"
            Level.FATAL -> "A"
            else -> "V"
        }
    }

    /**
     * Adds the line to entries when it starts a shown entry, and returns the entry that the
     * following lines should continue.
     */
    private fun addLog(entries: MutableList<MutableLogItem>, line: String, entry: MutableLogItem?): MutableLogItem? {
        // RandomAccessFile.readLine turns each byte into one char; converting back to bytes and
        // decoding with the default charset restores multibyte text.
        val lineData = String(line.toByteArray(Charsets.ISO_8859_1))
        val log = parseLog(lineData)
        if (log == null) {
            // A line that does not match the log pattern is treated as a continuation of the
            // previous entry. The first line of the read window is dropped if it does not match,
            // since there is no entry yet. An entry of an earlier batch may be shown, so it changes on
            // the UI thread and its row is bound again.
            if (entry != null && entry !== entries.lastOrNull()) {
                post {
                    entry.appendln(lineData)
                    logEntries.lastIndexOf(entry).takeIf { it >= 0 }?.let { adapter.notifyItemChanged(it) }
                }
            } else {
                entry?.appendln(lineData)
            }
            return entry
        }
        entry?.content
        // Rebuilt as the time without the year, then the short level and the message; for example
        // "01-02-03 04:05:06.789/INFO: hi" becomes "02-03 04:05:06.789/I: hi".
        val content = "${log.dateTime}/${toShortString(log.level)}: ${log.content}"
        val newEntry = MutableLogItem(content, log.level)
        // An entry that the filter rejects is still returned, so its continuation lines are hidden
        // with it.
        if (filterLog(newEntry)) {
            entries.add(newEntry)
        }
        return newEntry
    }

    /**
     * With no filter every entry passes; otherwise the predicate decides.
     */
    private fun filterLog(newEntry: LogItem) =
        logFilter?.test(newEntry) != false


    private fun parseLog(s: String): Log? {
        val matcher = LOG_PATTERN.matcher(s)
        if (!matcher.matches()) {
            return null
        }
        // Covers groups 2 through 7, so the separators between them are kept as they are in the
        // file.
        val dateTime = s.substring(matcher.start(2), matcher.end(7))
        val level = matcher.group(8)
        val content = matcher.group(9) ?: ""
        // Level.toLevel with a null default gives null for a level name it does not know, and the
        // line is then treated as a continuation.
        return Log(dateTime, Level.toLevel(level, null) ?: return null, content)
    }

    class Log constructor(val dateTime: String, val level: Level, val content: String)

    /**
     * Returns the result of post; a false result stops the read loop in doRefresh.
     */
    private fun appendLines(lines: ArrayList<MutableLogItem>): Boolean {
        // accessing logEntries on UI thread!!!
        // clear() and reload() do the same!!!
        return post {
            logEntries.addAll(lines)
            if (logEntries.size > Pref.getConsoleMaxLogCount()) {
                // Once above the maximum, the list is cut back to half of it; for example, with a
                // maximum of 1000 and 1200 entries, the oldest 700 are removed and 500 remain.
                logEntries.subList(0, logEntries.size - Pref.getConsoleMaxLogCount() / 2).clear()
                adapter.notifyDataSetChanged()
            } else {
                adapter.notifyItemRangeInserted(logEntries.size - lines.size, lines.size)
            }
            // Always scrolls to the newest entry after a batch.
            logList.scrollToPosition(logEntries.size - 1)
        }
    }

    val contentView: View
        get() = logList

    /**
     * Starts polling again; if a poll is still running, refreshLog returns at once.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        shouldStopRefresh = false
        refreshLog()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        shouldStopRefresh = true
    }

    /**
     * Each poll schedules the next one only while the view is attached.
     */
    private fun refreshIfNeeded() {
        if (shouldStopRefresh) return
        postDelayed({ refreshLog() }, REFRESH_INTERVAL.toLong())
    }

    /**
     * Runs directly on the UI thread, otherwise posts, so logEntries is only changed there.
     */
    fun clear() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            logEntries.clear()
            adapter.notifyDataSetChanged()
        } else {
            post {
                logEntries.clear()
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Puts the reader back to its first-load state and reads the tail window again; the work
     * always runs on the UI thread.
     */
    fun reload() {
        fun reload() {
            swipeRefreshLayout.isRefreshing = true
            dismissRefreshLayout = true
            firstLoading = true
            lastFileSize = null
            lastEntry = null
            clear()
            refreshLog()
        }
        if (Looper.getMainLooper() == Looper.myLooper()) reload()
        else post(::reload)
    }

    /**
     * Takes a one-letter code such as "E"; rebinds every row so the new color shows at once.
     */
    fun setColor(level: String, color: Int) {
        colors[parseLevel(level)] = color
        adapter.notifyDataSetChanged()
    }

    /**
     * The string form goes through Color.parseColor, which throws on text it cannot parse.
     */
    fun setColor(level: String, color: String) {
        setColor(level, Color.parseColor(color))
    }

    /**
     * Fixes the file now, not on each poll, and then reloads from its tail.
     */
    fun setLogFile(path: String) {
        val file = File(path)
        logFileSupplier = Supplier { file }
        reload()
    }

    /**
     * Shows only entries at or above the given level; for example, "W" keeps WARN, ERROR and
     * FATAL. The list is then reloaded so older lines are filtered too.
     */
    fun setLogLevel(level: String) {
        val targetLvl = parseLevel(level)
        logFilter = Predicate<LogItem> { item ->
            item.level.isGreaterOrEqual(targetLvl)
        }
        reload()
    }

}
