/*
 * Fold step that turns 0 into the only ThreadContextElement found, or into a count once there are
 * several.
 */
package kotlinx.coroutines.context

import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.ThreadContextElement

internal object CountThreadElements : (Any?, Element) -> Any? {
  override fun invoke(countOrElement: Any?, element: Element): Any? {
    if (element !is ThreadContextElement<*>)
      return countOrElement
    // An element accumulator counts as one.
    val count = if (countOrElement is Int) countOrElement else 1
    return if (count == 0) element else count + 1
  }
}
