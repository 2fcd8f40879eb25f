/*
 * Gives scripts one static entry that calls CvExt.init().
 */
package com.pridavo.lormerex.runtime.api

import com.pridavo.lormerex.core.image.CvExt

object Images {
    @JvmStatic
    fun initOpenCvIfNeeded() = CvExt.init()
}
