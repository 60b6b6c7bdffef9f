/*
 * Holds one advertisement record that Gson fills from JSON with upper-case keys such as TITLE,
 * IMGURL and LINKURL.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable String that defaults to null, so any key missing from the JSON leaves
 * that property null.
 */
data class AdInfo(
    @Expose
    @SerializedName("TITLE")
     var TITLE: String? = null,
    @Expose
    @SerializedName("IMGURL")
     var IMGURL: String? = null,
    @Expose
    @SerializedName("LINKURL")
     var LINKURL: String? = null,
    @Expose
    @SerializedName("LINKTYPE")
     var LINKTYPE: String? = null,
    @Expose
    @SerializedName("SOURCEID")
     var SOURCEID: String? = null
)
{
}
