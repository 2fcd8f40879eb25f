package org.lormerex.autojspro.v8.api.global

import app.engine.v8.ScriptTestHost
import app.engine.v8.V8ScriptEngine
import com.pridavo.lormerex.execution.ExecutionConfig
import com.pridavo.lormerex.project.BuildInfo
import com.pridavo.lormerex.project.ProjectConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineServiceTest {
    private val host = ScriptTestHost()

    @Test
    fun engineServiceRunsAndStopsScripts() {
        val execution = host.startRunning()
        val engine = execution.engine as V8ScriptEngine
        val builtIns = engine.plutoJs!!.lormeRexGlobal.BuiltInObjects(engine.plutoJs!!)
        val service = builtIns.engineService
        assertSame(engine, service.myEngine())
        assertFalse(builtIns.isReleaseMode())
        engine.setTag("execution.config", ExecutionConfig().apply {
            projectConfig = ProjectConfig().apply { buildInfo = BuildInfo(true) }
        })
        assertTrue(builtIns.isReleaseMode())
        var ran = 0
        service.executor().execute { ran++ }
        service.handler().post { ran++ }
        host.pumpUntil { ran == 2 }

        val other = ScriptTestHost()
        val background = service.execute(other.task("setInterval(function () {}, 100);"))
        val deadline = System.currentTimeMillis() + 20_000
        while (background.engine?.let { it in service.getRunningEngines() && other.events.isNotEmpty() } != true) {
            check(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
        service.stopAll(false)
        while (other.events.size < 2) {
            check(System.currentTimeMillis() < deadline) { other.events.toString() }
            Thread.sleep(10)
        }
        assertEquals(listOf("start", "success"), other.events)
        assertFalse(background.engine in service.getRunningEngines())

        engine.forceStop()
        host.pumpUntilEnded()
    }
}
