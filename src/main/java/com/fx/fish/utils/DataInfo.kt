/*
 * Gson shape of a paged answer: the items of type T under dataInfo, paging details under pageInfo.
 */
package com.fx.fish.utils

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DataInfo<T>(
    @Expose
    @SerializedName("dataInfo")
    var dataInfo: MutableList<T> = mutableListOf(),
    @Expose
    @SerializedName("pageInfo")
    var pageInfo: List<PageInfo>? = null
)
