/*
 * Fold step that updates each ThreadContextElement of the state's context and records it in the
 * ThreadState, in fold order.
 */
package kotlinx.coroutines.context

import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.ThreadContextElement

internal object UpdateThreadStateElement : (ThreadState, Element) -> ThreadState {
  override fun invoke(threadState: ThreadState, element: Element): ThreadState {
    if (element is ThreadContextElement<*>) {
      @Suppress("UNCHECKED_CAST")
      val value = (element as ThreadContextElement<Any?>).updateThreadContext(threadState.context)
      // The returned value goes to the same slot as its element, which then advances the index.
      threadState.values[threadState.index] = value
      @Suppress("UNCHECKED_CAST")
      threadState.elements[threadState.index++] = element as ThreadContextElement<Any?>
    }
    return threadState
  }
}
