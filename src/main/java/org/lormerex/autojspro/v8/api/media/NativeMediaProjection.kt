/*
 * Wraps a MediaProjection so a script can capture the screen as frames handed to native code.
 * fromIntent builds the projection from a permission result. initVirtualDisplay creates an
 * ImageReader and a display that renders into its surface. acquireLatestImage turns the newest
 * frame into a native id, kept as a string, until releaseImage or the next acquire frees it.
 * ImageReader and EventBus callbacks go to the two volatile listeners. stop tears everything down
 * once, in a fixed order.
 */
package org.lormerex.autojspro.v8.api.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper

import androidx.annotation.Keep

import java.nio.ByteBuffer
import java.util.HashMap

import appcontext.AppContext

import com.pridavo.lormerex.core.image.CvExt

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@Keep
class NativeMediaProjection(private val mediaProjection: MediaProjection) : VirtualDisplay.Callback(),
    ImageReader.OnImageAvailableListener {
    companion object {

        /**
         * Runs once, when the class is first initialized.
         */
        init {
            CvExt.init()
        }

        @JvmStatic
        fun fromIntent(data: Intent): NativeMediaProjection {
            val mediaProjectionManager =
                AppContext.get()
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // A clone of the caller's intent is passed, and the result code is always RESULT_OK,
            // not the one the activity got.
            val clone = data.clone() as Intent
            val mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, clone)
            return NativeMediaProjection(mediaProjection)
        }


        @JvmStatic
        private external fun nativeToImageData(
            width: Int,
            height: Int,
            pixelStride: Int,
            rowStride: Int,
            buffer: ByteBuffer
        ): Long

        @JvmStatic
        private external fun nativeReleaseImageData(imageId: Long)
    }

    /**
     * Frames still open, keyed by the native id that acquireLatestImage returned; releaseImage
     * removes and closes each entry, and stop requires the map to be empty.
     */
    private val images: MutableMap<Long, Image> = HashMap()
    /**
     * Read only in refreshImageReader, so it must be set before the reader is created to take
     * effect; null makes the reader call back on the calling thread's looper.
     */
    var handler: Handler? = null
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null

    @Volatile
    var imageAvailableListener: OnImageAvailableListener? = null

    @Volatile
    var orientationChangedListener: OnOrientationChangedListener? = null
    /**
     * Native id of the newest frame, 0 meaning none; each acquire releases the previous one, so
     * this field holds at most one frame.
     */
    private var latestImage: Long = 0

    var isStopped: Boolean = false
        private set

    init {
        EventBus.getDefault().register(this)
        // From Android 14 a projection creates no virtual display until a callback is registered.
        mediaProjection.registerCallback(object : MediaProjection.Callback() {}, Handler(Looper.getMainLooper()))
    }

    private external fun nativeCreateImageReader(width: Int, height: Int, format: Int, maxImages: Int): Long

    fun acquireLatestImage(): String {
        // An empty string means no reader, no frame ready, or a failed native conversion.
        val imageReader = imageReader ?: return ""

        val image: Image? = imageReader.acquireLatestImage()
        if (image == null) {
            return ""
        }
        val width = image.width
        val height = image.height
        // Only the first plane and its strides reach native code; a 1080-wide frame with
        // pixelStride 4 and rowStride 4352 has 32 padding bytes per row.
        val plane = image.planes[0]
        val imageData = nativeToImageData(
            width, height,
            plane.pixelStride, plane.rowStride, plane.buffer
        )
        // The frame is closed here because it is never stored in images.
        if (imageData == 0L) {
            image.close()
            return ""
        }
        // The old frame is freed before the new one is recorded, so a caller still holding the old
        // id finds it already released.
        if (latestImage != 0L) {
            releaseImage(latestImage)
        }
        latestImage = imageData
        images[latestImage] = image
        // The id crosses to the script as a decimal string; releaseImage(String) parses it back.
        return latestImage.toString()
    }

    /**
     * Frees the native data and closes the matching Image; clearing latestImage keeps
     * acquireLatestImage and stop from releasing the same id twice.
     */
    fun releaseImage(imageId: Long) {
        nativeReleaseImageData(imageId)
        val image = images.remove(imageId)
        image?.close()
        if (latestImage == imageId) {
            latestImage = 0
        }
    }

    private fun ensureState() {
        checkNotNull(virtualDisplay) { "cannot use media projection after stopped" }
    }

    fun initVirtualDisplay(
        width: Int,
        height: Int,
        dpi: Int,
        densityDPI: Int,
        pixelFormat: Int,
        maxImages: Int
    ): Boolean {
        // Throws IllegalStateException if a display already exists.
        check(virtualDisplay == null)
        refreshImageReader(width, height, pixelFormat, maxImages)
        imageReader ?: return false

        // The display draws straight into the reader's surface, so each frame it renders becomes
        // an Image the reader can hand out.
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "org.lormerex.screen_capture",
            width,
            height,
            dpi,
            densityDPI,
            imageReader!!.surface,
            null,
            null
        )
        return true
    }

    /**
     * Gets Configuration events from the default EventBus between init and stop, and passes on
     * only the orientation.
     */
    @Subscribe
    fun onConfigurationChanged(newConfig: Configuration) {
        // Read once into a local because stop may clear the volatile field from another thread.
        val listener = orientationChangedListener
        listener?.onOrientationChanged(newConfig.orientation)
    }

    override fun onImageAvailable(reader: ImageReader?) {
        val listener = imageAvailableListener
        listener?.onImageAvailable()
    }

    /**
     * Swaps in a new reader, closing the old one first; the new reader reports frames to this
     * object on handler.
     */
    fun refreshImageReader(width: Int, height: Int, pixelFormat: Int, maxImages: Int) {
        if (imageReader != null) {
            imageReader!!.close()
        }
        imageReader = ImageReader.newInstance(width, height, pixelFormat, maxImages)
        imageReader!!.setOnImageAvailableListener(this, handler)
    }

    /**
     * Needs initVirtualDisplay first; the existing display is pointed at the new reader's surface
     * and then resized, so no new display is created.
     */
    fun refreshVirtualDisplay(width: Int, height: Int, dpi: Int, pixelFormat: Int, maxImages: Int) : Boolean {
        checkNotNull(virtualDisplay) { "virtual display is not initialized" }
        refreshImageReader(width, height, pixelFormat, maxImages)
        imageReader ?: return false

        virtualDisplay!!.surface = imageReader!!.surface
        virtualDisplay!!.resize(width, height, dpi)
        return true
    }

    /**
     * An empty string is what acquireLatestImage returns for no frame, so it is ignored; any other
     * non-numeric string throws NumberFormatException.
     */
    fun releaseImage(imageStr: String) {
        if (imageStr.isEmpty()) return
        releaseImage(imageStr.toLong())
    }

    /**
     * A second call returns at once. Listeners are cleared and EventBus is left first; the latest
     * frame is freed before its reader closes; check(images.isEmpty()) throws
     * IllegalStateException if any entry remains.
     */
    fun stop() {
        if (isStopped) {
            return
        }
        imageAvailableListener = null
        orientationChangedListener = null
        EventBus.getDefault().unregister(this)
        if (latestImage != 0L) {
            releaseImage(latestImage)
        }
        if (imageReader != null) {
            imageReader!!.close()
        }
        imageReader = null
        if (virtualDisplay != null) {
            virtualDisplay!!.release()
        }
        virtualDisplay = null
        mediaProjection.stop()
        check(images.isEmpty())
        isStopped = true
    }
}
