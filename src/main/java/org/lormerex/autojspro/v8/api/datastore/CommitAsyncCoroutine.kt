/*
 * Applies a batch of queued operations to preferences in one edit, in array order. Set stores the
 * encrypted value under the converted key, remove deletes the key and clear wipes everything. A
 * clear therefore erases earlier sets in the batch, while later sets survive.
 */
package org.lormerex.autojspro.v8.api.datastore

import androidx.datastore.preferences.core.MutablePreferences

class CommitAsyncCoroutine(private val operations: Array<Datastore.Operation>,
                           private val datastore: Datastore) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
        for (operation in operations) {
            when (operation.opType) {
                Datastore.OP_SET -> {
                    val key = datastore.toPreferencesKey(operation.key!!)
                    mutablePreferences[key] = datastore.encrypt(operation.value!!)
                }

                Datastore.OP_REMOVE -> {
                    val key = datastore.toPreferencesKey(operation.key!!)
                    mutablePreferences.remove(key)
                }

                Datastore.OP_CLEAR -> {
                    mutablePreferences.clear()
                }
            }
        }
    }
}
