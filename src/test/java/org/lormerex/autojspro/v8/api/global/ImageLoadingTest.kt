/*
 * Loads images into views through the UI built-in object and checks the Glide cache key types. The
 * first test writes a 3 by 2 PNG and loads it by path, cancels the request, loads a missing file,
 * and loads the image as a bitmap from a data URI and as a drawable from a file URI; each result
 * comes back through a callback. The second checks that ObjectKey and EmptySignature give the disk
 * cache digest the same bytes a plain hash of their content would.
 */
package org.lormerex.autojspro.v8.api.global

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Base64
import android.widget.ImageView
import app.engine.v8.ScriptTestHost
import app.engine.v8.V8ScriptEngine
import app.key.EmptySignature
import app.key.ObjectKey
import com.bumptech.glide.load.engine.GlideException
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.Callback

@RunWith(RobolectricTestRunner::class)
class ImageLoadingTest {
    private val host = ScriptTestHost()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun loadsFilesAndDataUrisIntoViews() {
        // Width 3 and height 2 differ, so the checks on 3 and 2 below would catch swapped axes.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        val file = File(app.filesDir, "a.png").apply { writeBytes(png) }
        val execution = host.startRunning()
        val engine = execution.engine as V8ScriptEngine
        val ui = engine.plutoJs!!.lormeRexGlobal.BuiltInObjects(engine.plutoJs!!).ui

        val view = ImageView(app)
        val results = ArrayList<Any?>()
        // A successful load reports null to the callback; a failed one reports the exception, as
        // the missing-file load shows.
        ui.loadImageInto(view, file.path, Callback { results.add(it) })
        host.pumpUntil { results.size == 1 }
        assertNull(results[0])
        assertEquals(3, view.drawable.intrinsicWidth)
        // Cancelling clears the view, so the drawable is null again.
        ui.cancelImageRequest(view)
        assertNull(view.drawable)
        ui.loadImageInto(view, File(app.filesDir, "missing.png").path, Callback { results.add(it) })
        host.pumpUntil { results.size == 2 }
        assertTrue(results[1] is GlideException)

        val uri = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
        // Each callback adds the result or the error, so exactly two more entries arrive in
        // whatever order the loads finish, and filterIsInstance finds them without relying on that
        // order.
        ui.loadImageBitmap(view, uri) { bitmap: Bitmap?, e: Throwable? -> results.add(bitmap ?: e); null }
        ui.loadImageDrawable(ImageView(app), "file://" + file.path) { drawable: Drawable?, e: Throwable? -> results.add(drawable ?: e); null }
        host.pumpUntil { results.size == 4 }
        // The bitmap decoded from the data URI keeps the source height of 2.
        assertEquals(2, (results.filterIsInstance<Bitmap>().single()).height)
        assertNotNull(results.filterIsInstance<Drawable>().single())
        ui.clearMemoryCache()
        engine.forceStop()
        host.pumpUntilEnded()
    }

    @Test
    fun cacheKeysDigestTheirObject() {
        // Feeds a key into a fresh SHA-256 digest so its bytes can be compared with direct
        // hashing.
        fun digest(key: com.bumptech.glide.load.Key) = MessageDigest.getInstance("SHA-256").also { key.updateDiskCacheKey(it) }.digest()
        // ObjectKey of "a" must write the bytes of the string, and EmptySignature must write
        // nothing at all, which matches the hash of no input.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("a".toByteArray()), digest(ObjectKey("a")))
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest(EmptySignature.instance))
        // Equality and hashCode follow the wrapped object: two keys of 1 are equal with the hash
        // of 1, but 1 and "1" differ.
        assertEquals(ObjectKey(1), ObjectKey(1))
        assertEquals(ObjectKey(1).hashCode(), 1.hashCode())
        assertNotEquals(ObjectKey(1), ObjectKey("1"))
    }
}
