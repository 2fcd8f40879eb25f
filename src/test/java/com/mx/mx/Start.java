package com.mx.mx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.pridavo.lormerex.core.console.GlobalConsole;

import engines.Engines;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): launches the app under Robolectric as its host would and prints what the
 * packaged script logged. Not a test of its own; SplashActivityTest checks the same start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        List<Service> services = new ArrayList<>();
        for (Activity activity : launch(services)) {
            System.out.println("activity " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finished)" : ""));
        }
        for (Service service : services) {
            System.out.println("service " + service.getClass().getSimpleName());
            service.onDestroy();
        }
        System.out.print(log());
    }

    /**
     * The host's part: creates SplashActivity and each activity the app starts, creates and starts each
     * service the app starts (into services, a service once), and runs the main looper until no script
     * runs (30 s at most). Returns the activities in the order created.
     */
    static List<Activity> launch(List<Service> services) throws ClassNotFoundException {
        List<Activity> activities = new ArrayList<>();
        activities.add(Robolectric.buildActivity(SplashActivity.class).setup().get());
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        int startId = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                Class<? extends Activity> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, intent).setup().get());
            }
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = services.stream().filter(type::isInstance).findFirst().orElse(null);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create().get();
                    services.add(service);
                }
                service.onStartCommand(intent, 0, ++startId);
            }
        } while (!Engines.getEngineManager().getEngines().isEmpty() && System.nanoTime() < deadline);
        return activities;
    }

    /** What scripts logged: the app's log file. */
    static String log() throws Exception {
        File file = new File(GlobalConsole.getLogFilePath());
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
