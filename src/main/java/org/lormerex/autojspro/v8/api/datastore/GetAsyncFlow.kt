/*
 * A flow of a key's decrypted value, or null when the key is absent, produced by collecting the
 * wrapped preferences flow through a GetAsyncCollector.
 */
package org.lormerex.autojspro.v8.api.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GetAsyncFlow(private val flow: Flow<Preferences>,
                   private val datastore: Datastore,
                   private val key: String) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(GetAsyncCollector(collector, datastore, key))
    }
}
