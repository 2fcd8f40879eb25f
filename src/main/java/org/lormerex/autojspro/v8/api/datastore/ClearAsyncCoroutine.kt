/*
 * Edit block that empties every stored preference when applied by a DataStore edit.
 */
package org.lormerex.autojspro.v8.api.datastore

import androidx.datastore.preferences.core.MutablePreferences

class ClearAsyncCoroutine : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
        mutablePreferences.clear()
    }
}
