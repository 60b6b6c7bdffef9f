/*
 * Holds one device's settings and readings as a Gson-mapped record: each property is tied to a
 * JSON key by @SerializedName, and @Expose keeps it included when Gson is set to skip unannotated
 * fields. Temperatures travel as strings, switches, power and RGBW channels as integers, and a
 * nested ChildList becomes the timeSetList of TimeSetConfig entries.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. A key missing
 * from the JSON leaves its property null, or 0 for Int fields, so the two Int switches then read
 * as off. Java serialization of a non-null timeSetList also needs TimeSetConfig to be
 * Serializable.
 */
data class DeviceConfig(

    @Expose
    @SerializedName("timeConfigModelName")
    var timeConfigModelName: String? = null,
    @Expose
    @SerializedName("currentTimeTemp")
    var currentTimeTemp: String? = null,
    @Expose
    @SerializedName("EID")
    var EID: String? = null,
    @Expose
    @SerializedName("lightViewName")
    var lightViewName: String? = null,


    @Expose
    @SerializedName("ID")
    var id: String? = null,
    @Expose
    @SerializedName("USERID")
    var userId: String? = null,
    @Expose
    @SerializedName("EQUIPMENTID")
    var equipmentId: String? = null,
    @Expose
    @SerializedName("CREATETIME")
    var createTime: String? = null,

    // 是否开启保温
    @Expose
    @SerializedName("ISOPENWARM")
    var isOpenWarm: Int = 0,

    // 是否开启定时
    @Expose
    @SerializedName("ISOPENTIMESET")
    var isOpenTimeSet: Int = 0,
    @Expose
    @SerializedName("CURRENTTEMP")
    var currentTemp: String? = null,
    @Expose
    @SerializedName("INDOORTEMP")
    var indoorTemp: String? = null,
    @Expose
    @SerializedName("OUTDOORTEMP")
    var outdoorTemp: String? = null,
    @Expose
    @SerializedName("OUTPUTMINTEMP")
    var warnMinTemp: String? = null,
    @Expose
    @SerializedName("OUTPUTMAXTEMP")
    var warnMaxTemp: String? = null,
    @Expose
    @SerializedName("OUTPUTPOWER")
    var outputPower: Int = 0,
    @Expose
    @SerializedName("FEEDINTERVALTIME")
    var feedIntervalTime: Int = 0,

    @Expose
    @SerializedName("MSGCOUNT")
    var msgCount: Int = 0,
    @Expose
    @SerializedName("TEMPSET")
    var tempSet: String? = null,
    @Expose
    @SerializedName("ChildList")
    var timeSetList: ArrayList<TimeSetConfig>? = null,

    // RGBW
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
    var w: Int = 0,


    ) : Serializable
