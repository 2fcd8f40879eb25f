/*
 * Runs the app's start through Start.launch under Robolectric and checks what it leaves behind:
 * the activities it opened, the services it started and the floating controller of the packaged
 * script. Each test passes the shared services list to launch, which fills it with each started
 * service once, and stopServices destroys them after every test. Script progress is read from the
 * app's log file through Start.log, and pumpUntil drives the looper until a condition over that
 * log or the engines holds.
 */
package com.mx.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.engine.v8.ScriptTestHost;

import com.pridavo.lormerex.core.pref.Pref;
import com.pridavo.lormerex.extension.FloatingControllerView;

import engines.Engines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal;
import org.lormerex.autojspro.v8.api.ui.V8ScriptExecuteActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import res.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Filled by Start.launch in the order the app first started each service class, with one
     * instance per class; stopServices calls onDestroy on each of them after every test.
     */
    private final List<Service> services = new ArrayList<>();

    @After
    public void stopServices() {
        services.forEach(Service::onDestroy);
    }

    // job: app start. The packaged main.js logs, opens its activity "main" with a text from its module
    // lib/greeting.js (so the project's subfolder is copied) and ends after its timer.
    @Test
    public void startRunsThePackagedScriptAndOpensItsActivity() throws Exception {
        List<Activity> activities = Start.launch(services);
        String log = Start.log();
        // Start.launch always creates SplashActivity first, so the second entry is the activity
        // the script opened.
        assertEquals(2, activities.size());
        assertTrue(activities.get(0).isFinishing());
        Activity main = activities.get(1);
        assertTrue(main instanceof V8ScriptExecuteActivity);
        assertFalse(main.isFinishing());
        // The first child of the content frame is the root of the script's layout, here the
        // TextView holding the text from lib/greeting.js.
        ViewGroup content = main.findViewById(android.R.id.content);
        assertEquals("Hello from main.js", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(log, log.contains("main.js started"));
        // The activity must be logged before the timer fires, so the script's activity exists
        // while the script is still running.
        assertTrue(log, log.indexOf("activity main created") < log.indexOf("timer fired"));
    }

    // job: the start runs the app's services; MainService applies the saved foreground setting, and
    // scripts' setForeground reaches ForegroundService.
    @Test
    public void startRunsTheAppServices() throws Exception {
        // commit writes synchronously, so the setting is in place before launch, and MainService
        // reads it when it starts.
        Pref.INSTANCE.get().edit().putBoolean("key_foreground_service", true).commit();
        Start.launch(services);
        // The list order is the order in which launch first saw each service's start intent.
        assertEquals(Arrays.asList(MainService.class, ForegroundService.class, FloatyService.class),
                services.stream().map(Object::getClass).collect(Collectors.toList()));
        // A last foreground notification on MainService's shadow shows that it went to the
        // foreground because of the saved setting.
        assertNotNull(shadowOf(services.get(0)).getLastForegroundNotification());
        // The companion's instance is the same object launch created, so the script-side call
        // below has to reach this service.
        assertSame(services.get(1), ForegroundService.Companion.getInstance());
        // Goes through the script API rather than the service itself; afterwards ForegroundService
        // has a foreground notification of its own.
        new V8LormeRexGlobal.ScriptService().setForeground(true);
        assertNotNull(shadowOf(services.get(1)).getLastForegroundNotification());
    }

    // job: the floating controller of the packaged project (not a release build) toggles, stops the
    // running script, runs it again, and on exit stops it and closes its window.
    @Test
    public void floatingControllerStopsAndRerunsTheScript() throws Exception {
        Start.launch(services);
        // Robolectric's window manager shadow records each view added as a window; the controller
        // is the first child of one of those window views.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        FloatingControllerView controller = windows.stream().map(w -> ((ViewGroup) w).getChildAt(0))
                .filter(v -> v instanceof FloatingControllerView).map(v -> (FloatingControllerView) v)
                .findFirst().get();
        assertTrue(controller.isAttachedToWindow());
        assertEquals("main.js", ((TextView) controller.findViewById(R.id.title)).getText().toString());
        // The edit button stays hidden because nothing has set an edit handler on this controller.
        assertEquals(View.GONE, controller.findViewById(R.id.edit).getVisibility());
        // Each click on the action view toggles the button row: the first click hides it and the
        // second shows it again.
        controller.getActionView().performClick();
        assertEquals(View.GONE, controller.findViewById(R.id.buttonContainer).getVisibility());
        controller.getActionView().performClick();
        assertEquals(View.VISIBLE, controller.findViewById(R.id.buttonContainer).getVisibility());

        // launch returns only once no engine runs, so the script has already ended and this click
        // runs it a second time, turning the icon into stop.
        ImageView runOrStop = controller.findViewById(R.id.runOrStop);
        runOrStop.performClick();
        pumpUntil(() -> count("main.js started") == 2
                && shadowOf(runOrStop.getDrawable()).getCreatedFromResId() == R.drawable.round_stop_20);
        // Stopping the rerun has to empty the engines and bring back the play icon; the timer
        // count stays at 1 because the rerun was stopped before its timer fired.
        runOrStop.performClick();
        pumpUntil(() -> Engines.getEngineManager().getEngines().isEmpty()
                && shadowOf(runOrStop.getDrawable()).getCreatedFromResId() == R.drawable.round_play_arrow_20);
        assertEquals(1, count("timer fired"));

        // A third run, which the exit button then stops before closing the controller's window.
        runOrStop.performClick();
        pumpUntil(() -> count("main.js started") == 3);
        controller.findViewById(R.id.exit).performClick();
        pumpUntil(() -> Engines.getEngineManager().getEngines().isEmpty());
        assertFalse(controller.isAttachedToWindow());
        assertEquals(1, count("timer fired"));
    }

    /**
     * Adapts the BooleanSupplier to ScriptTestHost's pumpUntil through a method reference.
     */
    private static void pumpUntil(BooleanSupplier condition) {
        new ScriptTestHost().pumpUntil(condition::getAsBoolean);
    }

    /** How often the script logged line. */
    private static int count(String line) {
        try {
            // The limit of -1 keeps trailing empty strings, so the part count is always one more
            // than the number of matches. For example, "a X b X" split on "X" gives "a ", " b "
            // and "", which is 3 parts and 2 matches. split treats line as a regular expression.
            return Start.log().split(line, -1).length - 1;
        } catch (Exception e) {
            // Wrapping the checked exception from Start.log lets count be called inside
            // BooleanSupplier lambdas.
            throw new IllegalStateException(e);
        }
    }
}
