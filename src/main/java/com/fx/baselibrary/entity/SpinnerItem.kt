/*
 * Spinner entry of text and an icon resource id; the empty constructor gives null and 0.
 */
package com.fx.baselibrary.entity

class SpinnerItem {
    constructor(): this(null,0)

    constructor(text: String?,icon:Int ) {
        this.text = text
        this.icon = icon
    }

    var text: String? = null
    var icon: Int = 0
}
