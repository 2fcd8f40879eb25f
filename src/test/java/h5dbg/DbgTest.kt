package h5dbg

import app.engine.v8.ScriptTestHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DbgTest {
    @Test
    fun dbg() {
        val host = ScriptTestHost()
        host.start(
            """
            var g = ${'$'}lormerex;
            console.log('type ' + typeof g + ' ' + String(g));
            var ks = []; for (var k in g) ks.push(k); console.log('keys ' + ks.join(','));
            console.log('v ' + g.version());
            var m = g.getDatastoreManager();
            console.log('m ' + typeof m + ' ' + m);
            var u = g.getUi(); console.log('u ' + typeof u + ' ' + u);
            """.trimIndent()
        )
        host.pumpUntilEnded()
        println("DBG " + host.events + " " + host.error + "\nDBG " + host.logs.joinToString("\nDBG "))
    }
}
