package app.v8.bridge

import com.pridavo.lormerex.v8.V8JavaMethods
import java.lang.reflect.Method

    class CallJavaMethodResultCoroutine(
        private val methods: com.pridavo.lormerex.v8.V8JavaMethods,
        private val method: Method,
        private val receiver: Any?,
        private val args: Array<Any?>
    ) {

        fun run(): Any? {
            // This value is unused; the call goes straight through invokeUnwrapped with the args
            // spread as varargs.
            val cachedMethod = V8JavaMethods.getDeclaredMethodsUnchecked
            return methods.invokeUnwrapped(method, receiver, *args)
        }
    }
