/*
 * Factory for property delegates: a write-once non-null value, and a Preference built from a name
 * and a default value.
 */
package com.fx.baselibrary.ext

import kotlin.properties.ReadWriteProperty

object DelegatesExt {
    /**
     *  用这个得先初始化  ACTION_BAR_TITLE =  "测试"
     *  getValue 会抛出 IllegalStateException
     *  val ACTION_BAR_TITLE by DelegatesExt.notNullSingleValue<String>()
     */
    fun <T : Any> notNullSingleValue(): ReadWriteProperty<Any?, T>  = NotNullSingleValueVar()

    fun <T : Any> preference(
        name: String,
        default: T
    ): Preference< T> = Preference(name, default)
}
