/*
 * Holds Android update details that Gson reads from JSON: a remark, a download URL, a version and
 * a status. All are nullable strings, so any key missing from the JSON leaves its field null.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class VersionUpdateBean(
    @Expose
    @SerializedName("AndroidUpdataRemark")
    var remark: String? = null,
    @Expose
    @SerializedName("AndroidUrl")
    var url: String? = null,
    @Expose
    @SerializedName("AndroidVersion")
    var version: String? = null,
    @Expose
    @SerializedName("status")
    var status: String? = null,

    )
