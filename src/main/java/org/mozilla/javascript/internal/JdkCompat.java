/*
 * Supplies fallbacks for JDK methods that are missing on older Android API levels, and delegates
 * to the real method when SDK_INT is high enough.
 */
package org.mozilla.javascript.internal;

import android.os.Build;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.HashMap;

public class JdkCompat {
    public static int intValueExact(final BigInteger bigInteger) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return bigInteger.intValueExact();
        }
        // bitLength excludes the sign bit, so 2^31 has bitLength 32 and throws, while -2^31 has
        // bitLength 31 and passes.
        if (bigInteger.bitLength() > 31) {
            throw new ArithmeticException("BigInteger out of int range");
        }
        return bigInteger.intValue();
    }

    public static <K, V> V putIfAbsent(final HashMap<K, V> map, final K key, final V value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return map.putIfAbsent(key, value);
        }
        // A key mapped to null counts as present here and is kept, whereas HashMap.putIfAbsent
        // would replace it.
        if (!map.containsKey(key)) {
            return map.put(key, value);
        }
        return map.get(key);
    }

    public static boolean isDefault(final Method method) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return method.isDefault();
        }
        // Before N, every method is reported as non-default.
        return false;
    }
}
