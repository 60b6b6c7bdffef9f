package com.fx.fish.utils;

/**
 * OKHTTP 的请求方式
 **/
public enum OKHttpMethod {
    GET,//get 方式
    POST,//post 方式
}
