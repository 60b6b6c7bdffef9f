/*
 * Describes a lamp view template parsed from JSON by Gson, with title, picture and link strings
 * plus R, G, B and W colour channel values stored as strings. Equality and hashing look only at
 * those four channels, read as integers, so templates with different IDs or titles but the same
 * colours count as one in sets and maps. Serializable lets whole instances be passed as objects.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class LampViewTemplate(
    var type: Int = 1,
    @Expose
    @SerializedName("ROWNUM")
    var ROWNUM: String? = null,
    @Expose
    @SerializedName("ID")
    var ID: String? = null,
    @Expose
    @SerializedName("TITLE")
    var TITLE: String? = null,
    @Expose
    @SerializedName("R")
    var R: String? = null,
    @Expose
    @SerializedName("G")
    var G: String? = null,
    @Expose
    @SerializedName("B")
    var B: String? = null,
    @Expose
    @SerializedName("W")
    var W: String? = null,
    @Expose
    @SerializedName("DESCRIPTION")
    var DESCRIPTION: String? = null,
    @Expose
    @SerializedName("THUMBNAIL")
    var THUMBNAIL: String? = null,
    @Expose
    @SerializedName("BIGPIC")
    var BIGPIC: String? = null,
    @Expose
    @SerializedName("GOURL")
    var GOURL: String? = null,
    @Expose
    @SerializedName("CREATETIME")
    var CREATETIME: String? = null,
) : Serializable {

    // Templates are equal when their colour channel values match; missing values count as 0.
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other is LampViewTemplate) {
            // Each channel goes through toInt, so "07" equals "7" and null equals "0", while a
            // blank or non-numeric string throws NumberFormatException instead of returning false.
            return ((other.B?.toInt() ?: 0) == (B?.toInt() ?: 0)
                    && (other.G?.toInt() ?: 0) == (G?.toInt() ?: 0)
                    && (other.R?.toInt() ?: 0) == (R?.toInt() ?: 0)
                    && (other.W?.toInt() ?: 0) == (W?.toInt() ?: 0))
        }
        return false
    }

    // Built from the same colour channel values as equals, so equal templates hash alike.
    override fun hashCode(): Int {
        // Example: R="255", G=null, B="0", W="10" gives ((255*31+0)*31+0)*31+10 = 7596715.
        var result = R?.toInt() ?: 0
        result = 31 * result + (G?.toInt() ?: 0)
        result = 31 * result + (B?.toInt() ?: 0)
        result = 31 * result + (W?.toInt() ?: 0)
        return result
    }

    /**
     * Lists every property, including those that equals and hashCode ignore.
     */
    override fun toString(): String {
        return "LampViewTemplate(type=$type, ROWNUM=$ROWNUM, ID=$ID, TITLE=$TITLE, R=$R, G=$G, B=$B, W=$W, DESCRIPTION=$DESCRIPTION, THUMBNAIL=$THUMBNAIL, BIGPIC=$BIGPIC, GOURL=$GOURL, CREATETIME=$CREATETIME)"
    }
}
