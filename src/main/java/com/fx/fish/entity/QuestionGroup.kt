package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 常见问题分组列表
 */

// one to many 这个是一对多的类(解析的时候一对多)
data class QuestionGroup(
    @SerializedName("TYPE")
    @Expose
    var type: String? = null,
    @SerializedName("TYPENAME")
    @Expose
    var typename: String? = null,
    @SerializedName("ChildList")
    @Expose
    var questions: List<QuestionItem>? = null
)
