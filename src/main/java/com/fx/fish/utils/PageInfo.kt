/*
 * Gson model for paging data. The page count, record count and search time are all nullable
 * strings under the given JSON keys.
 */
package com.fx.fish.utils

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PageInfo(
    @Expose
    @SerializedName("pageCount")
    var pageCount: String? = null,
    @Expose
    @SerializedName("recordCount")
    var recordCount: String? = null,
    @Expose
    @SerializedName("SearchTime")
    var searchTime: String? = null
)
