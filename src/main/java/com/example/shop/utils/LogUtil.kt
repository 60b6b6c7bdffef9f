package com.example.shop.utils

import android.util.Log

/**
 * Fuctions
 *   封装一些log方法
 */
object LogUtil {
    // Logs the message in chunks of 2048 characters
    fun d(tag: String, message: String) {
        for (i in 0..message.length / 2048) {
            var max = (i + 1) * 2048
            if (max > message.length) max = message.length
            Log.d(tag, message.substring(i * 2048, max))
        }
    }

    fun save(tag: String?, error: Throwable) {
    }
}
