/*
 * Each script runs with T bound to this class and put appending to the static out list, and each
 * test compares out with the values it expects. run prefixes those two definitions to the script,
 * starts a fresh host and looper thread, and pumps until the script ends. The static members below
 * exist to be called from scripts, to show overload choice, field access rules, which thread ran a
 * call, and whether generated subclasses override Java methods.
 */
package app.v8.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import android.os.Looper;

import app.engine.v8.ScriptTestHost;
import app.engine.v8.V8ScriptExecution;

import com.android.dx.command.dexer.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scripts that use Java through the bridge, run by the engine on a looper thread of their own. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /** What the scripts report back. */
    public static final List<Object> out = new ArrayList<>();
    /**
     * A writable static field, so scripts can show a static assignment through T.label.
     */
    public static String label = "L";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * onMain is captured at construction, so it shows which thread created the instance; fixed is
     * final, so a script write to it must fail.
     */
    public static class Probe {
        public final boolean onMain = onMain();
        public final int fixed = 1;
        public int count;
    }

    /**
     * True only on the thread of the main looper.
     */
    public static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * These three overloads show which one a script argument selects: a JS number picks int, a
     * string picks Object, and a value boxed as long picks long.
     */
    public static String which(int x) {
        return "int";
    }

    public static String which(long x) {
        return "long";
    }

    public static String which(Object x) {
        return "Object";
    }

    /**
     * Lets a script callback report the thread it runs on.
     */
    public static String threadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Runs a script-made Runnable at once, on the calling thread.
     */
    public static void runIt(Runnable r) {
        r.run();
    }

    /**
     * describe calls greet and size through virtual dispatch, so overrides in a generated subclass
     * show up in its result.
     */
    public static class Base {
        public final String name;
        public final long n;

        public Base(String name, long n) {
            this.name = name;
            this.n = n;
        }

        public String greet(String who) {
            return "hello " + who;
        }

        public long size() {
            return n;
        }

        public String describe() {
            return greet(name) + " " + size();
        }
    }

    /**
     * Calls describe from Java, to check that script overrides are seen by Java callers.
     */
    public static String describe(Base b) {
        return b.describe();
    }

    /** A jar holding class t.{name} whose hi() returns its name. */
    File jar(String name) throws Exception {
        File dir = tmp.newFolder();
        File src = new File(dir, name + ".java");
        Files.write(src.toPath(), ("package t; public class " + name + " { public String hi() { return \"" + name + "\"; } }").getBytes("UTF-8"));
        // A result of 0 from the system compiler means the class compiled; it targets release 7.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "7", "-d", dir.getPath(), src.getPath()));
        File jar = new File(dir, name + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("t/" + name + ".class"));
            out.write(Files.readAllBytes(new File(dir, "t/" + name + ".class").toPath()));
        }
        return jar;
    }

    /** Runs the script lines as main.js and returns its error, or null. */
    String run(String... script) {
        // out is static and shared by all tests, so it is cleared before each script.
        out.clear();
        ScriptTestHost host = new ScriptTestHost();
        // The script runs on its own "js" looper thread, not the main looper, so onMain is false
        // for plain calls made from the script.
        HandlerThread thread = new HandlerThread("js");
        thread.start();
        try {
            new V8ScriptExecution(host.getManager(), thread.getLooper(), host.task("var T = $java.findClass('app.v8.bridge.BridgeTest');\n"
                    + "function put(x) { T.out.add(x); }\n" + String.join("\n", script))).start();
            host.pumpUntilEnded();
        } finally {
            // quitSafely sits in finally so the looper thread ends even if the execution throws.
            thread.quitSafely();
        }
        return host.getError() == null ? null : String.valueOf(host.getError());
    }

    @Test
    public void scriptUsesJava() throws Exception {
        assertNull(run(
                "var Integer = $java.findClass('java.lang.Integer'), M = $java.findClass('java.lang.Math');",
                "put(Integer.MAX_VALUE); put(Integer.parseInt('41') + 1); put(Integer.toString(7));",
                "put(M.max(2, 7)); put(M.max(2.5, 1));",
                "put(T.which(1)); put(T.which('s')); put(T.which($java.box(1, $java.findClass('java.lang.Long').TYPE)));",
                "var P = 'app.v8.bridge.BridgeTest$Probe';",
                "put(new ($java.findClass(P))().onMain); put($java.newInstance(P, [], 'ui-sync').onMain);",
                "var p = $java.newInstance(P, [], 'current'); p.count = 5; put(p.count);",
                "try { p.fixed = 2; } catch (e) { put(String(e.message)); }",
                "T.label = 'M'; put(T.label);",
                "put(T.onMain()); put($java.invoke(T, 'onMain', [], 'ui-sync'));",
                "var arr = $java.findClass('java.lang.reflect.Array').newInstance(Integer.TYPE, 3);",
                "arr.set(0, 4); arr.set(1, 5); put(arr.length); put(arr.get(1));",
                "put($java.findClass('java.util.Arrays').toString(arr));",
                "var ran = 0; T.runIt(new ($java.findClass('java.lang.Runnable'))(function () { ran++; })); put(ran);",
                "var list = new ($java.findClass('java.util.ArrayList'))(); list.add('b'); list.add('c'); list.add('a');",
                "$java.findClass('java.util.Collections').sort(list, { compare: function (x, y) { return x < y ? 1 : x > y ? -1 : 0; } });",
                "put(list.toString()); put(String(list));",
                "$java.newInstance(P, [], 'ui').then(function (q) { put(q.onMain); return $java.invoke(T, 'onMain', [], 'ui'); })",
                "  .then(function (r) { put(r); return $java.invoke(T, 'onMain', [], 'io'); })",
                "  .then(function (r) { put(r); return $java.invoke(list, 'size', [], 'compute'); })",
                "  .then(function (n) { put(n); var r = new ($java.findClass('java.lang.Runnable'))($java.anyThread(function () { put(T.threadName()); }, true));",
                "    return $java.invoke(T, 'runIt', [r], 'io'); });"));
        // Integral numbers come back as Integer (7) and fractional ones as Double (2.5). Plain
        // calls give onMain false, while 'ui-sync' and 'ui' give true and 'io' gives false. The
        // int array is [4, 5, 0] because slot 2 keeps its default. The descending comparator
        // yields [c, b, a] both through toString and through String(). The last value shows the
        // anyThread callback ran on the js thread.
        assertEquals(Arrays.asList(Integer.MAX_VALUE, 42, "7", 7, 2.5, "int", "Object", "long", false, true, 5,
                "cannot write final field fixed", "M", false, true, 3, 5, "[4, 5, 0]", 1, "[c, b, a]", "[c, b, a]",
                true, true, false, 3, "js"), out);
    }

    @Test
    public void javaErrorsReachScript() throws Exception {
        assertNull(run(
                "function err(f) { try { f(); put('no error'); } catch (e) { put(String(e.message)); } }",
                "err(function () { $java.findClass('no.such.Clazz'); });",
                "err(function () { $java.classForName('no.such.Clazz'); });",
                "err(function () { $java.findClass('java.lang.Math').max('a', 'b'); });",
                "err(function () { T.which(1, 2); });",
                "err(function () { $java.findClass('java.lang.Integer').parseInt('x'); });"));
        // Each message need only contain its cause. findClass reports its own "class not found"
        // text, while classForName passes on the ClassNotFoundException. Wrong argument types and
        // a wrong argument count both give "no overload".
        String[] causes = {"class not found: no.such.Clazz", "ClassNotFoundException: no.such.Clazz",
                "IllegalArgumentException: no overload", "IllegalArgumentException: no overload", "NumberFormatException: For input string: \"x\""};
        assertEquals(causes.length, out.size());
        for (int i = 0; i < causes.length; i++) {
            assertTrue(out.get(i).toString(), out.get(i).toString().contains(causes[i]));
        }
    }

    @Test
    public void callsPublicMethodOfHiddenClass() throws Exception {
        // newSetFromMap returns an object of a non-public JDK class, so its methods must be
        // reached through its public interface.
        assertNull(run("var C = $java.findClass('java.util.Collections'), s = C.newSetFromMap(new ($java.findClass('java.util.HashMap'))());",
                "s.add('a'); put(s.size()); put(s.contains('a'));"));
        assertEquals(Arrays.asList(1, true), out);
    }

    @Test
    public void loadsJarAndDex() throws Exception {
        File jar = jar("FromJar");
        File dex = new File(tmp.newFolder(), "classes.dex");
        // Converts a second compiled jar to classes.dex with dx in-process; 0 means the conversion
        // succeeded.
        Main.Arguments dx = new Main.Arguments();
        dx.parseFlags(new String[]{"--output=" + dex});
        dx.fileNames = new String[]{jar("FromDex").getPath()};
        dx.makeOptionsObjects();
        assertEquals(0, Main.run(dx));
        // Names a dex file that does not exist, to reach the promise's rejection handler.
        String missing = new File(dex.getParent(), "none.dex").getPath();
        assertNull(run(
                "$java.loadJar('" + jar + "').then(function () { put(new ($java.findClass('t.FromJar'))().hi()); return $java.loadDex('" + dex + "'); })",
                "  .then(function () { put(new ($java.findClass('t.FromDex'))().hi()); return $java.loadDex('" + missing + "'); })",
                "  .then(null, function (e) { put(String(e)); });"));
        // The rejection value prints as FileNotFoundException with the missing path.
        assertEquals(Arrays.asList("FromJar", "FromDex", "java.io.FileNotFoundException: " + missing), out);
    }

    @Test
    public void definesSubclassAtRunTime() throws Exception {
        String dex = new File(tmp.newFolder(), "gen.dex").getPath();
        // defineClass takes the new class name, its superclass, its interfaces, the methods to
        // override and the dex output path, and returns a promise. The constructor takes the
        // superclass arguments followed by an object of JS implementations.
        assertNull(run(
                "$java.defineClass('gen.Sub', 'app.v8.bridge.BridgeTest$Base', [], ['greet'], '" + dex + "').then(function () {",
                "  var s = new ($java.findClass('gen.Sub'))('ann', 7, { greet: function (who) { return 'hi ' + who + ' from ' + this.name; } });",
                "  put(s.greet('bob')); put(Object.getPrototypeOf(s).greet.call(s, 'bob')); put(s.size()); put(T.describe(s)); put(s);",
                "});"));
        // The JS greet sees this.name from Base. The prototype's greet reaches Base's own "hello
        // bob". describe called from Java uses the override: "hi ann from ann 7".
        assertEquals(Arrays.asList("hi bob from ann", "hello bob", 7, "hi ann from ann 7"), out.subList(0, 4));
        // The object passed to Java is a real instance of the generated class.
        assertEquals("gen.Sub", out.get(4).getClass().getName());
    }

    @Test
    public void definedClassReturnsChar() throws Exception {
        String dex = new File(tmp.newFolder(), "chars.dex").getPath();
        // StringBuilder reads a CharSequence through length and charAt, so "xyz" shows the JS
        // characters came back as Java chars.
        assertNull(run(
                "$java.defineClass('gen.Chars', 'java.lang.Object', ['java.lang.CharSequence'], ['charAt', 'length'], '" + dex + "').then(function () {",
                "  var s = new ($java.findClass('gen.Chars'))({ charAt: function (i) { return 'xyz'[i]; }, length: function () { return 3; } });",
                "  put(String(new ($java.findClass('java.lang.StringBuilder'))(s)));",
                "});"));
        assertEquals(Arrays.asList("xyz"), out);
    }
}
