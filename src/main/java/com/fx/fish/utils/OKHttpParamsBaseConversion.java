package com.fx.fish.utils;

import android.support.v4.util.ArrayMap;

import okhttp3.Headers;
import okhttp3.Request;

/** Turns request parameters into an OkHttp request: headers here, the request itself in the subclass. */
public abstract class OKHttpParamsBaseConversion {

    public abstract Request.Builder createRequestBuilder(String tag, String url, OKHttpMethod method, ArrayMap<String, Object> params);

    /** The headers of the request tagged {@code tag}: one a parameter (a null parameter map gives none). */
    public Headers.Builder createHeadBuilder(String tag, ArrayMap<String, Object> headers) {
        Headers.Builder builder = new Headers.Builder();
        if (headers != null) {
            for (String key : headers.keySet()) builder.add(key, getParamsValue(headers.get(key)).toString());
        }
        return builder;
    }

    /** A parameter as it is sent: null as "", anything else as its text. */
    public Object getParamsValue(Object value) {
        return value == null ? "" : value.toString();
    }
}
