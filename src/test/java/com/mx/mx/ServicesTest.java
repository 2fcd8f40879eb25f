/*
 * Robolectric tests for services that follow settings. A running MainService reacts to preference
 * commits by setting up the global key observer and by entering or leaving the foreground.
 * ScriptService toggles the foreground state of a ForegroundService once one exists. EuvActivity
 * finishes itself after setup.
 */
package com.mx.mx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.pridavo.lormerex.core.inputevent.GlobalKeyObserver;
import com.pridavo.lormerex.core.pref.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Test
    public void mainServiceFollowsPreferences() {
        MainService service = Robolectric.setupService(MainService.class);
        ShadowService shadow = shadowOf(service);
        SharedPreferences prefs = Pref.INSTANCE.get();
        assertFalse(GlobalKeyObserver.isInitialized());
        // Committing the preference while the service runs sets up the key observer, so the
        // service reacts to changes without a restart.
        prefs.edit().putBoolean("key_use_volume_control_running", true).commit();
        assertTrue(GlobalKeyObserver.isInitialized());
        // Turning the foreground preference on posts a notification; turning it off stops the
        // foreground state.
        prefs.edit().putBoolean("key_foreground_service", true).commit();
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isForegroundStopped());
        prefs.edit().putBoolean("key_foreground_service", false).commit();
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void scriptServiceSetsForeground() {
        V8LormeRexGlobal.ScriptService scripts = new V8LormeRexGlobal.ScriptService();
        scripts.setForeground(true); // no service yet: nothing happens
        // create() makes the service instance that later setForeground calls act on.
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class).create();
        scripts.setForeground(true);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        scripts.setForeground(false);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        controller.destroy();
    }

    @Test
    public void euvActivityClosesItsTask() throws InterruptedException {
        EuvActivity activity = Robolectric.buildActivity(EuvActivity.class).setup().get();
        // Finishing may happen after setup returns, so this polls up to 50 times at 50 ms, about
        // 2.5 s in all, before asserting.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
        }
        assertTrue(activity.isFinishing());
    }
}
