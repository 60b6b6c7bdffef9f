/*
 * A singleton that builds one OkHttp client and one Retrofit BaseApi on first access, then exposes
 * lambdas that turn a parameter map into a query string. Each lambda passes that string through
 * AESUtils.Encrypt, sends it under the key "data" with the app's version code under "version", and
 * unwraps the response body on a new thread. rxPostWithToken adds the stored token before
 * encoding. rxDownload skips Retrofit and uses the same client to stream a URL into a file,
 * emitting whole-number percentages. App.context must already be set when the object is first
 * touched, because the init block reads package info from it.
 */
package com.example.shop.network

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import com.fx.baselibrary.ext.Preference
import com.fx.fish.App
import com.fx.fish.utils.AESUtils
import com.fx.fish.utils.BaseApi
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.URLEncoder

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response
import retrofit2.Retrofit

object AppApiManager {


    var gson = Gson()


    /**
     * Reads and writes go through Preference under the key "token", with an empty default; each
     * rxPostWithToken call reads the value current at that moment.
     */
    var tokenID: String by Preference("token", "")

    var client: OkHttpClient? = null

    private var baseApi: BaseApi
    private var versionCode: String

    init {

        val logging = HttpLoggingInterceptor()

        // At level NONE the interceptor stays attached but records nothing, so changing the level
        // changes only log output.
        logging.level = HttpLoggingInterceptor.Level.NONE
        client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .build()


        baseApi = Retrofit.Builder()
                .baseUrl(BaseApi.HOST)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(BaseApi::class.java)


        // If App.context is still null here, the !! throws and the whole object fails to
        // initialize.
        val context = App.context!!
        val pm = context.packageManager
        val packageInfo = pm.getPackageInfo(context.packageName, 0)
        // The package version code, as text, is sent as the "version" map on every rxPost,
        // rxPostWithToken and rxGet call.
        versionCode = packageInfo.versionCode.toString()

    }

    /**
     * This shared transformer subscribes each request on a new thread and maps each Response to
     * its body; a null body throws inside map and reaches subscribers as an error.
     */
    private val compose = { up: Observable<Response<ResponseBody>> ->
        up
                .subscribeOn(Schedulers.newThread())
                .map {
                    it.body()!!
                }
    }

    private fun writeToFile(data: String, context: Context) {
        try {
            val outputStreamWriter = OutputStreamWriter(context.openFileOutput("config.txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }

    }


    /**
     * For example, mapOf("a" to "1", "b" to "2") becomes "a=1&b=2" before it is encrypted and sent
     * as data.
     */
    @SuppressLint("CheckResult")
    val rxPost = { params: Map<String, String> ->
        baseApi.rxPost(mapOf("data" to AESUtils.Encrypt(params.toQueryString())),
                mapOf("version" to versionCode))
                .compose(compose)
    }

    /**
     * The map is copied, so the caller's map is left unchanged; "tokenID" and "tokenid" both get
     * the stored token, which replaces any caller entries under those keys.
     */
    val rxPostWithToken = { params: Map<String, String> ->
        val withToken = params.toMutableMap()
        withToken["tokenID"] = tokenID
        withToken["tokenid"] = tokenID

        baseApi.rxPost(mapOf("data" to AESUtils.Encrypt(withToken.toQueryString())),
                mapOf("version" to versionCode)).compose(compose)
    }

    val rxGet = { params: Map<String, String> ->
        baseApi.rxGet(mapOf("data" to AESUtils.Encrypt(params.toQueryString())),
                mapOf("version" to versionCode))
                .compose(compose)
    }


    /**
     * The Observable is cold, so the request runs only on subscription; execute() blocks the
     * subscribing thread.
     */
    @SuppressLint("CheckResult")
    fun rxDownload(url: String, toFile: File, listener: (String) -> File?): Observable<Int> {
        var downLoadFile = toFile
        return Observable.create { sub: ObservableEmitter<Int> ->
            var input: InputStream? = null
            var output: OutputStream? = null
            val response: okhttp3.Response
            try {
                response = client!!.newCall(Request.Builder().apply {
                    url(url)
                }.build()).execute()
                if (response.isSuccessful) {

                    // The server may suggest a file name; the listener maps it to a target file
                    response.header("Content-Disposition")?.let { header ->
                        val name = fileNameOf(header)
                        // Empty, "." and ".." names are rejected; if the listener returns null,
                        // the download keeps toFile.
                        if (name.isNotEmpty() && name != "." && name != "..") {
                            downLoadFile = listener(name) ?: toFile
                        }
                    }

                    input = response.body()!!.byteStream()
                    val tlength = response.body()!!.contentLength()
                    output = FileOutputStream(downLoadFile)
                    val data = ByteArray(1024)
                    var total: Long = 0
                    var count: Int
                    var lastProgress = 0
                    var percent = 0
                    // 0 is emitted first, and after that a value only when the whole percent
                    // changes; with tlength 2048 and two 1024-byte reads, the emissions are 0, 50
                    // and 100.
                    sub.onNext(0)
                    count = input.read(data)

                    while (count != -1) {
                        total += count.toLong()
                        // total is a Long, so total*100 is computed before narrowing to Int.
                        percent = (total * 100 / tlength).toInt()
                        Log.d(AppApiManager::class.java.simpleName, "tlength:" + tlength + ",total:" + total + ",percent:" + percent)
                        output.write(data, 0, count)
                        if (lastProgress != percent)
                            sub.onNext(percent)
                        lastProgress = percent
                        count = input.read(data)
                    }
                    sub.onComplete()

                    output.flush()
                    output.close()
                    input.close()
                } else {
                    // The response is closed before the error is signalled, which releases its
                    // connection.
                    response.close()
                    sub.onError(IOException("HTTP " + response.code()))
                }
            } catch (e: IOException) {
                e.printStackTrace()
                sub.onError(e)
            } finally {
                try {
                    input?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    output?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

    }


    /**
     * Only the last path segment is kept: "attachment;filename=dir/a.apk" gives "a.apk", and
     * "x\\b.bin" gives "b.bin".
     */
    private fun fileNameOf(header: String): String =
            header.replace("attachment;filename=", "")
                    .substringAfterLast('/')
                    .substringAfterLast('\\')

    /**
     * Keys are URL-encoded as UTF-8 and values are appended as given; pairs are joined with '&' in
     * map iteration order, and an empty map gives "".
     */
    fun Map<String, String>.toQueryString(): String {
        val queryString = StringBuilder()
        this.forEach {
            if (queryString.isNotEmpty()) queryString.append('&')
            queryString.append(URLEncoder.encode(it.key, "UTF-8"))
            queryString.append('=')
            queryString.append(it.value)
        }

        return queryString.toString()
    }

}
