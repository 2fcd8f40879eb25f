/*
 * Holds one recognized text region with its confidence, bounds and rotation. Results sort by the
 * top edge of their bounds first, then by the left edge.
 */
package org.lormerex.autojspro.ocr.v2

import android.graphics.Rect
import androidx.annotation.Keep

@Keep
data class OcrResult(
    val confidence: Float,
    val words: String,
    val bounds: Rect,
    val rotation: Int,
    val rotationConfidence: Float,
) : Comparable<OcrResult> {
    override fun compareTo(other: OcrResult): Int {
        val t1 = bounds.top
        val t2 = other.bounds.top
        if (t1 != t2) {
            return t1 - t2
        }

        return bounds.left - other.bounds.left
    }

    companion object
}
