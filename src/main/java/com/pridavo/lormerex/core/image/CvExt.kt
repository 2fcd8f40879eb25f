package com.pridavo.lormerex.core.image

import java.nio.ByteBuffer
import kotlin.math.abs
import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Colour search on images. init() loads OpenCV and the library behind ColorMapping and the
 * captured image data, once.
 */
object CvExt {
    private var loaded = false

    @JvmStatic
    @Synchronized
    fun init() {
        if (!loaded) {
            nu.pattern.OpenCV.loadLocally()
            System.loadLibrary("cvext")
            loaded = true
        }
    }

    /**
     * [mat] is the address of a CV_8U Mat in RGB(A) or grey. [similarity] 255 matches the colour
     * exactly; each step below it allows one more of difference per channel. (-1, -1) when absent.
     */
    @JvmStatic
    fun nativeFindColorOfMat(mat: Long, x1: Int, y1: Int, x2: Int, y2: Int, color: Int, similarity: Int): Point =
        nativeFindMultiColorsOfMat(mat, color, IntArray(0), x1, y1, x2, y2, similarity, 0, 1)

    /**
     * [points] holds (dx, dy, color) triples relative to the first colour; [dir] and [step] as
     * in [find].
     */
    @JvmStatic
    fun nativeFindMultiColorsOfMat(
        mat: Long, firstColor: Int, points: IntArray, x1: Int, y1: Int, x2: Int, y2: Int,
        similarity: Int, dir: Int, step: Int
    ): Point {
        // The caller owns the native Mat, so this wrapper must not delete it when collected.
        val m = object : Mat(mat) {
            override fun finalize() {}
        }
        val channels = m.channels()
        val bytes = ByteArray(m.total().toInt() * channels)
        m.get(0, 0, bytes)
        val pixels = toPixels(ByteBuffer.wrap(bytes), m.cols(), m.rows(), m.cols() * channels, channels)
        return find(pixels, m.cols(), firstColor, 255 - similarity, points, x1, y1, x2, y2, dir, step, null)
            ?: Point(-1.0, -1.0)
    }

    /** RGB pixels of RGB(A) bytes (or grey when a pixel is under 3 bytes). */
    @JvmStatic
    fun toPixels(buffer: ByteBuffer, width: Int, height: Int, rowStride: Int, pixelStride: Int): IntArray {
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val i = y * rowStride + x * pixelStride
                val r = buffer.get(i).toInt() and 255
                pixels[y * width + x] = if (pixelStride < 3) r * 0x10101
                else (r shl 16) or ((buffer.get(i + 1).toInt() and 255) shl 8) or (buffer.get(i + 2).toInt() and 255)
            }
        }
        return pixels
    }

    /**
     * Scans [left, right) x [top, bottom) every [step] pixels, rows bottom-up when [dir] has bit 1
     * and columns right to left when it has bit 2, for [firstColor] with every (dx, dy, color) of
     * [points] around it, each channel within [threshold]. Returns the first hit, or adds every
     * hit to [all] and returns null.
     */
    @JvmStatic
    fun find(
        pixels: IntArray, width: Int, firstColor: Int, threshold: Int, points: IntArray,
        left: Int, top: Int, right: Int, bottom: Int, dir: Int, step: Int, all: MutableList<Point>?
    ): Point? {
        val height = pixels.size / width
        val l = maxOf(left, 0)
        val t = maxOf(top, 0)
        val r = minOf(right, width)
        val b = minOf(bottom, height)
        val s = maxOf(step, 1)
        for (i in 0 until (b - t + s - 1) / s) {
            val y = if (dir and 1 != 0) b - 1 - i * s else t + i * s
            for (j in 0 until (r - l + s - 1) / s) {
                val x = if (dir and 2 != 0) r - 1 - j * s else l + j * s
                if (!matches(pixels[y * width + x], firstColor, threshold)) continue
                var k = 0
                while (k + 2 < points.size) {
                    val px = x + points[k]
                    val py = y + points[k + 1]
                    if (px !in 0 until width || py !in 0 until height ||
                        !matches(pixels[py * width + px], points[k + 2], threshold)) break
                    k += 3
                }
                if (k + 2 < points.size) continue
                val p = Point(x.toDouble(), y.toDouble())
                if (all == null) return p
                all.add(p)
            }
        }
        return null
    }

    private fun matches(c: Int, color: Int, threshold: Int): Boolean =
        abs((c shr 16 and 255) - (color shr 16 and 255)) <= threshold &&
            abs((c shr 8 and 255) - (color shr 8 and 255)) <= threshold &&
            abs((c and 255) - (color and 255)) <= threshold
}
