/*
 * A Gson-mapped response envelope whose JSON "content" field fills data; success() is true only
 * when state equals "success", and toString serializes the object back to JSON.
 */
package com.example.shop.network

import android.text.TextUtils

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class BaseResult<Data> {
    @SerializedName("content")
    var data: Data? = null
    var state: String? = null
    var url: String? = null
    var imageurl: String? = null
    var imageData: String? = null
    var message: String? = null


    fun success(): Boolean {
        return TextUtils.equals(state, "success")
    }


    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
