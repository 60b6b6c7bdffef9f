/*
 * Holds a message count that Gson reads from the MSGCOUNT JSON field.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * MSGCOUNT is null when the JSON does not include that field.
 */
data class MessageCount(
    @SerializedName("MSGCOUNT")
    @Expose
    var MSGCOUNT: Int? = null
)
