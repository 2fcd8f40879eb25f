package kotlinx.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow

/** Produces this flow into a channel in [scope] and emits all of it to [collector]. */
@InternalCoroutinesApi
suspend fun <S : ChannelFlow<Any?>> S.collectInScope(
  collector: FlowCollector<Any?>,
  scope: CoroutineScope,
): Unit {
  val context = this.context
  val capacity = this.capacity
  // An optional channel is produced as a buffered one.
  val capacityVal = if (capacity == -3) -2 else capacity
  val onBufferOverflow = this.onBufferOverflow
  // ATOMIC starts the producer even if the scope is cancelled before it runs, so collectTo always
  // gets to run.
  val produced =
    scope.produce(
      context,
      capacityVal,
      onBufferOverflow,
      CoroutineStart.ATOMIC,
    ) {
      this@collectInScope.collectToFun(this)
    }
  // emitAll receives until the channel closes and cancels it if collection ends early.
  collector.emitAll(produced)
}
