@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.flow

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.internal.ChannelFlow

/** Collects this flow into the producer [scope]. */
@InternalCoroutinesApi
suspend fun <S : ChannelFlow<Any?>> S.collectToFun(scope: ProducerScope<Any?>): Unit =
  this.collectToFun.invoke(scope)
