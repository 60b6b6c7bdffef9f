/*
 * Keeps at most one of its own toasts on screen by cancelling the last shown toast before showing
 * a new one. The last toast is held only through a weak reference, so once it is collected there
 * is nothing left to cancel. Resource-id and text overloads all end in the three-argument show.
 */
package com.fx.baselibrary.util

import android.content.Context
import android.text.TextUtils
import android.widget.Toast

import com.fx.baselibrary.BaseApplication

import java.lang.ref.WeakReference

/**
 * 每次显示前取消上一个toast，使用弱引用对象。
 */
object ToastUtil {
    /**
     * Replaced on each show; get() returns null after collection, which clear and show treat as no
     * previous toast.
     */
    private var toastCache: WeakReference<Toast>? = null // toast只需要显示,并不需要对它有强引用

    private val lastToast: Toast?
        get() = toastCache?.get()

    fun clear() {
        val lastToast = lastToast
        if (lastToast != null) {
            lastToast.cancel()
        }
    }

    /**
     * 显示指定字符串内容
     *
     */
    private fun show(context: Context, resId: Int) {
        this.show(context, context.getString(resId), Toast.LENGTH_SHORT)
    }

    /**
     * 显示指定字符串内容
     *
     */
    private fun show(context: Context, resId: Int, duration: Int) {
        this.show(context, context.getString(resId), duration)
    }

    /**
     * 显示指定字符串内容
     *
     */
    @JvmOverloads
    fun show(context: Context, text: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        val lastToast = lastToast // 每次弹toast都要清除上一个
        if (lastToast != null) {
            lastToast.cancel()
        }
        val toast = Toast.makeText(context, text, duration)
        // Stored before show so the next call or clear can cancel this toast.
        toastCache = WeakReference(toast)
        toast.show()
    }

    /**
     * Uses the application context, so it works without an activity.
     */
    fun show(resId: Int) {
        this.show(BaseApplication.instance, resId)
    }

    /**
     * Null or empty text shows nothing and leaves any current toast in place.
     */
    fun show(text: CharSequence?) {
        if (text != null && !TextUtils.isEmpty(text)) {
            this.show(BaseApplication.instance, text)
        }
    }


}
