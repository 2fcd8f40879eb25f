/*
 * Invokes a stored reflected method on its receiver with the stored arguments through
 * invokeUnwrapped, synchronously on the calling thread.
 */
package app.v8.bridge

import com.pridavo.lormerex.v8.V8JavaMethods
import java.lang.reflect.Method

    class CallJavaMethodResultCoroutine(
        private val methods: V8JavaMethods,
        private val method: Method,
        private val receiver: Any?,
        private val args: Array<Any?>
    ) {

        fun run(): Any? {
            return methods.invokeUnwrapped(method, receiver, *args)
        }
    }
