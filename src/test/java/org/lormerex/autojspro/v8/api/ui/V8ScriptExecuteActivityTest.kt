/*
 * Checks under Robolectric that V8ScriptExecuteActivity hands its callbacks to handlers a script
 * defines, and that it finishes when started without an id or without an engine. The first test
 * launches a script task, pumps the ScriptTestHost until the launch intent appears, and builds the
 * activity from that intent. It then calls more callbacks by hand and compares the lines the
 * handlers logged.
 */
package org.lormerex.autojspro.v8.api.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.PersistableBundle
import app.engine.v8.ScriptTestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class V8ScriptExecuteActivityTest {
    private val host = ScriptTestHost()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun scriptDefinedActivityGetsLifecycleCalls() {
        // The script's onLoaded factory for id 'main' binds an object made from this activity
        // class's prototype to the id. It returns handlers named after each callback with a "__"
        // prefix, and only onCreate and onResume pass on to the super_ methods. ${'$'} writes a
        // literal $ inside the raw string.
        val launch = V8ScriptExecuteActivity.LaunchTask(app, host.task(
            """
            var timer = setInterval(function () {}, 1000);
            ${'$'}lormerex.getUi().onLoaded('main', function (id) {
                var activity = Object.create(${'$'}java.findClass('${V8ScriptExecuteActivity::class.java.name}').prototype);
                ${'$'}java.__makeReference(activity, id);
                return {
                    __onCreate: function (state) {
                        console.log('onCreate ' + state);
                        activity.super_onCreate(state);
                    },
                    __onResume: function () {
                        console.log('onResume');
                        activity.super_onResume();
                    },
                    __onMultiWindowModeChanged: function (on, config) { console.log('onMultiWindowModeChanged ' + on + ' ' + !!config); },
                    __onPictureInPictureModeChanged: function (on) { console.log('onPictureInPictureModeChanged ' + on); },
                    __onRequestPermissionsResult: function (code) { console.log('onRequestPermissionsResult ' + code); },
                    __onRestoreInstanceState: function (state, persistent) { console.log('onRestoreInstanceState ' + persistent); }
                };
            });
            """.trimIndent()
        ), host.manager)
        launch.start()
        host.pumpUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        // create, start and resume produce the "onCreate null" and "onResume" lines; the state is
        // null because no saved state is passed in.
        val controller = Robolectric.buildActivity(V8ScriptExecuteActivity::class.java, intent).create().start().resume()
        controller.get().run {
            onMultiWindowModeChanged(true, Configuration())
            onPictureInPictureModeChanged(false, Configuration())
            onRequestPermissionsResult(7, arrayOf("p"), intArrayOf(0))
            onRestoreInstanceState(null, PersistableBundle())
        }
        // Filtering on "on" drops other console output. "true true" comes from !!config on a
        // non-null Configuration, and the restore line prints the empty PersistableBundle.
        assertEquals(listOf("onCreate null", "onResume", "onMultiWindowModeChanged true true",
            "onPictureInPictureModeChanged false", "onRequestPermissionsResult 7", "onRestoreInstanceState PersistableBundle[{}]"),
            host.logs.filter { it.startsWith("on") })
        assertTrue(launch.launched)
        launch.engine!!.forceStop()
        host.pumpUntilEnded()
        controller.pause()
        // A forced stop still ends with the events start and success.
        assertEquals(listOf("start", "success"), host.events)
    }

    @Test
    fun activityWithoutIdOrEngineFinishes() {
        val noId = Robolectric.buildActivity(V8ScriptExecuteActivity::class.java).create().get()
        assertTrue(noId.isFinishing)
        val intent = Intent(app, V8ScriptExecuteActivity::class.java).putExtra("lormerex.ACTIVITY_ID", "main")
        val noEngine = Robolectric.buildActivity(V8ScriptExecuteActivity::class.java, intent).create().get()
        assertTrue(noEngine.isFinishing)
    }
}
