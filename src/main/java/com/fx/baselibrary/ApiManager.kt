/*
 * ApiManager builds one OkHttpClient and one Retrofit instance from a ModuleHelper's host and
 * interceptor, and exposes Rx observables for GET, POST, file downloads with percent progress, and
 * WebView cookies scoped to the base URL. Every request through that client passes a logging
 * interceptor and then a dispatcher interceptor. The dispatcher matches the full request URL
 * against the regex keys of the shared interceptors map, and that map is read on each request and
 * replaced on each registration. The companion helpers build their own plain clients, so they skip
 * this dispatch entirely.
 */
package com.fx.baselibrary

import android.annotation.SuppressLint
import android.support.annotation.NonNull
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.fx.baselibrary.ext.DelegatesExt
import com.fx.baselibrary.module.ModuleHelper
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Observable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit

/**
 * @description: rxjava后台活动
 *
 */
@SuppressLint("CheckResult")
class ApiManager(module: ModuleHelper) {
    //DelegatesExt 自定义属性委托(扩展)
    //notNullSingleValue 观察者变量属性，不可覆盖(不为null时)
    internal var baseApi: BaseApi by DelegatesExt.notNullSingleValue()

    var gson: Gson = Gson()


    //正则表达式,Mapof(string(表达式)to正则请求(请求方式可能会变化))
    private var interceptors: Map<String, Interceptor>? = HashMap()

    /**
     * Assigned once in init; later methods dereference it with !!, relying on init having run.
     */
    private var client: OkHttpClient? = null
    private var retrofit: Retrofit? = null

    /**
     * Order matters: client before retrofit, retrofit before baseApi. The dispatcher closure reads
     * interceptors at request time, so the registration at the end, and any later one, still
     * applies.
     */
    init {
        var interceptor = HttpLoggingInterceptor()
        // Level NONE makes this logging interceptor record nothing.
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        client = OkHttpClient.Builder().addInterceptor(interceptor).addInterceptor { chain ->

            val s = chain?.request()?.url()?.url().toString()
            //过滤拦截正则表达式
            var interceptorsMatcher = interceptors!!.filterKeys {
                it.toRegex().matches(s)
            }
            when {
                interceptorsMatcher.size == 1 -> interceptorsMatcher.values.first().intercept(chain)

                else -> chain?.proceed(chain!!.request())
            }


        }.build()
        retrofit = Retrofit.Builder()
                .baseUrl(module.host).client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

                .build()
        // The BaseApi proxy is bound to this Retrofit, so its paths resolve against module.host.
        baseApi = retrofit!!.create(BaseApi::class.java)

        // The map is still empty here, so the module's own pattern becomes its first entry.
        registerInterceptor(module.interceptor)


    }

    /**
     * @description: 注册拦截器
     * @param interceptor <Pair<正则表达式字符串,拦截方式>>
     *
     * @return
     */
    fun registerInterceptor(interceptor: Pair<String, Interceptor>) {
        // Map plus returns a new map; registering an existing pattern key replaces its earlier
        // interceptor.
        interceptors = interceptors!! + interceptor

    }

    /**
     * Moves the subscription to a new thread and unwraps each Response to its body with !!, so a
     * null body ends the stream with an error.
     */
    val compose: (Observable<Response<ResponseBody>>) -> Observable<ResponseBody> = {
        it.subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .map { response -> response.body()!! }

    }

    /**@param params 请求参数 网络请求**/
    val rxPost: (path: String, params: Map<String, String>) -> Observable<ResponseBody> = { path, params -> baseApi.rxPost(path, params).compose { compose(it) } }

    /**
     * @description:
     * @method rxget
     * @param path 请求路径
     * @param params 参数
     */
    val rxGet: (path: String, params: Map<String, String>) -> Observable<ResponseBody> = { path, params -> baseApi.rxGet(path, params).compose { compose(it) } }

    /**

     * @description: 下载请求
     * @method rxDownload
     * @param url 下载地址
     *
     */
    fun rxDownload(@NonNull url: String): Observable<ResponseBody> {

        // Unlike rxGet, no compose is applied, so the call runs on whatever thread subscribes.
        return baseApi.rxGet(url).map { t ->
            t.body()!!
        }
    }

    /**
     * Emits 0, then each new whole percentage as bytes arrive, then completes; the target file may
     * be swapped by listener based on the server-suggested name.
     */
    fun rxDownload(url: String,toFile:File,listener :(fileName:String)->File?):Observable<Int> {
    var downLoadFile=toFile//默认从那获取的文件地址
    return Observable.create { sub->


        var inStream: InputStream? = null
        var out: OutputStream? = null
        try {
            val request = Request.Builder()
                    .url(url)
                    .build()
            val response = client!!.newCall(request).execute()
            if (response.isSuccessful) {
                 val disposition= response.header("Content-Disposition")
                if (disposition!=null){
                // Strips the prefix, turns backslashes into slashes and keeps only the last path
                // segment, so "attachment;filename=dir\a.pdf" yields "a.pdf".
                val fileName=File(disposition.replace("attachment;filename=","").replace('\\','/')).name
                    // Empty, "." and ".." names never reach listener, and toFile is kept.
                    if (fileName.isNotEmpty() && fileName != "." && fileName != "..") {
                        // A null result from listener falls back to the caller's toFile.
                        downLoadFile=listener(fileName)?:toFile
                    }
                }
                inStream = response.body()!!.byteStream()
                val responseBody = response.body()
                // The reported length is the divisor for every percentage below.
                val responseSize = responseBody!!.contentLength()

                out = FileOutputStream(downLoadFile)
                //每次读取1KB
                val bytes = ByteArray(1024)
                var total: Long = 0
                var len: Int = 0
                sub.onNext(0)
                var percentOld:Int=0
                while ((inStream.read(bytes)).also { len = it } != -1) {
                    total += len
                    // Cumulative bytes times 100 over the total, truncated: 512 of 2048 gives 25,
                    // 1000 of 2048 gives 48.
                    val percent = (total * 100 / responseSize).toInt()
                    Log.d(this.javaClass.simpleName, "tlength:" + responseSize + ",total:" + total + ",percent:" + percent)
                    out.write(bytes, 0, len)
                    // Only a changed percentage is emitted, so many 1 KB reads within the same
                    // percent produce a single event.
                    if (percentOld!=percent){
                        sub.onNext(percent)
                    }
                    percentOld=percent
                }
                sub.onComplete()
                out.flush()
                out.close()
                inStream.close()
            } else {
                response.close()
                // The response is closed before signalling, and the error carries only the status
                // code.
                sub.onError(IOException("HTTP " + response.code()))
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // Only IOException is caught here; other exceptions thrown by the body or listener are
            // left to Observable.create.
            sub.onError(e)
        } finally {
            // These closes also cover failures partway through the copy; closing streams that were
            // already closed in the success path is harmless.
            try {
                if (inStream != null) {
                    inStream.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }




    }


    }

    interface DownloadCallBack {
        /**
         * @description: 加载完成回掉接口
         * @method loadCompleted
         * @param json 返回的内容
         *
         */
        fun loadCompleted(json: String)

        /**
         * @description:加载失败回调接口
         * @method loadFail
         *
         */
        fun loadFail(throwable: Throwable)


    }

    /**
     * @description: okhttp 形式的请求
     * @method simpleGet
     * @param url 链接路径
     *
     */
    companion object {
        /**
         * A fresh client per call with no base URL or interceptors, executed synchronously on a
         * new thread; the entire body is read into one string.
         */
        fun simpleGet(url: String): Observable<String> {
            return Observable.create<String> { it ->
                val request = Request.Builder()
                        .url(url)
                        .get()
                        .build()

                val body = OkHttpClient.Builder().build().newCall(request).execute().body()!!
                it.onNext(body.string())
                it.onComplete()
            }.subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
        }

        /**
         * @description: 简单的提交响应字符串
         * @method simplePost
         * @param url
         * @param params 提交的参数
         * @return
         */
        fun simplePost(url: String, params: Map<String, String>?): Observable<String> {

            return Observable.create<String> { it ->
                val from = FormBody.Builder()
                if (params != null) {
                    for (key in params.keys) {
                        // Each map entry becomes one form field, in the map's key order.
                        from.add(key, params[key])
                    }
                }
                val request = Request.Builder()
                        .url(url)
                        .post(from.build())
                        .build()

                val body = OkHttpClient.Builder().build().newCall(request).execute().body()!!
                it.onNext(body.string())
                it.onComplete()
            }.subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
        }
    }

    /**
     * @description: 转换提交参数
     * @method toQueryString
     * @param params
     *
     */
    private fun toQueryString(params: Map<String, String>): String {
        // Keys are URL-encoded but values are appended as given: {"a b" to "x", "c" to "1"} gives
        // "a+b=x&c=1", which is then logged.
        val builder = StringBuilder()

        for (item in params.entries) {
            if (builder.isNotEmpty()) {
                builder.append('&')
            }
            builder.append(URLEncoder.encode(item.key, "UTF-8"))
            builder.append('=')
            builder.append(item.value)
        }
        return builder.toString().apply {
            Log.d(ApiManager::class.java.simpleName, this)
        }
    }

    /**@description:设置cookie，在web加载之前 */
    fun setCookie(cookie: String) {
        // Initialising the sync manager first lets sync() below push the cookie to storage.
        CookieSyncManager.createInstance(BaseApplication.instance)  //Create a singleton CookieSyncManager within a context
        var cookieManager: CookieManager? = CookieManager.getInstance() // the singleton CookieManager instance
        if (cookieManager != null) {
            // The cookie is tied to the Retrofit base URL, which is module.host, so only pages
            // under that host receive it.
            var baseUrl = retrofit!!.baseUrl().url().toString();
            cookieManager?.setCookie(baseUrl, cookie);//cookies is a string containing multiple "key=value" entries separated by ';' Set a cookie
            CookieSyncManager.getInstance().sync() //Tell the current CookieSyncManager instance to sync the cookie
        }
    }

}
