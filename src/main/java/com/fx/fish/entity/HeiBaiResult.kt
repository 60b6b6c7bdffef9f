/*
 * Carries one image-processing result from JSON: the source and generated image URLs, black and
 * white tallies and percentages, a rank and a share URL, each as a nullable String.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Counts, rates and rank arrive as strings, so any arithmetic or sorting must parse them and
 * handle null; Serializable lets the whole result be written with Java serialization.
 */
data class HeiBaiResult (
    @Expose
    @SerializedName("ID") var id: String? = null, // 主键
    @Expose
    @SerializedName("USERID") var userId: String? = null, //用户id
    @Expose
    @SerializedName("ORIGINALIMAGEURL") var originalImageUrl: String? = null, //原始图片地址
    @Expose
    @SerializedName("NEWIMAGEURL") var newImageUrl: String? = null, //新生成图片地址
    @Expose
    @SerializedName("BLACKCOUNT") var blackCount: String? = null, //黑色数量
    @Expose
    @SerializedName("WHITECOUNT") var whiteCount: String? = null, //白色数量
    @Expose
    @SerializedName("BLACKRATE") var blackRate: String? = null, //黑色百分比率
    @Expose
    @SerializedName("WHITERATE") var whiteRate: String? = null, //白色百分比率
    @Expose
    @SerializedName("CREATETIME") var createTime: String? = null, //创建时间
    @Expose
    @SerializedName("RANKNUM") var rankNum: String? = null, //名次
    @Expose
    @SerializedName("NICKNAME") var nickname: String? = null, //昵称
    @Expose
    @SerializedName("SHAREURL") var shareUrl: String? = null //分享地址
) : Serializable
