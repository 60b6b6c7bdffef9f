/*
 * Contract for list item views: bind receives a data item, and initLayout receives that item
 * together with its position.
 */
package com.fx.baselibrary

interface BaseListItem<T> {
    fun bind(data: T)

    fun initLayout(position: Int, data: T)
}
