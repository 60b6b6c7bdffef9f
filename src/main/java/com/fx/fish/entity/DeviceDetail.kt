/*
 * Holds one device's details as read by Gson from a JSON object, mapping each key named in
 * @SerializedName onto a nullable string property, so numeric and time values such as power, run
 * time or consumption stay as text and must be parsed by whoever uses them.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Keys must match the JSON exactly, case included, so MacAddress, ver and wifiver are read under
 * those mixed-case names rather than upper case; any key absent from the input leaves its property
 * null, because every parameter defaults to null.
 */
data class DeviceDetail(
    @SerializedName("USERID") @Expose var userId: String? = null,
    @SerializedName("EQUIPMENTID") @Expose var equipmentId: String? = null,
    @SerializedName("NAME") @Expose var name: String? = null,
    @SerializedName("CODE") @Expose var code: String? = null,
    @SerializedName("ISSMARTCOVER") @Expose var isSmartCover: String? = null,
    @SerializedName("POWER") @Expose var power: String? = null,
    @SerializedName("SIZE") @Expose var size: String? = null,
    @SerializedName("PORTSIZE") @Expose var portSize: String? = null,
    @SerializedName("RUNSTARTTIME") @Expose var runStartTime: String? = null,
    @SerializedName("RUNSUMTIME") @Expose var runSumTime: String? = null,
    @SerializedName("SUMCONSUME") @Expose var sumConsume: String? = null,
    @SerializedName("AVGPOWER") @Expose var avgPower: String? = null,
    @SerializedName("YESTERDAYWORKTIME") @Expose var yesterdayWorkTime: String? = null,

    @SerializedName("WIFINAME") @Expose var wifiName: String? = null,
    @SerializedName("MacAddress") @Expose var macAddress: String? = null,
    @SerializedName("ver") @Expose var ver: String? = null,
    @SerializedName("wifiver") @Expose var wifiver: String? = null,
    )
