/*
 * Counts the activities that have started but not yet stopped, using the lifecycle callbacks it
 * registers on the Application. When the count goes from 0 to 1, every listener gets
 * onBecameForeground. When it goes from 1 to 0, every listener gets onBecameBackground. init must
 * be called before get. Calling init again unregisters the old instance and returns a new one with
 * no listeners and a count of zero.
 */
package com.fx.baselibrary.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells its listeners when the app comes to the foreground (its first started activity) and goes to
 * the background (its last started activity stops).
 */
class Foreground private constructor() : Application.ActivityLifecycleCallbacks {

    interface Listener {
        fun onBecameForeground()
        fun onBecameBackground()
    }

    private val listeners = mutableListOf<Listener>()
    /**
     * When one activity opens another, the new one starts before the old one stops. The count then
     * goes 1, 2, 1, and no background event fires.
     */
    private var started = 0

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        // Loops over a copy of the list, so a listener can add listeners during the callback
        // without breaking the loop.
        if (started++ == 0) listeners.toList().forEach { it.onBecameForeground() }
    }

    override fun onActivityStopped(activity: Activity) {
        // The `> 0` check stops a stop that had no matching start from pushing the count below
        // zero.
        if (started > 0 && --started == 0) listeners.toList().forEach { it.onBecameBackground() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var instance: Foreground? = null

        fun init(application: Application): Foreground {
            instance?.let { application.unregisterActivityLifecycleCallbacks(it) }
            return Foreground().also {
                instance = it
                application.registerActivityLifecycleCallbacks(it)
            }
        }

        fun get(): Foreground = instance ?: throw IllegalStateException("Foreground is not initialised")
    }
}
