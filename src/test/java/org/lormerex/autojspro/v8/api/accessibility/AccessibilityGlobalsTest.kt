/*
 * Runs a script in the test host to check that the accessibility globals wait for the service and
 * then hand it out. The script fires both callbacks of a GestureResultCallback, clears the cache,
 * logs that no service exists, then waits on getServiceAsync. The test pumps until those three
 * logs appear, creates the service and calls onServiceConnected, which resolves the wait. After
 * another clearCache, getServiceAsync must resolve with the same service, and the screenshot
 * request fails.
 */
package org.lormerex.autojspro.v8.api.accessibility

import app.engine.v8.ScriptTestHost
import com.pridavo.view.accessibility.AccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessibilityGlobalsTest {
    @Test
    fun scriptWaitsForServiceThenUsesIt() {
        val host = ScriptTestHost()
        host.start(
            """
            var ag = ${'$'}lormerex.getAccessibilityGlobals();
            var G = ${'$'}java.findClass('org.lormerex.autojspro.v8.api.accessibility.GestureResultCallback');
            var cb = new G({ onCompleted: function () { console.log('completed'); },
                             onCancelled: function () { console.log('cancelled'); } });
            cb.onCompleted(null);
            cb.onCancelled(null);
            ag.clearCache();
            console.log('waiting ' + (ag.getService() == null));
            ag.getServiceAsync().then(function (s) {
                console.log('connected');
                ag.clearCache();
                return ag.getServiceAsync();
            }).then(function (s) {
                console.log('at once ' + s.equals(ag.getService()));
                return ag.takeScreenshot(s, 0);
            }).then(function () { console.log('screenshot'); }, function () { console.log('no screenshot'); });
            """.trimIndent()
        )
        // Three logs mean the script is already waiting on getServiceAsync before any service
        // exists, so the connect below is what resumes it.
        host.pumpUntil { host.logs.size >= 3 }
        val controller = Robolectric.buildService(AccessibilityService::class.java).create()
        try {
            // The host's screenshot buffer can't be wrapped as a Bitmap, so the failure path is taken.
            shadowOf(controller.get()).setTakeScreenshotErrorCode(1)
            // isAccessible is set so the call goes through even if the method is not public.
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
                .invoke(controller.get())
            host.pumpUntilEnded()
            // The host error is the failure message, so a script exception shows up when the
            // events are not start then success.
            assertEquals(host.error.toString(), listOf("start", "success"), host.events)
            assertEquals(listOf("completed", "cancelled", "waiting true", "connected", "at once true", "no screenshot"), host.logs)
        } finally {
            controller.destroy()
        }
    }
}
