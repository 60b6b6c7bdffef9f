package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 问题详情
 */
data class QuestionItem(
    @Expose
    @SerializedName("ID")
    var id: String? = null,
    @Expose
    @SerializedName("QUESTIONID")
    var questionId: String? = null,
    @Expose
    @SerializedName("TITLE")
    var title: String? = null,
    @Expose
    @SerializedName("CONTENT")
    var content: String? = null,
    @Expose
    @SerializedName("THUMBNAIL")
    var thumbnail: String? = null,
    @Expose
    @SerializedName("CREATEUSER")
    var createUser: String? = null,
    @Expose
    @SerializedName("COMMENTCOUNT")
    var commentCount: String? = null,
)
