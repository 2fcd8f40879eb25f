/*
 * Tests the engine service from Kotlin and release mode from the project config. The first test
 * checks that the service reports its own engine, runs work on its executor and handler, starts a
 * second script that shows up among the running engines, and stops it so it ends with success. The
 * second runs one script per project.json and expects isReleaseMode to follow its build info.
 */
package org.lormerex.autojspro.v8.api.global

import android.os.Looper
import app.engine.v8.ScriptTestHost
import app.engine.v8.V8ScriptEngine
import app.engine.v8.V8ScriptExecution
import com.pridavo.lormerex.project.ProjectConfig
import com.pridavo.pio.PFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineServiceTest {
    private val host = ScriptTestHost()

    @Test
    fun engineServiceRunsAndStopsScripts() {
        // The host's script is kept running so its engine can be used; forceStop and
        // pumpUntilEnded end it at the close of the test.
        val execution = host.startRunning()
        val engine = execution.engine as V8ScriptEngine
        val builtIns = engine.plutoJs!!.lormeRexGlobal.BuiltInObjects(engine.plutoJs!!)
        val service = builtIns.engineService
        assertSame(engine, service.myEngine())
        var ran = 0
        // One task goes through the executor and one through the handler, and ran reaches 2 only
        // when both have run.
        service.executor().execute { ran++ }
        service.handler().post { ran++ }
        host.pumpUntil { ran == 2 }

        val other = ScriptTestHost()
        // The interval keeps this script running, so it ends only when stopAll stops it.
        val background = service.execute(other.task("setInterval(function () {}, 100);"))
        val deadline = System.currentTimeMillis() + 20_000
        // Polls with sleep instead of pumping, until the engine is listed as running and the
        // script has reported its start, with a 20 second limit.
        while (background.engine?.let { it in service.getRunningEngines() && other.events.isNotEmpty() } != true) {
            check(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
        // After stopAll the second script must end with success rather than an error and leave the
        // running list.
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

    // The app's start reads project.json into the execution config; scripts see its build info.
    @Test
    fun releaseModeFollowsTheProjectJson() {
        val packaged = PFiles.readAsset(RuntimeEnvironment.getApplication().assets, "project/project.json")
        listOf(packaged, """{"buildInfo": {"isRelease": true}}""").forEachIndexed { i, json ->
            val task = host.task("console.log(String(\$lormerex.isReleaseMode()));")
            task.config.projectConfig = ProjectConfig.GSON.fromJson(json, ProjectConfig::class.java)
            V8ScriptExecution(host.manager, Looper.getMainLooper(), task).start()
            // Each run adds two events, so run i ends when there are 2 * (i + 1), for example 4
            // after the second run.
            host.pumpUntil { host.events.size == 2 * (i + 1) }
        }
        // The packaged project.json gives false; the JSON with isRelease true gives true.
        assertEquals(listOf("false", "true"), host.logs)
    }
}
