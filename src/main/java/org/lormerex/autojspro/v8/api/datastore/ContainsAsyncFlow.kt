/*
 * A flow of booleans telling whether a key is present, produced by collecting the wrapped
 * preferences flow through a ContainsAsyncCollector, one result per upstream snapshot.
 */
package org.lormerex.autojspro.v8.api.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContainsAsyncFlow(private val flow: Flow<Preferences>,
                        private val datastore: Datastore,
                        private val key: String) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ContainsAsyncCollector(collector, datastore, key))
    }
}
