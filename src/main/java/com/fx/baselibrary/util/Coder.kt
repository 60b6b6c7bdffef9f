package com.fx.baselibrary.util

import java.security.MessageDigest

/** Digest helpers. */
object Coder {
    /** The MD5 of the UTF-8 text as 32 lower-case hex digits. */
    fun encodeMD5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
                    .joinToString("") { String.format("%02x", it) }
}
