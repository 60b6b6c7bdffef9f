/*
 * Holds one user record parsed from JSON by Gson, mapping upper-case JSON keys onto camel-case
 * properties. Every property is a nullable String that defaults to null, so any key missing from
 * the JSON leaves its field null.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class User(
    @Expose(deserialize = false)
    @SerializedName("TOKENID")
    var tokenID: String? = null,

    @Expose
    @SerializedName("USERNAME")
    var userName: String? = null,

    @Expose
    @SerializedName("EMAIL")
    var email: String? = null,

    @Expose
    @SerializedName("PHOTOURL")
    var photoUrl: String? = null,

    @Expose
    @SerializedName("MOBILE")
    var mobile: String? = null,

    @Expose
    @SerializedName("NICKNAME")
    var nickName: String? = null,

    @Expose
    @SerializedName("CREATETIME")
    var createTime: String? = null,

    @Expose
    @SerializedName("USERID")
    var userId: String? = null,

    @Expose
    @SerializedName("REALNAME")
    var realName: String? = null,

    @Expose
    @SerializedName("LOGINTYPE")
    var loginType: String? = null,

    @Expose
    @SerializedName("RESTORETOKEN")
    var restoreToken: String? = null
)
