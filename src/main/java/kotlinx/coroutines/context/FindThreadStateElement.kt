/*
 * Fold step that keeps the first ThreadContextElement met and ignores the rest; from a null start,
 * it stays null if none exist.
 */
package kotlinx.coroutines.context

import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.ThreadContextElement

internal object FindThreadStateElement : (ThreadContextElement<*>?, Element) -> ThreadContextElement<*>? {
  override fun invoke(found: ThreadContextElement<*>?, element: Element): ThreadContextElement<*>? {
    return found ?: (element as? ThreadContextElement<*>)
  }
}
