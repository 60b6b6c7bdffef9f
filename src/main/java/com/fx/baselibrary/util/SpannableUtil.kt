package com.fx.baselibrary.util

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/** Builds single-span texts to append to a SpannableStringBuilder. */
object SpannableUtil {
    private fun span(text: String, what: Any) =
            SpannableString(text).apply { setSpan(what, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    /** Bold text; a size > 0 also sets its size in px. */
    fun getBoldSpan(text: String, size: Int): SpannableString =
            span(text, StyleSpan(Typeface.BOLD)).apply { if (size > 0) setSpan(AbsoluteSizeSpan(size), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    /** Text of the given size in px. */
    fun getAbsoluteSizeSpan(text: String, size: Int): SpannableString = span(text, AbsoluteSizeSpan(size))

    fun getColorSpan(text: String, color: Int): SpannableString = span(text, ForegroundColorSpan(color))
}
