/*
 * Holds one message list entry that Gson reads from JSON, mapping each property to the upper-case
 * key in its SerializedName. Every field is nullable and defaults to null, so a key missing from
 * the JSON leaves that property null.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Message(
    @Expose
    @SerializedName("ROWNUM")
    var rowNum: String? = null,
    @Expose
    @SerializedName("ID")
    var id: String? = null,
    @Expose
    @SerializedName("TITLE")
    var title: String? = null,
    @Expose
    @SerializedName("EQUIPMENTNAME")
    var equipmentName: String? = null,
    @Expose
    @SerializedName("SENDTIME")
    var sendTime: String? = null,
    @Expose
    @SerializedName("THUMBNAIL")
    var thumbnail: String? = null,
    @Expose
    @SerializedName("MSGDETAILURL")
    var msgDetailUrl: String? = null,
    @Expose
    @SerializedName("READSTATUS")
    var READSTATUS: Int? = null,
)
