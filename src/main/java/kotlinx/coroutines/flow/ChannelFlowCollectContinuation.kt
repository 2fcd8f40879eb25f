package kotlinx.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow

/** Produces this flow into a channel in [scope] and emits all of it to [collector]. */
@InternalCoroutinesApi
suspend fun <S : ChannelFlow<Any?>> S.collectInScope(
  collector: FlowCollector<Any?>,
  scope: CoroutineScope,
): Unit {
  // produceImpl produces an optional channel as a buffered one, and starts the producer ATOMIC,
  // so collectTo always gets to run even if the scope is cancelled before it runs.
  val produced = this.produceImpl(scope)
  // emitAll receives until the channel closes and cancels it if collection ends early.
  collector.emitAll(produced)
}
