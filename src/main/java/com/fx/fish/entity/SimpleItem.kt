/*
 * Serializable title paired with either a numeric icon id or an icon address, each set by its own
 * constructor.
 */
package com.fx.fish.entity

import java.io.Serializable

class SimpleItem:Serializable {

    // 描述
    var title = ""

    // 图标地址
    var iconUrl = ""

    // 图标id
    var icon = 0


    constructor(title: String, icon: Int) {
        this.title = title
        this.icon = icon
    }

    constructor(title: String, iconUrl: String) {
        this.title = title
        this.iconUrl = iconUrl
    }

    /**
     * Leaves title and iconUrl empty and icon zero.
     */
    constructor()
}
