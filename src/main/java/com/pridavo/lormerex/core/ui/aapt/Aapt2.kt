package com.pridavo.lormerex.core.ui.aapt

import android.content.Context

/**
 * Compiles resources for scripts. No resource compiler runs on this host, so it only holds its
 * context.
 */
class Aapt2 private constructor(val context: Context) {
    companion object {
        @JvmStatic
        fun createAapt2(context: Context, flag: Boolean): Aapt2 = Aapt2(context)
    }
}
