/*
 * Exercises the coroutine library's internal update and restore pair for thread-context elements,
 * which is why the test sits in the library's package and suppresses the visibility checks. Each
 * update returns a state that is handed back to restore with the same context, and the thread
 * locals must then hold their earlier values again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.context

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Test

class ThreadContextUtilsTest {
    private val a = ThreadLocal<String?>()
    private val b = ThreadLocal<String?>()

    @Test
    fun updatesAndRestoresOneAndTwoElements() {
        a.set("a0")
        b.set("b0")
        val one = a.asContextElement("a1")
        // With one element, a moves from a0 to a1 and back to a0 once its state is restored.
        val oneState = ThreadContextUtils.updateThreadContext(one, null)
        assertEquals("a1", a.get())
        ThreadContextUtils.restoreThreadContext(one, oneState)
        assertEquals("a0", a.get())

        // Two elements combined with + update and restore together through one state value.
        val two = a.asContextElement("a2") + b.asContextElement("b2")
        val twoState = ThreadContextUtils.updateThreadContext(two, null)
        assertEquals(listOf("a2", "b2"), listOf(a.get(), b.get()))
        ThreadContextUtils.restoreThreadContext(two, twoState)
        assertEquals(listOf("a0", "b0"), listOf(a.get(), b.get()))

        // An empty context has nothing to set, so the round trip must leave a0 and b0 in place.
        val none = ThreadContextUtils.updateThreadContext(EmptyCoroutineContext, null)
        ThreadContextUtils.restoreThreadContext(EmptyCoroutineContext, none)
        assertEquals(listOf("a0", "b0"), listOf(a.get(), b.get()))
    }
}
