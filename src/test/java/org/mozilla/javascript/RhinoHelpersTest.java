/*
 * Tests Rhino-side helpers: ContextHelper.enter binding a context to the current thread, and
 * NativeErrorHelper.getJavaError recovering the Java exception behind a script error object. It
 * also tests the JdkCompat shims for exact BigInteger conversion, putIfAbsent and default-method
 * detection.
 */
package org.mozilla.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.internal.JdkCompat;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RhinoHelpersTest {
    @Test
    public void enterGivesTheJavaErrorOfAScriptError() throws Exception {
        Context cx = ContextHelper.INSTANCE.enter(new ContextFactory());
        try {
            assertSame(cx, Context.getCurrentContext());
            Scriptable scope = cx.initStandardObjects();
            // Reading x of null throws a TypeError, and the catch makes the error object the
            // script's result.
            Object error = cx.evaluateString(scope, "try { null.x } catch (e) { e }", "t", 1, null);
            RhinoException javaError = NativeErrorHelper.INSTANCE.getJavaError(error);
            assertTrue(javaError instanceof EcmaError);
            assertEquals("TypeError", ((EcmaError) javaError).getName());
            assertNull(NativeErrorHelper.INSTANCE.getJavaError("not an error"));
        } finally {
            // Context.exit in finally releases the context entered on this thread, even when an
            // assertion fails.
            Context.exit();
        }
    }

    @Test
    public void jdkCompat() throws Exception {
        assertEquals(10, JdkCompat.intValueExact(BigInteger.TEN));
        // 2^40 does not fit in an int, so the exact conversion throws.
        assertThrows(ArithmeticException.class, () -> JdkCompat.intValueExact(BigInteger.ONE.shiftLeft(40)));
        HashMap<String, Integer> map = new HashMap<>();
        assertNull(JdkCompat.putIfAbsent(map, "a", 1));
        assertEquals(Integer.valueOf(1), JdkCompat.putIfAbsent(map, "a", 2));
        assertTrue(JdkCompat.isDefault(Comparator.class.getMethod("reversed")));
    }
}
