package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AdInfo(
    @Expose
    @SerializedName("TITLE")
     var tITLE: String? = null,
    @Expose
    @SerializedName("IMGURL")
     var iMGURL: String? = null,
    @Expose
    @SerializedName("LINKURL")
     var lINKURL: String? = null,
    @Expose
    @SerializedName("LINKTYPE")
     var lINKTYPE: String? = null,
    @Expose
    @SerializedName("SOURCEID")
     var sOURCEID: String? = null
)
{
}
