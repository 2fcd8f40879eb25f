package convert

import lantato.V8Runtime
import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * Script-side helpers the bridge calls. Its toString names a value's kind without calling the
 * value's own toString, which for a Java class would come back into the bridge.
 */
class ValueConverter(val v8: V8Runtime) {
    val callback: V8Object by lazy {
        v8.executeObjectScript("({ toString: function (o) { return Object.prototype.toString.call(o); } })")
    }
}
