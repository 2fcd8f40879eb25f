/*
 * Runs a script against the datastore manager: synchronous get, set, contains, remove and commit;
 * the promise-based versions chained one after another; and a store opened with a 16-byte key. It
 * then reads that keyed store directly through the registry and checks that neither the key name
 * nor the value appears in plain form. The plain store is opened twice by name, and a commit
 * through one handle is seen through the other.
 */
package org.lormerex.autojspro.v8.api.datastore

import androidx.datastore.preferences.core.Preferences
import app.datastore.DataStoreRegistry
import app.engine.v8.ScriptTestHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatastoreTest {
    @Test
    fun scriptStoresValuesSyncAndAsync() {
        val host = ScriptTestHost()
        // Missing keys read as null and removeSync returns the value it removed, as the 2,null
        // line shows; after the commit, a is gone and b reads 2.
        host.start(
            """
            var m = ${'$'}lormerex.getDatastoreManager();
            var ds = m.createDatastore('plain', null);
            ds.setSync('a', '1');
            console.log(ds.getSync('a') + ',' + ds.getSync('none') + ',' + ds.containsSync('a') + ',' + ds.containsSync('none'));
            ds.commitSync([m.newOp(0, 'b', '2'), m.newOp(1, 'a', null)]);
            console.log(ds.containsSync('a') + ',' + m.createDatastore('plain', null).getSync('b'));
            console.log(String(ds.removeSync('b')) + ',' + ds.getSync('b'));
            ds.set('c', '3').then(function () { return ds.get('c'); })
              .then(function (v) { console.log('get ' + v); return ds.contains('c'); })
              .then(function (v) { console.log('contains ' + v); return ds.remove('c'); })
              .then(function (v) { console.log('remove ' + v); return ds.commit([m.newOp(0, 'd', '4'), m.newOp(0, 'e', '5')]); })
              .then(function () { return ds.get('e'); })
              .then(function (v) { console.log('commit ' + v); return ds.clear(); })
              .then(function () { console.log('clear ' + ds.getSync('d')); ds.clearSync(); });
            var key = [];
            for (var i = 0; i < 16; i++) key.push(i);
            var secret = m.createDatastore('secret', key);
            secret.setSync('user', 'hidden-value');
            console.log('secret ' + secret.getSync('user') + ',' + m.createDatastore('secret', key).getSync('user'));
            """.trimIndent()
        )
        host.pumpUntilEnded()
        assertEquals(host.error.toString(), listOf("start", "success"), host.events)
        // The secret line comes before every async line because the promise chain only advances
        // after the script body has finished.
        assertEquals(
            listOf("1,null,true,false", "false,2", "2,null", "secret hidden-value,hidden-value", "get 3",
                "contains true", "remove 3", "commit 5", "clear null"), host.logs
        )
        // Opens the keyed store by the same name the script used, outside the script.
        val stored: Preferences = runBlocking {
            DataStoreRegistry.getDataStore(RuntimeEnvironment.getApplication(), "secret").data.first()
        }
        // single also demands that the keyed store holds exactly one entry, the one setSync wrote.
        val entry = stored.asMap().entries.single()
        assertFalse(entry.key.name.contains("user") || entry.value.toString().contains("hidden"))
    }
}
