/*
 * Checks that FitsSystemWindowFrameLayout pads its top by the system-window top inset only while
 * fitting is on. With insets of 24 on top and 10 at the bottom, the top padding is 0 at first, 24
 * after setFitsSystemWindow(true) and 0 again after false, and the bottom padding stays 0.
 */
package com.pridavo.lormerex.inrt;

import static org.junit.Assert.assertEquals;

import android.graphics.Insets;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FitsSystemWindowFrameLayoutTest {
    @Test
    public void padsTopByInsetOnlyWhileFitting() {
        FitsSystemWindowFrameLayout layout = new FitsSystemWindowFrameLayout(RuntimeEnvironment.getApplication());
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 10)).build();
        // The insets arrive before fitting is turned on, and enabling it afterwards still applies
        // the 24, so the layout keeps the last insets it received.
        layout.dispatchApplyWindowInsets(insets);
        assertEquals(0, layout.getPaddingTop());
        layout.setFitsSystemWindow(true);
        assertEquals(24, layout.getPaddingTop());
        assertEquals(0, layout.getPaddingBottom());
        layout.setFitsSystemWindow(false);
        assertEquals(0, layout.getPaddingTop());
    }
}
