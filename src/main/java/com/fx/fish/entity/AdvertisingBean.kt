package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

//广告
data class AdvertisingBean (
    @SerializedName("code")
    @Expose
    var code: String? = null,
    @SerializedName("adname")
    @Expose
    var adname: String? = null,
    @SerializedName("imageurl")
    @Expose
    var imageurl: String? = null,
    @SerializedName("errmsg")
    @Expose
    var errmsg: String? = null,
    @SerializedName("state")
    @Expose
    var state: String? = null,
    @SerializedName("message")
    @Expose
    var message: String? = null,
    @SerializedName("url")
    @Expose
    var url: String? = null
){
}
