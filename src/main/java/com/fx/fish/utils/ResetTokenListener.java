/*
 * Receives the restore call's result: user info text, or an error code and message.
 */
package com.fx.fish.utils;

/**
 * 使原token重新生效的接口
 **/
public interface ResetTokenListener {
    void onResponse(String userInfo);
    void OnError(String errorCode,String errorMsg);
}
