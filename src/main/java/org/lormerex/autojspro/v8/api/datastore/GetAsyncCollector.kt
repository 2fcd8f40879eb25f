/*
 * Turns each preferences snapshot into the decrypted value stored under the given key and emits it
 * downstream. A missing key emits null without calling decrypt.
 */
package org.lormerex.autojspro.v8.api.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GetAsyncCollector<T>(private val collector: FlowCollector<String?>,
                           private val datastore: Datastore,
                           private val key: String) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        var encryptedValue = (value as Preferences)[datastore.toPreferencesKey(key)]
        encryptedValue = encryptedValue?.let { datastore.decrypt(it) }
        collector.emit(encryptedValue)
    }
}
