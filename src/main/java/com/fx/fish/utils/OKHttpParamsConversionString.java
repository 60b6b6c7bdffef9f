/*
 * Builds OkHttp request builders from a tag, a URL or path, a method and a parameter map. A
 * relative path gets the host from BaseApi and a slash in front of it. GET parameters are appended
 * to the query string, and POST parameters go into a form-encoded body. Each value is turned into
 * text by getParamsValue, inherited from OKHttpParamsBaseConversion.
 */
package com.fx.fish.utils;

import android.support.v4.util.ArrayMap;

import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * OKHTTP 实现的请求转换类 (采用传统的字符串形式),GET请求参数拼接为key=value&key=value的形式，POST请求参数放入表单
 **/

public class OKHttpParamsConversionString extends OKHttpParamsBaseConversion {

    /**
     * 构建请求的Builder
     * @param tag 请求标记
     * @param url 域名或路径(若路径，会自动加上 BaseApi 的 HOST)
     * @param method 请求方式
     * @param params 请求参数
     */
    public Request.Builder createRequestBuilder(String tag, String url, OKHttpMethod method, ArrayMap<String, Object> params) {
        // The tag is attached to the request so that calls can be found by it later.
        Request.Builder builder = new Request.Builder().tag(tag);
        StringBuffer newUrlBuffer = new StringBuffer();
        // The scheme check ignores case. A path such as "api/x" becomes HOST + "/api/x".
        if(url.toLowerCase().startsWith("http://")
                ||url.toLowerCase().startsWith("https://")) {
            newUrlBuffer.append(url);
        } else {
            newUrlBuffer.append(BaseApi.Companion.getHOST());
            newUrlBuffer.append("/");
            newUrlBuffer.append(url);
        }
        //请求方式相关的逻辑
        if(method.ordinal()==OKHttpMethod.POST.ordinal()){//POST请求
            // Null or empty params give an empty form body, so a POST still sends a body.
            FormBody formBody = createRequestBody(tag, params);
            builder.url(newUrlBuffer.toString()).post(formBody);
        }else {//GET请求
            //拼接参数
            createUrlByUrlAndParams(newUrlBuffer, params);
            builder.url(newUrlBuffer.toString());
        }

        return builder;
    }



    //根据 URL和请求参数 创建新的URL,GET方式的请求会追加参数，格式如下：xxxxxxxxxx?key=value&key=value
    private void createUrlByUrlAndParams(StringBuffer newUrlBuffer,ArrayMap<String, Object> params) {

        //没有参数不执行添加的逻辑
        if(params==null||params.isEmpty())
            return ;

        // 拼接参数的逻辑
        boolean isGotParams = false;
        // A URL that already has a query gets "&" instead of "?". For example, "h/a?x=1" with
        // {b:2} gives "h/a?x=1&b=2", and "h/a" with {b:2,c:3} gives "h/a?b=2&c=3". Keys and values
        // are not URL-encoded.
        if(newUrlBuffer.toString().indexOf("?") > 0) isGotParams = true;
        else newUrlBuffer.append("?");

        //追加参数
        int index = 0;
        for (String key : params.keySet()){
            Object obj = params.get(key);
            if(index > 0 || isGotParams) newUrlBuffer.append("&");
            newUrlBuffer.append(key).append("=").append(getParamsValue(obj));
            index++;
        }

    }

    //创建请求的body
    private FormBody createRequestBody(String tag ,ArrayMap<String, Object> params){
        FormBody.Builder formBuilder = new FormBody.Builder();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        if(params!=null&&!params.isEmpty()) {
            int index = 0;
            for (String key : params.keySet()) {
                if (index > 0)
                    stringBuilder.append(",");

                String value = getParamsValue(params.get(key)).toString();
                stringBuilder.append(key).append(":").append(value);
                // FormBody.Builder.add encodes the key and value itself.
                formBuilder.add(key,value);

                index++;
            }
        }
        stringBuilder.append("}");
        return  formBuilder.build();
    }

}
