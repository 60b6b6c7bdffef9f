package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 常见问题详情实体
 */

data class QuestionDetail(
    @SerializedName("ID")
    @Expose
    var id: String? = null,
    @SerializedName("TYPE")
    @Expose
    var type: String? = null,
    @SerializedName("TITLE")
    @Expose
    var title: String? = null,
    @SerializedName("CONTENT")
    @Expose
    var content: String? = null,
    @SerializedName("THUMBNAIL")
    @Expose
    var thumbnail: String? = null,
    @SerializedName("CREATETIME")
    @Expose
    var createTime: String? = null,
    @SerializedName("CREATEUSER")
    @Expose
    var createUser: String? = null,
    @SerializedName("COMMENTCOUNT")
    @Expose
    var commentCount: String? = null,
    @SerializedName("FAVORITESTATUS")
    @Expose
    var favoriteStatus: Int = 0,
    @SerializedName("WEBURL")
    @Expose
    var webUrl: String? = null
)
