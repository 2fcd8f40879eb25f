/*
 * Checks two application globals: a toast asked for from a worker thread, plus finding the top
 * activity, and broadcast receivers registered by a script. The script's receiver must get a
 * broadcast while the script runs, and once the script ends a later broadcast must not reach it
 * and the app must hold one receiver fewer.
 */
package org.lormerex.autojspro.v8.api.app

import android.app.Activity
import android.content.Intent
import app.engine.v8.ScriptTestHost
import com.pridavo.lormerex.LormeRex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppGlobalsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun toastFromAnyThreadAndTopActivity() {
        LormeRex.getInstance()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val globals = ApplicationGlobals(null)
        // The activity built just above must be the one reported as on top.
        assertSame(activity, globals.topActivity())
        // The toast is only found after the main looper is idled, so the call from this thread
        // reaches the main thread rather than showing at once.
        val thread = Thread { globals.toast("hello", 0) }
        thread.start()
        thread.join()
        ShadowLooper.idleMainLooper()
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scriptReceiverGetsBroadcastsUntilScriptEnds() {
        val host = ScriptTestHost()
        // The interval keeps the script alive until the receiver clears it, so the broadcast sent
        // below is what lets the script end.
        host.start(
            """
            var R = ${'$'}java.findClass('org.lormerex.autojspro.v8.api.app.BroadcastReceiver');
            var F = ${'$'}java.findClass('android.content.IntentFilter');
            var timer = setInterval(function () {}, 20);
            var receiver = new R({ onReceive: function (context, intent) {
                console.log('got ' + intent.getAction());
                clearInterval(timer);
            } });
            ${'$'}lormerex.getApplication().registerReceiver(receiver, new F('h5.PING'), 4);
            console.log('ready');
            """.trimIndent()
        )
        host.pumpUntil { "ready" in host.logs }
        // Counted while the script's receiver is still registered, to compare after the script has
        // ended.
        val registered = shadowOf(app).registeredReceivers.size
        app.sendBroadcast(Intent("h5.PING").setPackage(app.packageName))
        host.pumpUntilEnded()
        assertEquals(listOf("ready", "got h5.PING"), host.logs)
        // A second broadcast after the end leaves the logs unchanged, and the count below drops by
        // exactly one.
        app.sendBroadcast(Intent("h5.PING").setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("ready", "got h5.PING"), host.logs)
        assertEquals(registered - 1, shadowOf(app).registeredReceivers.size)
    }
}
