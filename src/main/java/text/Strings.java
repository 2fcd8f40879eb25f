/*
 * ensureSuffix("a", ".js") gives "a.js", and "a.js" stays unchanged.
 */
package text;

public final class Strings {
    private Strings() {
    }

    public static String ensureSuffix(String s, String suffix) {
        return s.endsWith(suffix) ? s : s + suffix;
    }
}
