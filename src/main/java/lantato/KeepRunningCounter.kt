package lantato

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Ids of pending Java work (e.g. promises); each keeps the runtime's event loop alive until cancelled. */
class KeepRunningCounter(private val runtime: V8Runtime) {
    private val nextId = AtomicInteger()
    private val running = ConcurrentHashMap.newKeySet<Int>()

    fun acquireKeepRunning(): Int = nextId.incrementAndGet().also {
        running.add(it)
        runtime.refLoop()
    }

    fun cancelKeepRunning(id: Int) {
        if (running.remove(id)) {
            runtime.unrefLoop()
        }
    }
}
