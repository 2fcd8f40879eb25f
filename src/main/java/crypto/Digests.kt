package crypto

import java.security.MessageDigest

/** Lowercase hex MD5 of the UTF-8 bytes of [text]. */
fun md5(text: String): String = text.toBytes().joinToString("") { "%02x".format(it) }

/** 16 bytes derived from this string (its raw MD5), as an AES block-sized IV. */
fun String.toBytes(): ByteArray = MessageDigest.getInstance("MD5").digest(toByteArray())
