/*
 * Runs one script that drives the engine service from JavaScript. It logs the version and release
 * mode, sets an execution config marked as release on its own engine, posts and executes
 * runnables, and starts a child script from a temporary file. A timer waits until the running
 * count is 1 and the child has set its system property, calls stopAll, waits for a count of 0, and
 * then creates a root automator helper. The child's interval keeps it running until stopAll.
 */
package org.lormerex.autojspro.v8.api.global

import app.engine.v8.ScriptTestHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class EngineServicesTest {
    @Test
    fun scriptRunsAndStopsOtherScriptsAndUsesItsRuntime() {
        // The child sets a system property the parent can read, so the parent can tell that it
        // ran.
        val child = File(Files.createTempDirectory("child").toFile(), "child.js")
        child.writeText(
            "${'$'}java.findClass('java.lang.System').setProperty('h5.child', 'ran');\n" +
                "setInterval(function () {}, 20);"
        )
        val host = ScriptTestHost()
        // The stopping flag keeps stopAll to a single call; the timer only logs stopped once the
        // count is 0 after that call.
        host.start(
            """
            function C(n) { return ${'$'}java.findClass(n); }
            var g = ${'$'}lormerex, es = g.getEngineService(), R = C('java.lang.Runnable'), S = C('java.lang.System');
            console.log(g.version() + ' ' + g.isReleaseMode());
            var config = es.newExecutionConfig(), pc = new (C('com.pridavo.lormerex.project.ProjectConfig'))();
            pc.buildInfo = new (C('com.pridavo.lormerex.project.BuildInfo'))(true);
            config.setProjectConfig(pc);
            es.myEngine().setTag('execution.config', config);
            console.log('release ' + g.isReleaseMode());
            es.handler().post(new R(function () { console.log('posted'); }));
            es.executor().execute(new R(function () { console.log('executed'); }));
            es.execute(new (C('com.pridavo.lormerex.execution.ScriptExecutionTask'))(
                new (C('com.pridavo.lormerex.script.JavaScriptFileSource'))(new (C('java.io.File'))('${child.path}')),
                null, es.newExecutionConfig()));
            var stopping = false;
            var timer = setInterval(function () {
                var running = new (C('java.util.ArrayList'))(es.getRunningEngines()).size();
                if (!stopping && running == 1 && String(S.getProperty('h5.child')) == 'ran') {
                    stopping = true;
                    es.stopAll(true);
                } else if (stopping && running == 0) {
                    clearInterval(timer);
                    console.log('stopped');
                    C('org.lormerex.autojspro.v8.api.automator.RootAutomator2Helper')
                        .create(new (C('com.pridavo.lormerex.core.shell.ShellOptions'))())
                        .then(function (a) { console.log('automator ' + (a.getClassPath() != null)); });
                }
            }, 20);
            """.trimIndent()
        )
        host.pumpUntilEnded()
        assertEquals(host.error.toString(), listOf("start", "success"), host.events)
        // release true differs from the first line only because of the execution.config tag the
        // script sets on its own engine.
        assertEquals(
            listOf("Pro 9.3.11-0 false", "release true", "posted", "executed", "stopped", "automator true"),
            host.logs
        )
        // The whole run must show exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
