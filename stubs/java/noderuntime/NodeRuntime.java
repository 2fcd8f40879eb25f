// Stand-in for the Node.js embedding runtime: a runtime that starts node (process, require, timers) and runs the main module.
package noderuntime;

import kotlin.jvm.functions.Function2;
import org.lormerex.autojspro.v8.RuntimeConfig;
import org.lormerex.autojspro.v8.j2v8.NodeEnv;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public class NodeRuntime extends lantato.V8Runtime {
    private final String path;
    private final String[] args;

    public NodeRuntime(RuntimeConfig config, String path, String[] args) {
        super();
        this.path = path;
        this.args = args;
    }

    // builds the node environment, calls callback(process, require), then runs the main module
    public void startNodeJS(Function2<? super V8Object, ? super V8Function, ?> callback) {
        NodeEnv.start(this, path, args, callback);
    }
}
