/*
 * Holds one lamp template record that Gson reads from or writes to JSON, with each annotated
 * property mapped to the upper-case key in its SerializedName.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * type has no Expose annotation, so a Gson instance that handles only exposed fields never reads
 * or writes it, and it stays at its default of 1.
 */
data class LampTemplateData(
    var type: Int = 1,
    @Expose
    @SerializedName("ID")
    var id: String? = null,
    @Expose
    @SerializedName("MODELNAME")
    var modeName: String? = null,
    @Expose
    @SerializedName("CREATETIME")
    var createTime: String? = null,
    @Expose
    @SerializedName("BIGPIC")
    var BIGPIC: String? = null,
    @Expose
    @SerializedName("Remark")
    var remark: String? = null,
)
