package com.fx.baselibrary.util.picasso

import okhttp3.Interceptor
import okhttp3.Response

/** Network interceptor for image downloads: a response the server sends without cache rules is kept in the cache for a day. */
class MInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.header("Cache-Control") != null) return response
        return response.newBuilder().removeHeader("Pragma").header("Cache-Control", "max-age=86400").build()
    }
}
