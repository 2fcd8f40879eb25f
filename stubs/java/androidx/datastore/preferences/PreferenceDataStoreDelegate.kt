// Stand-in for AndroidX DataStore's Android `preferencesDataStore` delegate, built over datastore-preferences-core-jvm.
package androidx.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A property delegate giving one store kept in `files/datastore/<name>.preferences_pb`. */
fun preferencesDataStore(name: String): ReadOnlyProperty<Context, DataStore<Preferences>> =
    object : ReadOnlyProperty<Context, DataStore<Preferences>> {
        private var store: DataStore<Preferences>? = null

        @Synchronized
        override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> =
            store ?: PreferenceDataStoreFactory.create {
                File(thisRef.applicationContext.filesDir, "datastore/$name.preferences_pb")
            }.also { store = it }
    }
