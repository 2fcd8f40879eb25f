package lantato

import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * A script object standing behind a Java interface proxy that decides itself how, and on which
 * thread, a call reaches the object; call gets null once the object is gone.
 */
interface V8ProxyValue {
    fun invoke(call: (V8Object?) -> Any?): Any?
}
