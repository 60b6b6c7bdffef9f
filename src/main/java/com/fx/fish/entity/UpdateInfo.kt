package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 更新信息
 */

data class UpdateInfo(
    @Expose @SerializedName("AndroidUrl")
    var androidUrl: String? = null,
    @Expose @SerializedName("AndroidVersion")
    var androidVersion: String? = null,
    @Expose @SerializedName("AndroidUpdataRemark")
    var androidUpdataRemark: String? = null,
    @Expose @SerializedName("status")
    var status: String? = null,
)
