/*
 * Declares Retrofit endpoints that return RxJava Observables of raw responses, so callers read the
 * status and parse the body themselves. Two calls hit the same request-controller path, one with
 * form fields and one with a query string, each with caller-supplied headers. Another fetches an
 * arbitrary URL, and the last posts form fields to restore a login.
 */
package com.fx.fish.utils

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface BaseApi {

    @FormUrlEncoded
    @POST("/API/app/RequestController.ashx")
    fun rxPost(@FieldMap params: Map<String, String>, @HeaderMap headParams: Map<String, String>): Observable<Response<ResponseBody>>

    @GET("/API/app/RequestController.ashx")
    fun rxGet(@QueryMap params: Map<String, String>, @HeaderMap headParams: Map<String, String>): Observable<Response<ResponseBody>>

    @GET
    fun rxGet(@Url url: String): Observable<Response<ResponseBody>>

    @FormUrlEncoded
    @POST("/api/user/restorelogin")
    fun rxResetToken(@FieldMap params: Map<String, String>): Observable<Response<ResponseBody>>

    companion object {
        // the system property "api.host" points the app at another server (a stand-in on this machine)
        val HOST: String = System.getProperty("api.host", "http://api.service.example")
    }
}
