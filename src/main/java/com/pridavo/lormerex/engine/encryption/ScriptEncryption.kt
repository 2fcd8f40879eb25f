package com.pridavo.lormerex.engine.encryption

import java.util.Arrays

class ScriptEncryption {
    companion object {
        /** Decrypts data[start, end) with [Scription]'s key. */
        fun decrypt(data: ByteArray, start: Int, end: Int): ByteArray =
            Scription.d(Arrays.copyOfRange(data, start, end))
    }
}
