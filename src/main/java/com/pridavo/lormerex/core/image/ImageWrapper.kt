package com.pridavo.lormerex.core.image

import android.media.Image

/** An image of [width] x [height]; [mediaImage] is set when it came from a screen capture. */
class ImageWrapper(val mediaImage: Image?, val width: Int, val height: Int) {

    val plane: Image.Plane
        get() = mediaImage!!.planes[0]
}
