/*
 * Converts an encrypted HTTP response body into a typed BaseResult for an RxJava chain: apply
 * reads the body as text, decrypts it with AESUtils and parses it with the shared Gson instance,
 * using the parameterized type that each constructor builds.
 */
package com.example.shop.network

import android.util.Log

import com.fx.fish.utils.AESUtils
import com.fx.fish.utils.DataInfo
import com.google.gson.reflect.TypeToken

import io.reactivex.functions.Function

import java.lang.reflect.Type

import okhttp3.ResponseBody

class mFunction<Data> : Function<ResponseBody, BaseResult<Data>> {
    private var type: TypeToken<BaseResult<Data>>? = null

    /**
     * Without a type argument, data is parsed as Any.
     */
    constructor() : this(Any::class.java as Type) {}

    constructor(clazz: Class<Data>) {
        type = TypeToken.getParameterized(BaseResult::class.java, clazz) as TypeToken<BaseResult<Data>>
    }

    constructor(typeArgument: Type) {
        type = TypeToken.getParameterized(BaseResult::class.java, typeArgument) as TypeToken<BaseResult<Data>>
    }

    @Throws(Exception::class)
    override fun apply(responseBody: ResponseBody): BaseResult<Data> {
        var response: String
        try {
            response = responseBody.string()
            response = AESUtils.Decrypt(response)
        } finally {
            // Closing in finally releases the body even when reading or decrypting throws.
            responseBody.close()
        }



        Log.e("yyg","gson解析开始："+response)

        val result = AppApiManager.gson.fromJson<BaseResult<Data>>(response, type!!.type)

        Log.e("yyg","gson解析结果：$result")

        return result
    }

    companion object {
        fun <T> simpleDataInfo(clazz: Class<T>): mFunction<DataInfo<T>> {
            val type = TypeToken.getParameterized(DataInfo::class.java, clazz)
            // For example, simpleDataInfo(String::class.java) yields a parser for
            // BaseResult<DataInfo<String>>.
            return mFunction(type.type)
        }
    }
}
