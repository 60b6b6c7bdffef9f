/*
 * Maps one device record from JSON onto nullable String properties keyed by upper-case names;
 * since all default to null, absent keys stay null.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Keys match exactly as spelled, including "EQUITPMENTTYPEID".
 */
data class DeviceInfo (
    @Expose
    @SerializedName("ID") var id: String? = null,
    @Expose
    @SerializedName("EQUITPMENTTYPEID") var equipmentTypeId: String? = null,
    @Expose
    @SerializedName("NAME") var name: String? = null,
    @Expose
    @SerializedName("CODE") var code: String? = null,
    @Expose
    @SerializedName("IMAGEURL") var imageUrl: String? = null,
    @Expose
    @SerializedName("EQUIPMENTID") var equipmentId: String? = null,
    @Expose
    @SerializedName("USEREQUIPMENTID") var userEquipmentId: String? = null
    ):Serializable
