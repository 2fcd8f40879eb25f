// Stand-in for J2V8's V8 runtime on Rhino: one global scope bound to the creating thread, its handles and loop hooks.
package org.lormerex.autojspro.v8.j2v8;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Array;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.WrappedException;

public class V8 extends V8Object {
    private static final V8Object.Undefined UNDEFINED = new V8Object.Undefined();
    private static final Map<Long, V8> RUNTIMES = new ConcurrentHashMap<>();
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            // terminateExecution only sets a flag, and this hook checks it once per 10000
            // interpreted instructions. The hook fires only in interpreted mode, which the
            // optimization level of -1 above selects. So unlike V8's TerminateExecution, which
            // interrupts running JS from another thread, script here can run up to 10000 more
            // instructions before Terminated is thrown.
            cx.setInstructionObserverThreshold(10000);
            cx.setTrackUnhandledPromiseRejections(true);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int count) {
            Object rt = cx.getThreadLocal(V8.class);
            if (rt instanceof V8 && ((V8) rt).terminating) {
                throw new Terminated();
            }
        }
    };

    final Thread thread = Thread.currentThread();
    final Scriptable scope;
    private final Handler handler;
    private volatile boolean terminating;
    private int depth;
    private boolean exiting;
    private d_2 messageListener;
    private final AtomicInteger loopRefs = new AtomicInteger();
    private volatile Runnable wakeup;
    final Object wakeLock = new Object();
    // the node environment, when NodeEnv.start built one
    NodeEnv node;

    public V8() {
        v8 = this;
        Looper looper = Looper.myLooper();
        handler = looper == null ? null : new Handler(looper);
        Context cx = FACTORY.enterContext();
        int version = cx.getLanguageVersion();
        try {
            cx.setLanguageVersion(Math.max(version, Context.VERSION_ES6));
            scope = cx.initSafeStandardObjects();
            ScriptableObject.putProperty(scope, "globalThis", scope);
        } finally {
            cx.setLanguageVersion(version);
            Context.exit();
        }
        value = scope;
        RUNTIMES.put(objectHandle, this);
    }

    public static V8Value getUndefined() {
        return UNDEFINED;
    }

    public static V8 fromPtr(long ptr) {
        V8 rt = RUNTIMES.get(ptr);
        if (rt == null) {
            throw new DeadRuntimeException("no runtime " + ptr);
        }
        return rt;
    }

    public long getV8RuntimePtr() {
        return objectHandle;
    }

    public void setMessageListener(d_2 listener) {
        messageListener = listener;
    }

    // any thread: cuts off the running JS, or the next JS run when none runs
    public void terminateExecution() {
        terminating = true;
    }

    public Object executeScript(String source) {
        return run(cx -> toJava(cx.evaluateString(scope, source, "script", 1, null)), true);
    }

    public void executeVoidScript(String source) {
        Object result = executeScript(source);
        if (result instanceof V8Value) {
            ((V8Value) result).release();
        }
    }

    public V8Object executeObjectScript(String source) {
        return asObject(executeScript(source), "script");
    }

    @Override
    public void release() {
        // Unlike J2V8, whose release() throws IllegalStateException while handles to objects of
        // the runtime are still unreleased, this stub does no leak check. It only drops the
        // runtime from RUNTIMES, clears the node environment and drops the wakeup.
        if (isReleased()) {
            return;
        }
        super.release();
        RUNTIMES.remove(objectHandle);
        if (node != null) {
            node.clear();
        }
        wakeup = null;
    }

    // any thread: keep the event loop alive until the matching unrefLoop
    public void refLoop() {
        loopRefs.incrementAndGet();
    }

    public void unrefLoop() {
        loopRefs.decrementAndGet();
        wakeLoop();
    }

    public int getLoopRefs() {
        return loopRefs.get();
    }

    void setWakeup(Runnable call) {
        wakeup = call;
    }

    public void wakeLoop() {
        Runnable call = wakeup;
        if (call != null && handler != null && !isReleased()) {
            handler.post(call);
        }
        synchronized (wakeLock) {
            wakeLock.notifyAll();
        }
    }

    // ---- calling into Rhino

    interface Op<T> {
        T run(Context cx);
    }

    // top: a call that runs JS; the outermost one runs nextTicks and microtasks afterwards
    <T> T run(Op<T> op, boolean top) {
        if (isReleased()) {
            throw new DeadRuntimeException("runtime released");
        }
        // The runtime stays bound to the thread that constructed it. Unlike J2V8, there is no
        // locker that can be released and acquired to hand the runtime to another thread, so any
        // call from elsewhere fails here.
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Invalid V8 thread access: current thread is "
                    + Thread.currentThread().getName() + " while the runtime has " + thread.getName());
        }
        Context cx = FACTORY.enterContext();
        Object previous = cx.getThreadLocal(V8.class);
        cx.putThreadLocal(V8.class, this);
        // a Context another Rhino user entered on this thread gets its language version back afterwards
        int version = cx.getLanguageVersion();
        if (version < Context.VERSION_ES6) {
            cx.setLanguageVersion(Context.VERSION_ES6);
        }
        depth++;
        try {
            T result = op.run(cx);
            if (top && depth == 1) {
                drain(cx);
            }
            return result;
        } catch (ExitSignal e) {
            // every Java->JS call returns normally; the JS above it unwinds when its Java callback returns
            exiting = true;
            return null;
        } catch (Terminated e) {
            if (depth == 1) {
                terminating = false;
            }
            throw e;
        } catch (RhinoException e) {
            throw toI2(e);
        } finally {
            if (--depth == 0) {
                exiting = false;
            }
            if (version < Context.VERSION_ES6) {
                cx.setLanguageVersion(version);
            }
            if (previous == null) {
                cx.removeThreadLocal(V8.class);
            } else {
                cx.putThreadLocal(V8.class, previous);
            }
            Context.exit();
        }
    }

    void drain(Context cx) {
        if (node != null) {
            node.drain(cx);
        } else {
            cx.processMicrotasks();
        }
    }

    // ---- values

    static V8Object asObject(Object value, String what) {
        if (value == null || value instanceof V8Object) {
            return (V8Object) value;
        }
        throw new V8ResultUndefined(what + " is not an object: " + value);
    }

    static <T> T as(Object value, Class<T> type, String what) {
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        throw new V8ResultUndefined(what + " is not a " + type.getSimpleName() + ": " + value);
    }

    Object toJava(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return v;
        }
        if (v instanceof CharSequence) {
            return v.toString();
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (d == (int) d && !(d == 0 && 1 / d < 0)) {
                return (int) d;
            }
            return d;
        }
        if (v instanceof Function) {
            return new V8Function(this, (Scriptable) v);
        }
        if (v instanceof NativeArray) {
            return new V8Array(this, (Scriptable) v);
        }
        if (v instanceof Scriptable) {
            return new V8Object(this, (Scriptable) v);
        }
        if (v instanceof org.mozilla.javascript.Undefined || v == Scriptable.NOT_FOUND) {
            return UNDEFINED;
        }
        return v.toString();
    }

    Object toJS(Object v) {
        if (v == null || v instanceof Boolean || v instanceof String || v instanceof Double) {
            return v;
        }
        if (v instanceof V8Value) {
            return ((V8Value) v).isUndefined() ? org.mozilla.javascript.Undefined.instance : ((V8Value) v).value;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v == kotlin.Unit.INSTANCE) {
            return org.mozilla.javascript.Undefined.instance;
        }
        if (v.getClass().isArray()) {
            Object[] elements = new Object[Array.getLength(v)];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = toJS(Array.get(v, i));
            }
            return Context.getCurrentContext().newArray(scope, elements);
        }
        throw new IllegalArgumentException("not a JS value: " + v.getClass().getName());
    }

    i_2 toI2(RhinoException e) {
        if (e instanceof WrappedException && ((WrappedException) e).getWrappedException() instanceof i_2) {
            return (i_2) ((WrappedException) e).getWrappedException();
        }
        String message;
        String stack = e.getScriptStackTrace();
        String file = e.sourceName();
        int line = e.lineNumber();
        Throwable cause = null;
        if (e instanceof JavaScriptException) {
            Object thrown = ((JavaScriptException) e).getValue();
            message = describe(thrown);
            if (thrown instanceof ScriptableObject) {
                cause = (Throwable) ((ScriptableObject) thrown).getAssociatedValue(Throwable.class);
                Object jsStack = ScriptableObject.getProperty((Scriptable) thrown, "stack");
                if (jsStack instanceof CharSequence) {
                    stack = jsStack.toString();
                }
                // where the error was made, not where a catch block threw it again
                Object jsFile = ScriptableObject.getProperty((Scriptable) thrown, "fileName");
                Object jsLine = ScriptableObject.getProperty((Scriptable) thrown, "lineNumber");
                java.util.regex.Matcher at = java.util.regex.Pattern.compile("at (.+?):(\\d+)").matcher(stack);
                if (jsFile instanceof CharSequence && jsFile.toString().length() > 0 && jsLine instanceof Number) {
                    file = jsFile.toString();
                    line = ((Number) jsLine).intValue();
                } else if (at.find()) {
                    file = at.group(1);
                    line = Integer.parseInt(at.group(2));
                }
            }
        } else if (e instanceof EcmaError) {
            message = ((EcmaError) e).getName() + ": " + ((EcmaError) e).getErrorMessage();
        } else if (e instanceof EvaluatorException) {
            message = "SyntaxError: " + e.details();
        } else if (e instanceof WrappedException) {
            cause = ((WrappedException) e).getWrappedException();
            message = String.valueOf(cause);
        } else {
            message = e.details();
        }
        return new i_2(file, line, e.columnNumber(), message, e.lineSource(), stack, cause, e);
    }

    private static String describe(Object thrown) {
        try {
            return Context.toString(thrown);
        } catch (RuntimeException ignored) {
            return String.valueOf(thrown);
        }
    }

    // a JS Error for a Java exception thrown under JS; the exception is kept on the error object
    JavaScriptException jsError(Context cx, Throwable t) {
        Scriptable error = cx.newObject(scope, "Error", new Object[]{String.valueOf(t)});
        if (error instanceof ScriptableObject) {
            ((ScriptableObject) error).associateValue(Throwable.class, t);
        }
        JavaScriptException e = new JavaScriptException(error, null, 0);
        ScriptStackElement[] stack = e.getScriptStack();
        if (stack.length > 0) {
            e.initSourceName(stack[0].fileName);
            e.initLineNumber(stack[0].lineNumber);
        }
        return e;
    }

    // reports an uncaught error to the message listener
    void report(i_2 error) {
        d_2 listener = messageListener;
        if (listener instanceof e_2) {
            ((e_2) listener).c(error);
        } else if (listener != null) {
            listener.b(new b_2(8, error.getFileName(), error.getJSMessage(), error.getJSStackTrace(),
                    error.getLineNumber(), error.getColumn()));
        }
    }

    // A JS function backed by a JavaCallback (receiver + params) or an a_2 (params).
    static final class HostFunction extends BaseFunction {
        private final V8 v8;
        private final JavaCallback callback;
        private final a_2 function;
        private final String name;

        HostFunction(V8 v8, JavaCallback callback, a_2 function, String name) {
            super(v8.scope, ScriptableObject.getFunctionPrototype(v8.scope));
            this.v8 = v8;
            this.callback = callback;
            this.function = function;
            this.name = name == null ? "" : name;
        }

        @Override
        public String getFunctionName() {
            return name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            V8Array params = new V8Array(v8, cx.newArray(v8.scope, args.clone()));
            V8Object receiver = null;
            try {
                Object result;
                if (callback != null) {
                    thisObj = thisObj == null ? v8.scope : thisObj;
                    receiver = thisObj instanceof Function ? new V8Function(v8, thisObj)
                            : thisObj instanceof NativeArray ? new V8Array(v8, thisObj) : new V8Object(v8, thisObj);
                    result = callback.invoke(receiver, params);
                } else {
                    result = function.a(params);
                }
                if (v8.exiting) {
                    throw new ExitSignal();
                }
                return v8.toJS(result);
            } catch (i_2 e) {
                if (v8.exiting) {
                    throw new ExitSignal();
                }
                if (e.rhino != null) {
                    throw e.rhino;
                }
                throw v8.jsError(cx, e);
            } catch (RhinoException | ExitSignal | Terminated e) {
                throw e;
            } catch (Throwable t) {
                if (v8.exiting) {
                    throw new ExitSignal();
                }
                throw v8.jsError(cx, t);
            } finally {
                params.release();
                if (receiver != null) {
                    receiver.release();
                }
            }
        }
    }

    // thrown through the JS stack by terminateExecution; JS cannot catch it
    public static final class Terminated extends Error {
        public Terminated() {
            super("Script execution terminated");
        }
    }

    // unwinds the JS stack after process.exit(); the outermost Java->JS call returns normally
    static final class ExitSignal extends Error {
        ExitSignal() {
            super("process.exit", null, false, false);
        }
    }

    // a message of the runtime: a level (2 log, 4 info, 8 error, 16 warning), resource, text, stack, line, column
    public static final class b_2 {
        public final int a;
        public final String b;
        public final String c;
        public final String d;
        public final int e;
        public final int f;

        public b_2(int a, String b, String c, String d, int e, int f) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.e = e;
            this.f = f;
        }
    }

    // message listener
    public interface d_2 {
        void b(b_2 message);
    }

    // message listener that also takes uncaught errors
    public interface e_2 extends d_2 {
        void c(Throwable error);
    }

    public interface f_2 {
    }
}
