/*
 * A horizontal preference row built entirely in code, with a leading icon, a title that fills the
 * free width, and a trailing arrow icon. Each child is created lazily, but init touches all three,
 * so they are always built during construction. The constructor reads the AppPreference styleable
 * attributes, recycles the TypedArray, and adds the children in the order icon, title, arrow,
 * which fixes their left-to-right order. A press-mask drawable is used as the background.
 */
package com.fx.fish.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.util.DensityUtil

class AppPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {


    val iconView by lazy {
        getIconView(context)
    }
    val titleView by lazy {
        getTitleView(context)
    }
    val moreIconView by lazy {
        moreIconView(context)
    }

    init {

        orientation = HORIZONTAL

        // When attrs is null, as in a code-only construction, every read falls back to its
        // default: no icon, no title, 14sp text and a visible arrow.
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.AppPreference)

        val icon = typeArray.getDrawable(R.styleable.AppPreference_prefIcon)
        val title = typeArray.getString(R.styleable.AppPreference_prefTitle)
        // Read as a plain float and applied as sp below, so prefTitleSize 16 gives a 16sp title.
        val titleSize = typeArray.getFloat(R.styleable.AppPreference_prefTitleSize, 14f)
        val showMore = typeArray.getBoolean(R.styleable.AppPreference_prefShowMore, true)
        val nextIcon = typeArray.getDrawable(R.styleable.AppPreference_prefNextIcon)

        // Every attribute is read before this point, because the TypedArray must not be used after
        // recycle.
        typeArray.recycle()


        if (icon != null) {
            iconView.setImageDrawable(icon)
        }
        addView(iconView)

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize)

        if (title != null) {
            titleView.text = title
        }
        addView(titleView)

        // INVISIBLE rather than GONE keeps the arrow's space, so the title width stays the same
        // whether or not the arrow shows.
        if (!showMore) {
            moreIconView.visibility = View.INVISIBLE
        }
        // Replaces the arrow_right image that moreIconView sets by default.
        if (nextIcon != null) {
            moreIconView.setImageDrawable(nextIcon)
        }
        addView(moreIconView)
        setBackgroundResource(com.fx.baselibrary.R.drawable.press_mask)

    }


    private fun getIconView(context: Context): ImageView {
        val imageView = ImageView(context)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        // Only a left margin is set, and it is passed through DensityUtil.dip2px, so the icon sits
        // 15 units in from the row's start edge.
        layoutParams.setMargins(DensityUtil.dip2px(15f), 0, 0, 0)
        imageView.layoutParams = layoutParams
        return imageView
    }

    private fun getTitleView(context: Context): TextView {
        val titleView = TextView(context)
        // A zero width with weight 1 lets the title take all leftover width, which pushes the
        // arrow to the right end.
        val layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.weight = 1f
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        layoutParams.setMargins(DensityUtil.dip2px(10f), 0, 0, 0)
        titleView.setTextColor(resources.getColor(R.color.appBlack))
        titleView.layoutParams = layoutParams
        return titleView
    }

    private fun moreIconView(context: Context): ImageView {
        val imageView = ImageView(context)
        imageView.setImageResource(R.drawable.arrow_right)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        layoutParams.setMargins(0, 0, DensityUtil.dip2px(10f), 0)
        imageView.layoutParams = layoutParams
        return imageView
    }

}
