/*
 * One help topic from a JSON list: title, publish time, publisher and detail page URL, all
 * nullable and defaulting to null.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Generated equals and hashCode compare all five fields, so two items match only when id, title,
 * time, publisher and URL are all equal.
 */
data class HelpListItem (
    @Expose
    @SerializedName("ID") var id: String? = null,
    @Expose
    @SerializedName("TITLE") var title: String? = null,//帮助主题标题
    @Expose
    @SerializedName("CREATETIME") var createTime: String? = null,//发布时间
    @Expose
    @SerializedName("CREATEUSER") var createUser: String? = null,//发布人
    @Expose
    @SerializedName("HELPDETAILURL") var helpDetailUrl: String? = null,//详情网页地址

)
