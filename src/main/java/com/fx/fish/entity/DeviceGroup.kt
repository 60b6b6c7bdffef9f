/*
 * Models a device group as read by Gson, carrying its equipment type details and a nested list of
 * DeviceInfo entries taken from the ChildList key.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The EQUITPMENTTYPE keys are matched exactly as spelled here; a missing ChildList leaves
 * childList null, not empty.
 */
data class DeviceGroup(
    @SerializedName("ID") @Expose var id: String? = null,
    @SerializedName("NAME") @Expose var name: String? = null,
    @SerializedName("EQUITPMENTTYPEID") @Expose var equipmentTypeId: String? = null,
    @SerializedName("EQUITPMENTTYPENAME") @Expose var equipmentTypeName: String? = null,
    @SerializedName("IMAGEURL") @Expose var imageUrl: String? = null,
    @SerializedName("ChildList") @Expose var childList: List<DeviceInfo>? = null,
)
