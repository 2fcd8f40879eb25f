package org.lormerex.autojspro.v8.api.datastore

import androidx.datastore.preferences.core.MutablePreferences

class CommitAsyncCoroutine(private val operations: Array<Datastore.Operation>,
                           private val datastore: Datastore) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
        for (operation in operations) {
            when (operation.opType) {
                // put
                0 -> {
                    val key = datastore.toPreferencesKey(operation.key!!)
                    mutablePreferences[key] = datastore.encrypt(operation.value!!)
                }

                // remove
                1 -> {
                    val key = datastore.toPreferencesKey(operation.key!!)
                    mutablePreferences.remove(key)
                }

                // clear
                2 -> {
                    mutablePreferences.clear()
                }
            }
        }
    }
}
