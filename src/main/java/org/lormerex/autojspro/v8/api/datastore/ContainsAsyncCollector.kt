/*
 * Casts each upstream value to Preferences and checks whether it holds the given key after
 * converting it through the datastore. That boolean is forwarded downstream.
 */
package org.lormerex.autojspro.v8.api.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ContainsAsyncCollector<T>(private val collector: FlowCollector<Boolean>,
                                private val datastore: Datastore,
                                private val key: String) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val containsKey = (value as Preferences).contains(datastore.toPreferencesKey(key))
        collector.emit(containsKey)
    }
}
