package com.mx.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.api.ui.V8ScriptExecuteActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    // job: app start. The packaged main.js logs, opens its activity "main" and ends after its timer.
    @Test
    public void startRunsThePackagedScriptAndOpensItsActivity() throws Exception {
        List<Activity> activities = Start.launch();
        String log = Start.log();
        assertEquals(2, activities.size());
        assertTrue(activities.get(0).isFinishing());
        assertTrue(activities.get(1) instanceof V8ScriptExecuteActivity);
        assertFalse(activities.get(1).isFinishing());
        assertTrue(log, log.contains("main.js started"));
        assertTrue(log, log.indexOf("activity main created") < log.indexOf("timer fired"));
    }
}
