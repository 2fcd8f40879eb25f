/*
 * Edit block that deletes one key and puts its former value, decrypted, into the shared reference
 * for the caller to read after the edit. An absent key sets the reference to null.
 */
package org.lormerex.autojspro.v8.api.datastore

import androidx.datastore.preferences.core.MutablePreferences
import java.util.concurrent.atomic.AtomicReference

class RemoveAsyncCoroutine(private val ref: AtomicReference<String?>,
                           private val datastore: Datastore,
                           private val key: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
        var encryptedValue: String? = mutablePreferences.remove(datastore.toPreferencesKey(key))
        encryptedValue = encryptedValue?.let { datastore.decrypt(it) }
        ref.set(encryptedValue)
    }
}
