package kotlinx.coroutines.context

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/** The thread context elements of [context] and the values they replaced, in update order. */
internal class ThreadState(@JvmField val context: CoroutineContext, n: Int) {
  @JvmField val values = arrayOfNulls<Any>(n)
  @JvmField val elements = arrayOfNulls<ThreadContextElement<Any?>>(n)
  @JvmField var index = 0
}
