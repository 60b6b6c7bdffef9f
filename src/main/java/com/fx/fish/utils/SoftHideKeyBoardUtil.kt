/*
 * Keeps the focused input of an activity above the soft keyboard: the content is made as high as the part of the window
 * the keyboard leaves (AndroidBug5497Workaround does that), so an input at the bottom moves up with it.
 */
package com.fx.fish.utils

import android.app.Activity

object SoftHideKeyBoardUtil {
    fun assistActivity(activity: Activity) {
        AndroidBug5497Workaround.assistActivity(activity)
    }
}
