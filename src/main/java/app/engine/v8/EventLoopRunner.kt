package app.engine.v8

import android.os.Handler
import android.os.Looper
import org.lormerex.autojspro.v8.PlutoJS

/** Drives the runtime's event loop on [looper]; the first step is posted so start is reported first. */
class EventLoopRunner(
    private val looper: Looper,
    private val callback: (Throwable?) -> Unit
) : (PlutoJS) -> Unit {
    override fun invoke(js: PlutoJS) {
        val task = js.LoopTask(looper, callback)
        val handler = Handler(looper)
        val step = Runnable { task.step() }
        js.loopTask = task
        js.scheduler = PlutoJS.TaskScheduler(handler, step)
        handler.post(step)
    }
}
