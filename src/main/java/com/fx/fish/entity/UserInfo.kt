/*
 * Wraps the JSON array under the key UserInfo as a nullable list of User records.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserInfo(
    @Expose
    @SerializedName("UserInfo")
    var infoList: List<User>? = null
)
