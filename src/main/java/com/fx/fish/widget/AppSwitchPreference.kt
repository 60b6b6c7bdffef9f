/*
 * Builds a switch row by inflating switch_preference_layout into this RelativeLayout and filling
 * it from the AppPreference styleable attributes. Title, subtitle, icon and switch are looked up
 * by id lazily, so they resolve only after the inflate at the start of init. A missing subtitle or
 * icon is set to GONE so it takes no space. Callers reach the switch through appSwitch.
 */
package com.fx.fish.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.asiasofti.zhiyu.R

class AppSwitchPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    val titleView by lazy {
        findViewById<View>(R.id.titleView) as TextView
    }

    val appSwitch by lazy {
        findViewById<View>(R.id.appSwitch) as Switch
    }

    val subTitleView by lazy {
        findViewById<View>(R.id.subTitleView) as TextView
    }

    val iconView by lazy {
        findViewById<View>(R.id.iconView) as ImageView
    }

    init {

        View.inflate(context, R.layout.switch_preference_layout, this)

        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.AppPreference)

        val icon = typeArray.getDrawable(R.styleable.AppPreference_prefIcon)
        val title = typeArray.getString(R.styleable.AppPreference_prefTitle)
        val subTitle = typeArray.getString(R.styleable.AppPreference_prefSubTitle)

        typeArray.recycle()


        titleView.text = title
        // A null or empty subtitle hides the view, but its text is still assigned on the next
        // line.
        if (subTitle == null || subTitle.isEmpty()) {
            subTitleView.visibility = View.GONE
        }
        subTitleView.text = subTitle

        if (icon == null) {
            iconView.visibility = View.GONE
        }
        // A null icon clears the image, and the view is already hidden in that case.
        iconView.setImageDrawable(icon)

        // Only horizontal padding is applied, taken from the padding15 dimension, and the top and
        // bottom stay at 0.
        val padding = context.resources.getDimensionPixelSize(com.fx.baselibrary.R.dimen.padding15)
        setPadding(padding, 0, padding, 0)
        setBackgroundResource(R.color.white)

    }

    /**
     * Replaces the prefTitle text set in init, and can be called at any time after construction.
     */
    fun setTitle(title: String) {
        titleView.text = title
    }


}
