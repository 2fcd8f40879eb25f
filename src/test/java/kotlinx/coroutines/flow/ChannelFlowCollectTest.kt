/*
 * Checks that a buffered flow, used through the library's internal ChannelFlow type, passes every
 * element in order to a collector when collected with collectInScope inside a coroutineScope.
 */
package kotlinx.coroutines.flow

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(InternalCoroutinesApi::class)
class ChannelFlowCollectTest {
    @Test
    fun collectInScopeEmitsEveryElement() = runBlocking {
        @Suppress("UNCHECKED_CAST")
        val source = flowOf(1, 2, 3).buffer(1) as ChannelFlow<Any?>
        val got = mutableListOf<Any?>()
        coroutineScope { source.collectInScope(FlowCollector { got += it }, this) }
        assertEquals(listOf(1, 2, 3), got)
    }
}
