/*
 * Runs a reflective Java method call on the main dispatcher and passes its result to the callback,
 * whose return value becomes the result of run.
 */
package app.v8.bridge

import java.lang.reflect.Method
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    class CallJavaMethodCoroutine(
        private val callback: (Any?) -> Any?,
        private val methods: com.pridavo.lormerex.v8.V8JavaMethods,
        private val method: Method,
        private val receiver: Any?,
        private val args: Array<Any?>
    ) {

        suspend fun run(): Any? = try {
            // The call goes through CallJavaMethodResultCoroutine, so it runs on the main thread
            // while the caller suspends.
            withContext(Dispatchers.Main) {
                CallJavaMethodResultCoroutine(
                    methods,
                    method,
                    receiver,
                    args
                ).run()
            }
        } catch (e: Throwable) {
            // When the method throws, callback still runs, so the arguments are released.
            callback(null)
            // The original exception still reaches the caller after the callback has run with
            // null.
            throw e
        }.let { result ->
            callback(result)
        }
    }
