/*
 * Turns Picasso's network-policy bits into OkHttp cache control and runs the request
 * synchronously. It hands the body stream to Picasso together with whether the cache served the
 * response. Any status of 300 or more closes the body and ends as a ResponseException carrying the
 * code. shutdown closes the client's disk cache.
 */
package com.fx.baselibrary.util.picasso

import android.net.Uri
import com.squareup.picasso.Downloader
import com.squareup.picasso.NetworkPolicy
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** Picasso 2.5 [Downloader] that loads images with an OkHttp 3 client (and its cache). */
class OkHttpDownLoader(private val client: OkHttpClient) : Downloader {

    @Throws(IOException::class)
    override fun load(uri: Uri, networkPolicy: Int): Downloader.Response {
        val builder = Request.Builder().url(uri.toString())
        // A policy of 0 adds no header, so OkHttp's usual cache rules apply. An offline-only
        // policy forces the cache. Otherwise a policy that bars reading or writing the disk cache
        // becomes noCache or noStore.
        if (networkPolicy != 0) {
            builder.cacheControl(if (NetworkPolicy.isOfflineOnly(networkPolicy)) CacheControl.FORCE_CACHE else {
                CacheControl.Builder().apply {
                    if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) noCache()
                    if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) noStore()
                }.build()
            })
        }
        val response = client.newCall(builder.build()).execute()
        val code = response.code()
        if (code >= 300) {
            response.body()?.close()
            throw Downloader.ResponseException("$code ${response.message()}", networkPolicy, code)
        }
        val body = response.body()!!
        // cacheResponse is non-null whenever the cache took part in the answer. contentLength is
        // -1 when the server didn't send a length.
        return Downloader.Response(body.byteStream(), response.cacheResponse() != null, body.contentLength())
    }

    override fun shutdown() {
        client.cache()?.let { try { it.close() } catch (ignored: IOException) { } }
    }
}
