/*
 * Sends one asynchronous POST that trades the stored restore token for a fresh login and reports
 * the result to a ResetTokenListener. resetToken reads the restore token from the app's login
 * manager and puts the app version code in a header. It builds the request with
 * OKHttpParamsConversionString and enqueues it on the shared AppApiManager client. The callback
 * reads the JSON body: code "A00006" passes the UserInfo field to onResponse, and anything else
 * goes to OnError. Both listener methods run on OkHttp's callback thread, not on the main thread.
 */
package com.fx.fish.utils;

import android.content.pm.PackageManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.example.shop.network.AppApiManager;
import com.fx.fish.App;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 使原token重新生效的请求
 **/
public class ResetTokenHttp {
    private OKHttpParamsConversionString mConversion = null;

    public ResetTokenHttp() {

        // Every request from this instance reuses this one converter.
        mConversion = new OKHttpParamsConversionString();
    }

    public void resetToken(final ResetTokenListener resetTokenListener) {
        //准备参数
        ArrayMap<String,Object> map=new ArrayMap<>();
        String restoreToken = App.Companion.getLoginManager().getUserInfo().getRestoreToken();
        map.put("restoretoken", restoreToken);
        ArrayMap<String,Object> headconfig=new ArrayMap<>();
        int versionCode = 0;
        try {
            // If the package lookup fails, the version header is left out and the request is still
            // sent.
            versionCode = App.Companion.getContext().getPackageManager().getPackageInfo(App.Companion.getContext().getPackageName(), 0).versionCode;
            headconfig.put("version",versionCode+"");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //添加请求头
        Headers.Builder headersBuilder = mConversion.createHeadBuilder("resetToken",headconfig);

        //创建请求实例
        Request.Builder builder = mConversion.createRequestBuilder("resetToken", BaseApi.Companion.getHOST()+"/api/user/restorelogin",OKHttpMethod.POST,map);
        // headers() replaces every header set on the builder so far with this set.
        builder.headers(headersBuilder.build());

        //发起请求
        AppApiManager.INSTANCE.getClient()
                .newCall(builder.build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A null errorCode marks a network failure, as opposed to an error code
                        // from the server.
                        resetTokenListener.OnError(null,e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        byte[] bytes = response.body().bytes();
                        if(bytes==null||bytes.length<=0)
                        {
                            resetTokenListener.OnError(null,"返回的结果byte[]是空");
                            return;
                        }

                        // Decodes with the platform default charset.
                        String result = new String(bytes);//得到字符串数据
                        Log.e("yygOKHttp","--【恢复token 请求结果】】-->"+JsonUtils.getFiledData(result, "code"));
                        // getFiledData returns "" for a missing code or an unparsable body, and
                        // both lead to the empty-code branch below.
                        String errorCode = JsonUtils.getFiledData(result, "code");

                        if(TextUtils.isEmpty(errorCode)){
                            resetTokenListener.OnError(null,"返回的错误码是空");
                        }else if("A00006".equals(errorCode)){//成功了
                            // optString hands a nested UserInfo object over as its JSON text.
                            resetTokenListener.onResponse(JsonUtils.getFiledData(result, "UserInfo"));
                        }else {//失败

                            resetTokenListener.OnError(errorCode,JsonUtils.getFiledData(result, "errmsg"));
                        }

                    }
                });

    }




}
