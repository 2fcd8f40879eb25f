// Stand-in for the Node.js environment of the engine: process, CommonJS require, timers, console and the event loop.
package org.lormerex.autojspro.v8.j2v8;

import android.os.Process;
import android.os.SystemClock;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import kotlin.jvm.functions.Function2;
import org.lormerex.autojspro.v8.util.NativeLogger;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public final class NodeEnv {
    private static final class Timer {
        final long id;
        long due;
        long seq;
        final long interval;
        final Callable fn;
        final Object[] args;
        boolean ref = true;

        Timer(long id, long interval, Callable fn, Object[] args) {
            this.id = id;
            this.interval = interval;
            this.fn = fn;
            this.args = args;
        }
    }

    private final V8 rt;
    private final String mainPath;
    private final String[] args;
    private final String[] execArgs;
    private String cwd = new File(System.getProperty("user.dir", "/")).getAbsolutePath();
    private final TreeSet<Timer> timers = new TreeSet<>((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.seq, b.seq));
    private final Map<Long, Timer> timersById = new HashMap<>();
    private final ArrayDeque<Timer> immediates = new ArrayDeque<>();
    private final ArrayDeque<Object[]> ticks = new ArrayDeque<>();
    private long nextId = 1;
    private long seq;
    private boolean inTurn;
    private boolean exited;
    private boolean exitEmitted;
    private i_2 pendingError;
    private Scriptable process;
    private Scriptable loader;
    private final long startTime = SystemClock.uptimeMillis();

    private NodeEnv(V8 rt, String mainPath, String[] args) {
        this.rt = rt;
        this.mainPath = mainPath;
        List<String> scriptArgs = new ArrayList<>();
        List<String> flags = new ArrayList<>();
        for (String arg : args) {
            (arg.startsWith("--") && scriptArgs.isEmpty() ? flags : scriptArgs).add(arg);
        }
        this.args = scriptArgs.toArray(new String[0]);
        this.execArgs = flags.toArray(new String[0]);
    }

    // builds the node globals, calls cb(process, require), then runs the main module; a throw of the main
    // module is kept for the first loop turn
    public static void start(V8 rt, String mainPath, String[] args, Function2<? super V8Object, ? super V8Function, ?> cb) {
        NodeEnv env = new NodeEnv(rt, mainPath, args);
        rt.node = env;
        rt.run(cx -> {
            Function prelude = cx.compileFunction(rt.scope, NodePrelude.SOURCE, "node:internal", 1, null);
            Scriptable natives = cx.newObject(rt.scope);
            for (String name : NATIVES) {
                ScriptableObject.putProperty(natives, name, env.new Native(name));
            }
            env.loader = (Scriptable) prelude.call(cx, rt.scope, rt.scope, new Object[]{natives, rt.scope});
            env.process = (Scriptable) ScriptableObject.getProperty(rt.scope, "process");
            return null;
        }, false);
        cb.invoke((V8Object) rt.get("process"), (V8Function) rt.get("require"));
        try {
            rt.run(cx -> ScriptableObject.callMethod(cx, env.loader, "runMain",
                    new Object[]{env.mainFile()}), true);
        } catch (i_2 e) {
            env.pendingError = e;
        }
    }

    private String mainFile() {
        return new File(mainPath).isAbsolute() ? mainPath : new File(cwd, mainPath).getPath();
    }

    void clear() {
        timers.clear();
        timersById.clear();
        immediates.clear();
        ticks.clear();
    }

    // ---- loop

    private long now() {
        return SystemClock.uptimeMillis();
    }

    boolean alive() {
        if (exited || rt.isReleased()) {
            return false;
        }
        if (rt.getLoopRefs() > 0 || !ticks.isEmpty()) {
            return true;
        }
        for (Timer t : timers) {
            if (t.ref) {
                return true;
            }
        }
        for (Timer t : immediates) {
            if (t.ref) {
                return true;
            }
        }
        return false;
    }

    // one turn without waiting: due timers, then the immediates queued before the turn
    boolean runOnce() {
        Boolean alive = rt.run(cx -> {
            inTurn = true;
            try {
                if (pendingError != null) {
                    i_2 error = pendingError;
                    pendingError = null;
                    rt.report(error);
                    throw error;
                }
                long now = now();
                while (!exited && !timers.isEmpty() && timers.first().due <= now) {
                    Timer t = timers.pollFirst();
                    if (t.interval >= 0) {
                        t.due = now + t.interval;
                        t.seq = seq++;
                        timers.add(t);
                    } else {
                        timersById.remove(t.id);
                    }
                    invoke(cx, () -> t.fn.call(cx, rt.scope, rt.scope, t.args));
                }
                for (int n = immediates.size(); n > 0 && !exited && !immediates.isEmpty(); n--) {
                    Timer t = immediates.poll();
                    timersById.remove(t.id);
                    invoke(cx, () -> t.fn.call(cx, rt.scope, rt.scope, t.args));
                }
                return alive();
            } finally {
                inTurn = false;
            }
        }, true);
        return alive != null && alive && alive();
    }

    // blocking turn: waits for the next timer or task when nothing is due
    boolean spin() {
        if (!runOnce()) {
            return false;
        }
        long delay = delay();
        if (delay > 1 || (delay == 0 && alive())) {
            if (delay > 1) {
                SystemClock.sleep(Math.min(delay, 50));
            } else {
                synchronized (rt.wakeLock) {
                    try {
                        rt.wakeLock.wait(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        return alive();
    }

    boolean drainTasks() {
        int before = ticks.size();
        rt.run(cx -> {
            invoke(cx, null);
            return null;
        }, false);
        return before > 0 || alive();
    }

    boolean emitBeforeExit() {
        if (exited) {
            return false;
        }
        rt.run(cx -> {
            invoke(cx, () -> emit(cx, "beforeExit", exitCode()));
            return null;
        }, true);
        return alive();
    }

    void emitExit() {
        rt.run(cx -> {
            emitExitOnce(cx);
            return null;
        }, false);
    }

    private void emitExitOnce(Context cx) {
        exited = true;
        if (!exitEmitted) {
            exitEmitted = true;
            emit(cx, "exit", exitCode());
        }
    }

    // ms to the next timer (min 1), 1 when work is due now, 0 when nothing is scheduled
    int delay(Runnable wakeup) {
        rt.setWakeup(wakeup);
        return (int) Math.min(Integer.MAX_VALUE, delay());
    }

    private long delay() {
        if (exited) {
            return 0;
        }
        if (!ticks.isEmpty() || !immediates.isEmpty()) {
            return 1;
        }
        return timers.isEmpty() ? 0 : Math.max(1, timers.first().due - now());
    }

    private interface Body {
        void run();
    }

    // runs a callback then the nextTicks and microtasks; an uncaught error goes to 'uncaughtException'
    // listeners, or to the message listener and then to the caller as i_2
    private void invoke(Context cx, Body body) {
        try {
            if (body != null) {
                body.run();
            }
            drain(cx);
        } catch (RhinoException e) {
            uncaught(cx, rt.toI2(e), e);
            invoke(cx, null);
        } catch (i_2 e) {
            uncaught(cx, e, e.rhino);
            invoke(cx, null);
        }
    }

    private void uncaught(Context cx, i_2 error, RhinoException e) {
        if (!exited && Context.toNumber(ScriptableObject.callMethod(cx, process, "listenerCount",
                new Object[]{"uncaughtException"})) > 0) {
            Object value = e instanceof JavaScriptException ? ((JavaScriptException) e).getValue()
                    : cx.newObject(rt.scope, "Error", new Object[]{error.getJSMessage()});
            emit(cx, "uncaughtException", value, "uncaughtException");
            return;
        }
        rt.report(error);
        throw error;
    }

    void drain(Context cx) {
        do {
            Object[] tick;
            while ((tick = ticks.poll()) != null) {
                ((Callable) tick[0]).call(cx, rt.scope, rt.scope, (Object[]) tick[1]);
            }
            cx.processMicrotasks();
            // a promise rejected with no handler after the microtasks: 'unhandledRejection' or uncaught
            List<Object> reasons = new ArrayList<>();
            cx.getUnhandledPromiseTracker().process(reasons::add);
            for (Object reason : reasons) {
                if (Context.toNumber(ScriptableObject.callMethod(cx, process, "listenerCount",
                        new Object[]{"unhandledRejection"})) > 0) {
                    emit(cx, "unhandledRejection", reason, Undefined.instance);
                } else {
                    throw new JavaScriptException(reason, null, 0);
                }
            }
        } while (!ticks.isEmpty());
    }

    private Object emit(Context cx, String event, Object... values) {
        Object[] emitArgs = new Object[values.length + 1];
        emitArgs[0] = event;
        System.arraycopy(values, 0, emitArgs, 1, values.length);
        return ScriptableObject.callMethod(cx, process, "emit", emitArgs);
    }

    private int exitCode() {
        Object code = ScriptableObject.getProperty(process, "exitCode");
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    private void wakeIfIdle() {
        if (!inTurn) {
            rt.wakeLoop();
        }
    }

    // ---- natives for the prelude

    private static final String[] NATIVES = {"log", "cwd", "chdir", "exit", "nextTick", "setTimer", "clearTimer",
            "refTimer", "hasRef", "refreshTimer", "setImmediate", "queueMicrotask", "readFile", "writeFile", "stat",
            "readdir", "mkdir", "unlink", "compile", "env", "argv", "execArgv", "pid", "uptime", "hrtime"};

    private final class Native extends BaseFunction {
        private final String name;

        Native(String name) {
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] a) {
            try {
                return doCall(cx, a);
            } catch (RhinoException | V8.ExitSignal | V8.Terminated e) {
                throw e;
            } catch (Exception e) {
                throw rt.jsError(cx, e);
            }
        }

        private Object doCall(Context cx, Object[] a) throws IOException {
            switch (name) {
                case "log":
                    NativeLogger.log(((Number) a[0]).intValue(), Context.toString(a[1]));
                    return Undefined.instance;
                case "cwd":
                    return cwd;
                case "chdir": {
                    File dir = new File(Context.toString(a[0]));
                    if (!dir.isDirectory()) {
                        throw new IOException("ENOENT: no such file or directory, chdir '" + dir + "'");
                    }
                    cwd = dir.getAbsolutePath();
                    return Undefined.instance;
                }
                case "exit":
                    clear();
                    emitExitOnce(cx);
                    rt.wakeLoop();
                    throw new V8.ExitSignal();
                case "nextTick":
                    ticks.add(new Object[]{a[0], cx.getElements((Scriptable) a[1])});
                    wakeIfIdle();
                    return Undefined.instance;
                case "setTimer": {
                    double ms = Context.toNumber(a[1]);
                    long delay = ms >= 1 && ms <= Integer.MAX_VALUE ? (long) ms : 1;
                    Timer t = new Timer(nextId++, Context.toBoolean(a[2]) ? delay : -1, (Callable) a[0],
                            cx.getElements((Scriptable) a[3]));
                    t.due = now() + delay;
                    t.seq = seq++;
                    timers.add(t);
                    timersById.put(t.id, t);
                    wakeIfIdle();
                    return (double) t.id;
                }
                case "setImmediate": {
                    Timer t = new Timer(nextId++, -1, (Callable) a[0], cx.getElements((Scriptable) a[1]));
                    immediates.add(t);
                    timersById.put(t.id, t);
                    wakeIfIdle();
                    return (double) t.id;
                }
                case "clearTimer": {
                    Timer t = timersById.remove((long) Context.toNumber(a[0]));
                    if (t != null) {
                        timers.remove(t);
                        immediates.remove(t);
                    }
                    return Undefined.instance;
                }
                case "refTimer": {
                    Timer t = timersById.get((long) Context.toNumber(a[0]));
                    if (t != null) {
                        t.ref = Context.toBoolean(a[1]);
                        wakeIfIdle();
                    }
                    return Undefined.instance;
                }
                case "hasRef": {
                    Timer t = timersById.get((long) Context.toNumber(a[0]));
                    return t != null && t.ref;
                }
                case "refreshTimer": {
                    Timer t = timersById.get((long) Context.toNumber(a[0]));
                    // A one-shot timer that has fired is no longer in timersById, so refreshing it
                    // does nothing here, whereas Node's refresh() re-arms a timer that has already
                    // called its callback.
                    if (t != null && timers.remove(t)) {
                        t.due = now() + Math.max(1, t.interval >= 0 ? t.interval : (long) Context.toNumber(a[1]));
                        t.seq = seq++;
                        timers.add(t);
                        wakeIfIdle();
                    }
                    return Undefined.instance;
                }
                case "queueMicrotask": {
                    Callable fn = (Callable) a[0];
                    cx.enqueueMicrotask(() -> fn.call(Context.getCurrentContext(), rt.scope, rt.scope, new Object[0]));
                    return Undefined.instance;
                }
                case "readFile":
                    return new String(Files.readAllBytes(new File(Context.toString(a[0])).toPath()), StandardCharsets.UTF_8);
                case "writeFile":
                    Files.write(new File(Context.toString(a[0])).toPath(), Context.toString(a[1]).getBytes(StandardCharsets.UTF_8),
                            Context.toBoolean(a[2]) ? new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND}
                                    : new StandardOpenOption[0]);
                    return Undefined.instance;
                case "stat": {
                    File f = new File(Context.toString(a[0]));
                    if (!f.exists()) {
                        return null;
                    }
                    return cx.newArray(rt.scope, new Object[]{f.isDirectory() ? 2 : 1, (double) f.length(), (double) f.lastModified()});
                }
                case "readdir": {
                    String[] names = new File(Context.toString(a[0])).list();
                    if (names == null) {
                        throw new IOException("ENOENT: no such file or directory, scandir '" + Context.toString(a[0]) + "'");
                    }
                    Arrays.sort(names);
                    return cx.newArray(rt.scope, Arrays.copyOf(names, names.length, Object[].class));
                }
                case "mkdir": {
                    File dir = new File(Context.toString(a[0]));
                    if (!(Context.toBoolean(a[1]) ? dir.mkdirs() || dir.isDirectory() : dir.mkdir())) {
                        throw new IOException("EEXIST or ENOENT: mkdir '" + dir + "'");
                    }
                    return Undefined.instance;
                }
                case "unlink":
                    Files.delete(new File(Context.toString(a[0])).toPath());
                    return Undefined.instance;
                case "compile": {
                    String source = Context.toString(a[0]);
                    if (source.startsWith("\uFEFF")) {
                        source = source.substring(1);
                    }
                    if (source.startsWith("#!")) {
                        source = "//" + source;
                    }
                    ErrorReporter reporter = cx.getErrorReporter();
                    // the first parse error is the one reported
                    cx.setErrorReporter(new ErrorReporter() {
                        public void warning(String m, String f, int l, String s, int o) {
                        }

                        public void error(String m, String f, int l, String s, int o) {
                            throw new EvaluatorException(m, f, l, s, o);
                        }

                        public EvaluatorException runtimeError(String m, String f, int l, String s, int o) {
                            return new EvaluatorException(m, f, l, s, o);
                        }
                    });
                    try {
                        return cx.compileFunction(rt.scope, "function (exports, require, module, __filename, __dirname) {"
                                + source + "\n}", Context.toString(a[1]), 1, null);
                    } catch (EvaluatorException e) {
                        throw ScriptRuntime.constructError("SyntaxError", e.details(), e.sourceName(), e.lineNumber(),
                                e.lineSource(), e.columnNumber());
                    } finally {
                        cx.setErrorReporter(reporter);
                    }
                }
                case "env": {
                    Scriptable env = cx.newObject(rt.scope);
                    for (Map.Entry<String, String> e : System.getenv().entrySet()) {
                        ScriptableObject.putProperty(env, e.getKey(), e.getValue());
                    }
                    return env;
                }
                case "argv": {
                    List<Object> argv = new ArrayList<>();
                    argv.add("node");
                    argv.add(mainFile());
                    argv.addAll(Arrays.asList(args));
                    return cx.newArray(rt.scope, argv.toArray());
                }
                case "execArgv":
                    return cx.newArray(rt.scope, Arrays.copyOf(execArgs, execArgs.length, Object[].class));
                case "pid":
                    return Process.myPid();
                case "uptime":
                    return (now() - startTime) / 1000.0;
                case "hrtime": {
                    long ns = System.nanoTime();
                    return cx.newArray(rt.scope, new Object[]{(double) (ns / 1000000000L), (double) (ns % 1000000000L)});
                }
                default:
                    throw new IllegalStateException(name);
            }
        }
    }
}
