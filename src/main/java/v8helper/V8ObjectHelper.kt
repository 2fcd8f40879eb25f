package v8helper

import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * Changes the attributes of a property the script side already holds.
 */
class V8ObjectHelper(private val v8: V8) {
    // Made on first use, since the registry that owns this helper is built with the runtime.
    private val definer by lazy {
        v8.executeObjectScript(
            "(function (o, k, e, c, w) { Object.defineProperty(o, k, { enumerable: e, configurable: c, writable: w }); })"
        ) as V8Function
    }

    fun defineProperty(obj: V8Object, key: String, enumerable: Boolean, configurable: Boolean, writable: Boolean) {
        val args = V8Array(v8)
        try {
            args.push(obj)
            args.push(key)
            args.push(enumerable)
            args.push(configurable)
            args.push(writable)
            definer.call(null, args)
        } finally {
            args.release()
        }
    }
}
