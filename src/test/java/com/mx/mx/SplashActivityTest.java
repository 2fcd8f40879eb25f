package com.mx.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.api.ui.V8ScriptExecuteActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    // job: app start. The packaged main.js logs, opens its activity "main" with a text and ends after its timer.
    @Test
    public void startRunsThePackagedScriptAndOpensItsActivity() throws Exception {
        List<Activity> activities = Start.launch();
        String log = Start.log();
        assertEquals(2, activities.size());
        assertTrue(activities.get(0).isFinishing());
        Activity main = activities.get(1);
        assertTrue(main instanceof V8ScriptExecuteActivity);
        assertFalse(main.isFinishing());
        ViewGroup content = main.findViewById(android.R.id.content);
        assertEquals("Hello from main.js", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(log, log.contains("main.js started"));
        assertTrue(log, log.indexOf("activity main created") < log.indexOf("timer fired"));
    }
}
