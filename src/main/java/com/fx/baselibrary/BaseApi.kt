/*
 * Declares Retrofit endpoints that reach any server path with GET or form-encoded POST, each
 * returning the full Retrofit Response around the raw ResponseBody as an RxJava Observable.
 */
package com.fx.baselibrary

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface BaseApi {

    /**
     * Because the path is marked encoded, slashes in it stay as path separators, and each entry in
     * params becomes a query parameter.
     */
    @GET("{path}")
    fun rxGet(@Path(value = "path", encoded = true) path: String, @QueryMap params: Map<String, String>): Observable<Response<ResponseBody>>

    /**
     * The argument supplies the whole request URL in place of a relative path.
     */
    @GET
    fun rxGet(@Url url: String): Observable<Response<ResponseBody>>

    /**
     * Observable <ResponseBody> 服务器返回的数据没有进行即时解析
     * Observable <Response <ResponseBody>> 获取完整的响应信息 如响应头等信息
     */
    @FormUrlEncoded
    @POST("{path}")
    fun rxPost(@Path(value = "path", encoded = true) path: String, @FieldMap params: Map<String, String>): Observable<Response<ResponseBody>>

}
