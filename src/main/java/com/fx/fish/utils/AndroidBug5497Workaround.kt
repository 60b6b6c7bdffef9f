/*
 * Keeps an activity's content above the soft keyboard where the window does not resize for it (full-screen or translucent
 * status bar windows): on each layout the visible height of the window is read; when the keyboard takes part of it the
 * content is made that high, and the registered listener is told when the keyboard shows and hides.
 */
package com.fx.fish.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

class AndroidBug5497Workaround private constructor(activity: Activity) {

    interface InputListener {
        fun show()
        fun hide()
    }

    private val content: View = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    private var listener: InputListener? = null
    private var keyboardShown = false
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { resizeContent() }

    init {
        content.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    fun registerListner(listener: InputListener) {
        this.listener = listener
    }

    fun unRegister() {
        listener = null
        content.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    private fun resizeContent() {
        val visible = Rect().also { content.getWindowVisibleDisplayFrame(it) }
        val fullHeight = content.rootView.height
        // a keyboard takes more than a quarter of the screen; smaller gaps are bars
        val shown = fullHeight - visible.bottom > fullHeight / 4
        if (shown == keyboardShown) return
        keyboardShown = shown
        val top = IntArray(2).also { content.getLocationOnScreen(it) }[1]
        content.layoutParams.height = if (shown) visible.bottom - top else ViewGroup.LayoutParams.MATCH_PARENT
        content.requestLayout()
        if (shown) listener?.show() else listener?.hide()
    }

    companion object {
        fun assistActivity(activity: Activity) = AndroidBug5497Workaround(activity)
    }
}
