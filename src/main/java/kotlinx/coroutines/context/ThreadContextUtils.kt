@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.context

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.internal.Symbol

/**
 * Updates and restores the [ThreadContextElement]s of a coroutine context.
 */
internal object ThreadContextUtils {

  /**
   * Sentinel returned by updateThreadContext when there is nothing to restore; compared by
   * identity.
   */
  private val noThreadElements: Symbol = Symbol("NO_THREAD_ELEMENTS")

  // Folds a context to 0, its single thread context element, or the number of such elements.
  val countAccumulator = CountThreadElements

  // Folds a context to its first thread context element, or null.
  val findStateUpdater = FindThreadStateElement

  // Updates every thread context element and records it with its old value in a ThreadState.
  val updateStateAccumulator = UpdateThreadStateElement

  // Restores the thread context saved in oldState
  fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === noThreadElements) return // very fast shortcut when no elements were found
    if (oldState is ThreadState) {
      val threadState = oldState
      // slow path with several elements
      val size = threadState.elements.size
      // The last element updated by the fold is restored first, undoing the updates in reverse.
      var i = size - 1
      // restore thread context in reverse order
      if (i >= 0) {
        do {
          // The fold in updateThreadContext fills one entry for every counted element, so no slot
          // is null here.
          val element = threadState.elements[i]!!
          val value = threadState.values[i]
          element.restoreThreadContext(context, value)
        } while (--i >= 0)
      }
    } else {
      // fast path for a single thread element
      @Suppress("UNCHECKED_CAST")
      val element = context.fold(null, findStateUpdater) as ThreadContextElement<Any?>
      element.restoreThreadContext(context, oldState)
    }
  }

  // Updates the thread context elements of the context and returns the state to restore them
  fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
    // A non-null oldState is an earlier count result, which saves a second fold. Two elements fold
    // as 0, then the first element, then 2.
    val state = oldState ?: context.fold(0, countAccumulator)!!
    if (state == 0) return noThreadElements // very fast shortcut when no thread elements

    // An Int other than 0 means two or more elements.
    if (state is Int) {
      // Several elements: each one is updated into a new ThreadState
      val threadState = ThreadState(context, state)

      return context.fold(threadState, updateStateAccumulator)
    }

    @Suppress("UNCHECKED_CAST")
    val element = state as ThreadContextElement<Any?>

    // The returned value is later passed back to restoreThreadContext as oldState.
    return element.updateThreadContext(context)
  }
}
