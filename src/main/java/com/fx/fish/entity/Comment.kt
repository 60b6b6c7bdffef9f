/*
 * Holds one comment record. Gson maps JSON keys such as QuestionID and NickName onto camel-case
 * Kotlin properties, and ROWSTAT becomes rowStat.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Comment(
        @Expose
        @SerializedName("ID")
        var id: String? = null,
        @Expose
        @SerializedName("QuestionID")
        var questionId: String? = null,
        @Expose
        @SerializedName("UserID")
        var userId: String? = null,
        @Expose
        @SerializedName("Content")
         var content: String? = null,
        @Expose
        @SerializedName("CreateTime")
         var createTime: String? = null,
        @Expose
        @SerializedName("LikeCount")
         var likeCount: String? = null,
        @Expose
        @SerializedName("ParentID")
         var parentId: String? = null,
        @Expose
        @SerializedName("TimeRemark")
         var timeRemark: String? = null,
        @Expose
        @SerializedName("ReplyCount")
         var replyCount: String? = null,
        @Expose
        @SerializedName("NickName")
         var nickname: String? = null,
        @Expose
        @SerializedName("PhotoUrl")
         var photoUrl: String? = null,
        @Expose
        @SerializedName("ROWSTAT")
        var rowStat: String? = null)
