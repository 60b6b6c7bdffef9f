package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 探索他人鱼塘实体
 */

data class OtherePool(
    // 用户ID
    @SerializedName("USERID")
    @Expose
    var userId:String? = null,

    @SerializedName("USERNAME")
    @Expose
    var username:String? = null,

    // 距离
    @SerializedName("DISTANCE")
    @Expose
    var distance:String? = null,

    // 头像url
    @SerializedName("PHOTOURL")
    @Expose
    var photoUrl:String? = null,

    // 经度
    @SerializedName("LONGITUDE")
    @Expose
    var longitude:Double? = null,

    // 纬度
    @SerializedName("LATITUDE")
    @Expose
    var latitude:Double? = null
)
