/*
 * Builds a native color-lookup structure from a captured screen image and searches it for pixel
 * positions. reset passes the image's plane buffer, size and strides to native code and keeps the
 * returned handle in nativePtr, together with the image's dimensions. Each find method turns an
 * optional Rect into left, right, top and bottom bounds and queries through that handle. A mapping
 * must be built before searching, and any search after recycle throws until reset builds a new
 * one.
 */
package com.pridavo.lormerex.core.image

import android.annotation.SuppressLint
import android.media.Image
import android.os.Build
import androidx.annotation.RequiresApi
import java.nio.ByteBuffer
import org.opencv.core.Point
import org.opencv.core.Rect

class ColorMapping {

    /**
     * Handle to the native mapping; 0 means none is held, either not yet built or already freed.
     */
    @Volatile
    private var nativePtr: Long = 0
    /**
     * Used only to tell whether a later reset receives the same capture; it is left in place after
     * recycle.
     */
    private var mediaImage: Image? = null
    private var width: Int = 0
    private var height: Int = 0

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor() {}

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(image: ImageWrapper) : this() {
        reset(image)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun reset(image: ImageWrapper) {
        // Skips the rebuild only while a live mapping exists for this very Image object; after
        // recycle, nativePtr is 0, so the same image is built again.
        if (nativePtr != 0L && mediaImage != null && image.mediaImage == mediaImage) {
            return
        }
        // Frees any previous mapping before its handle is overwritten.
        recycle()
        nativePtr = buildColorMapping(image)
        mediaImage = image.mediaImage
        width = image.width
        height = image.height
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @Synchronized
    fun recycle() {
        if (nativePtr != 0L) {
            nativeDeleteColorMapping(nativePtr)
            // Zeroing the handle makes repeated recycle calls do nothing and makes later searches
            // fail in ensureNotRecycled.
            nativePtr = 0
        }
    }


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun buildColorMapping(image: ImageWrapper): Long {
        if (image.mediaImage == null) {
            throw IllegalArgumentException("Only supports build color mapping of image from captureScreen()")
        }
        val plane = image.plane
        val buffer = plane.buffer
        // Rewinds the buffer so the position it is handed over with does not depend on earlier
        // reads.
        buffer.position(0)
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        return nativeBuildColorMapping(buffer, image.width, image.height, rowStride, pixelStride)
    }

    private fun ensureNotRecycled() {
        if (nativePtr == 0L) {
            throw IllegalStateException("ColorMapping has been recycled")
        }
    }


    @SuppressLint("CheckResult")
    @JvmOverloads
    fun findAllPointsForColor(color: Int, threshold: Int, rect: Rect? = null): Array<Point>? {
        ensureNotRecycled()
        val x = rect?.x ?: 0
        val y = rect?.y ?: 0
        // Without a rect, the search covers the whole image from the stored size; the local width
        // and height shadow the fields.
        val width = rect?.width ?: width
        val height = rect?.height ?: height
        // Bounds are exclusive-style ends: a rect at x 10, y 20, width 30, height 40 gives left
        // 10, right 40, top 20, bottom 60.
        return nativeFindAllPointsForColor(nativePtr, color, threshold.toByte(), x, x + width, y, y + height)
    }

    @SuppressLint("CheckResult")
    @JvmOverloads
    fun findColor(color: Int, threshold: Int, rect: Rect? = null): Point? {
        ensureNotRecycled()
        val x = rect?.x ?: 0
        val y = rect?.y ?: 0
        val width = rect?.width ?: width
        val height = rect?.height ?: height
        return nativeFindColor(nativePtr, color, threshold.toByte(), x, x + width, y, y + height)

    }

    @SuppressLint("CheckResult")
    fun findMultiColors(color: Int, threshold: Int, rect: Rect?, points: IntArray): Point? {
        ensureNotRecycled()
        val x = rect?.x ?: 0
        val y = rect?.y ?: 0
        val width = rect?.width ?: width
        val height = rect?.height ?: height
        return nativeFindMultiColors(nativePtr, color, threshold.toByte(), points, x, x + width, y, y + height)
    }

    companion object {

        init {
            // Runs once when the class is first initialized, before any native method below can be
            // called.
            CvExt.init()
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @JvmStatic
        private external fun nativeBuildColorMapping(dataBuffer: ByteBuffer, width: Int, height: Int, rowStride: Int, pixelStride: Int): Long

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @JvmStatic
        private external fun nativeDeleteColorMapping(ptr: Long)

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @JvmStatic
        private external fun nativeFindAllPointsForColor(ptr: Long, color: Int, threshold: Byte, left: Int, right: Int, top: Int, bottom: Int): Array<Point>?

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @JvmStatic
        private external fun nativeFindColor(ptr: Long, color: Int, threshold: Byte, left: Int, right: Int, top: Int, bottom: Int): Point?

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @JvmStatic
        private external fun nativeFindMultiColors(ptr: Long, color: Int, threshold: Byte, points: IntArray, left: Int, right: Int, top: Int, bottom: Int): Point?

    }
}
