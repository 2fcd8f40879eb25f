package app.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds Preferences [DataStore] instances keyed by string.
 */
internal object DataStoreRegistry {

  /**
   * A concurrent map, so lookups and inserts from several threads need no extra locking.
   */
  val storesByName = ConcurrentHashMap<String, DataStore<Preferences>>()

  /** One store per name: two active stores on one file would fail. */
  fun getDataStore(context: Context, name: String): DataStore<Preferences> =
    storesByName.getOrPut(name) { PreferencesDataStore(name).get(context) }

  /**
   * Owns the Preferences [DataStore] delegate for the file named [name].
   */
  class PreferencesDataStore(name: String) {
    // One delegate per instance, bound to the file named name; the store is built on first access
    // through a Context.
    private val Context.store: DataStore<Preferences> by preferencesDataStore(name = name)

    fun get(context: Context) = context.store
  }
}
