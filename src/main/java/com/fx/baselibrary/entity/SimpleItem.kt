/*
 * Mutable holder for one entry's title, type, action, icon and unread count.
 */
package com.fx.baselibrary.entity

class SimpleItem{
    var title:String? = null
    var type:String? = null
    var action:String? =null
    var iconUrl: String? = null
    var iconSize:Int = 0
    var unRead:Int=0
    var iconRes:Int = 0
}
