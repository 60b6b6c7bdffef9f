/*
 * Gson-mapped Serializable record of a named configuration with start, end and creation time
 * strings, a tempNum string and four integer values R, G, B and W.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Keys missing from the JSON keep these defaults: null for the strings and zero for R, G, B and W.
 */
data class TimeSetConfig(
    @Expose
    @SerializedName("ID")
    var id: String? = null,
    @Expose
    @SerializedName("STARTTIME")
    var startTime: String? = null,
    @Expose
    @SerializedName("ENDTIME")
    var endTime: String? = null,
    @Expose
    @SerializedName("TEMPNUM")
    var tempNum: String? = null,
    @Expose
    @SerializedName("CREATETIME")
    var createTime: String? = null,
    @Expose
    @SerializedName("CONFIGNAME")
    var configName: String? = null,
    @Expose
    @SerializedName("R")
    var r: Int = 0,
    @Expose
    @SerializedName("G")
    var g: Int = 0,
    @Expose
    @SerializedName("B")
    var b: Int = 0,
    @Expose
    @SerializedName("W")
    var w:Int = 0
):Serializable
