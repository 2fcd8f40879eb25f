// Stand-in for the engine's native library: the static Java targets of PlutoJS's JNI functions (see stubs/native/v8.c).
package org.lormerex.autojspro.v8.j2v8;

import org.mozilla.javascript.Function;

public final class NodeNatives {
    private NodeNatives() {
    }

    private static NodeEnv node(long ptr) {
        NodeEnv env = V8.fromPtr(ptr).node;
        if (env == null) {
            throw new IllegalStateException("runtime " + ptr + " has no node environment");
        }
        return env;
    }

    // no native state to set up: connectivity, assets and preloaded modules are not used
    public static void _initNode(Object connectivity, Object assetManager, String[] preloadModules) {
    }

    // evaluates the boot script; its completion value must be a function
    public static V8Function _init(long ptr, String script) {
        V8 rt = V8.fromPtr(ptr);
        return rt.run(cx -> {
            Object result = cx.evaluateString(rt.scope, script, "v8autojs.js", 1, null);
            if (!(result instanceof Function)) {
                throw new i_2("v8autojs.js", 1, 0, "TypeError: init script did not return a function",
                        "", "", null, null);
            }
            return (V8Function) rt.toJava(result);
        }, true);
    }

    public static V8Object _initRuntime(long ptr, String script) {
        return V8.fromPtr(ptr).executeObjectScript(script);
    }

    public static boolean _spinEventLoop(long ptr) {
        return node(ptr).spin();
    }

    public static boolean _runEventLoopNoWait(long ptr) {
        return node(ptr).runOnce();
    }

    public static boolean _drainTasks(long ptr) {
        return node(ptr).drainTasks();
    }

    public static boolean _emitProcessBeforeExit(long ptr) {
        return node(ptr).emitBeforeExit();
    }

    public static void _emitProcessExit(long ptr) {
        node(ptr).emitExit();
    }

    // there is no fd: call is the wakeup posted to the runtime's Looper; returns [fd, delay ms]
    public static int[] _addALooperFd(long ptr, int fd, Runnable call) {
        return new int[]{fd, node(ptr).delay(call)};
    }

    public static void _removeALooperFd(long ptr, int fd) {
        V8.fromPtr(ptr).setWakeup(null);
    }
}
