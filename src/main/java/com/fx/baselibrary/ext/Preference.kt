/*
 * A Kotlin property delegate that stores one value in a SharedPreferences file. Each read and
 * write goes to the file named fileName under the key name. The stored type is chosen at runtime
 * from the value itself: the default on reads, and the assigned value on writes. For example,
 * Preference("count", 0) reads with getInt("count", 0) and writes with putInt.
 */
package com.fx.baselibrary.ext

import android.content.Context
import android.content.SharedPreferences

import com.fx.baselibrary.BaseApplication

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 给[SharedPreferences]加的代理，需要保存什么就new什么[Preference]（委托类）
 */
@Suppress("UNCHECKED_CAST")
class Preference<T>(val name: String, val default: T, val fileName: String = "default", val context: Context = BaseApplication.instance) : ReadWriteProperty<Any?, T> {

    /**
     * The file is opened on the first read or write and reused afterwards.
     */
    val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    /**
     * thisRef and property are ignored, so the key is always name. Two delegates with the same
     * name and fileName share one stored value.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return findPreference(name, default)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putPreference(name, value)
    }

    /**
     * The branch is picked by the default's runtime type, so a Long default of 5L uses getLong. A
     * null default matches no is-check and throws.
     */
    private fun <U> findPreference(name: String, default: U): U = with(prefs) {
        val res: Any = when (default) {
            is Long -> getLong(name, default)
            is String -> getString(name, default)
            is Int -> getInt(name, default)
            is Boolean -> getBoolean(name, default)
            is Float -> getFloat(name, default)
            is Set<*> -> getStringSet(name, default as Set<String>)
            else -> throw IllegalArgumentException("This type can be saved into Preferences")
        }
        // This is an unchecked cast back to the caller's type.
        res as U
    }

    /**
     * A null or unsupported value throws before apply(), so nothing is written. apply() stores the
     * change asynchronously.
     */
    private fun <U> putPreference(name: String, value: U) = with(prefs.edit()) {
        when (value) {
            is Long -> putLong(name, value)
            is String -> putString(name, value)
            is Int -> putInt(name, value)
            is Boolean -> putBoolean(name, value)
            is Float -> putFloat(name, value)
            is Set<*> -> putStringSet(name, value as Set<String>)
            else -> throw IllegalArgumentException("This type can be saved into Preferences")
        }.apply()
    }
}
