/*
 * A number wheel: the framework's NumberPicker (minValue, maxValue, value, value-change and scroll listeners) used as a wheel,
 * its numbers not typed in.
 */
package com.fx.fish.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.NumberPicker

class Wheel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs) {
    init {
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
}
