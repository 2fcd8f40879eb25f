/*
 * Checks that PluginsKt.asApplicationContext wraps the application in a context that returns
 * itself from getApplicationContext while keeping the base application's package name.
 */
package com.pridavo.lormerex.runtime.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginsKtTest {
    @Test
    public void wrapperIsItsOwnApplicationContext() {
        Context base = RuntimeEnvironment.getApplication();
        Context context = PluginsKt.asApplicationContext(base);
        // assertSame needs the very same object, so an equal or fresh context from
        // getApplicationContext would fail here.
        assertSame(context, context.getApplicationContext());
        assertEquals(base.getPackageName(), context.getPackageName());
    }
}
