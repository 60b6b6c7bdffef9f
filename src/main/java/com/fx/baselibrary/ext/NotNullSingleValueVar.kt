/*
 * Write-once delegate: reading before the first assignment throws IllegalStateException naming the
 * property, and so does a second assignment, so the value is set at most once.
 */
package com.fx.baselibrary.ext

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class NotNullSingleValueVar<T : Any> : ReadWriteProperty<Any?, T> {
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        value ?: throw IllegalStateException("${property.name} not initialized")

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = if (this.value == null) value else throw IllegalStateException("${property.name} already initialized")
    }
}
