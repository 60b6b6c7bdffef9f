/*
 * A settings row that inflates app_preference2 into itself and fills its icon, title, subtitle and
 * trailing arrow from the AppPreference XML attributes, on a white background with horizontal
 * padding only.
 */
package com.fx.fish.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.asiasofti.zhiyu.R

class AppSubTitlePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {


    init {

        // Inflation has to come first, because the findViewById calls below look up views of this
        // layout.
        View.inflate(context, R.layout.app_preference2, this)

        val padding = resources.getDimensionPixelSize(com.fx.baselibrary.R.dimen.padding14)
        setBackgroundResource(R.color.white)
        setPadding(padding, 0, padding, 0)


        // With no attrs, every read below falls back to its default: no icon, null texts and the
        // arrow shown.
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.AppPreference)

        val icon = typeArray.getDrawable(R.styleable.AppPreference_prefIcon)
        val title = typeArray.getString(R.styleable.AppPreference_prefTitle)
        val subTitle = typeArray.getString(R.styleable.AppPreference_prefSubTitle)
        val showMore = typeArray.getBoolean(R.styleable.AppPreference_prefShowMore, true)

        typeArray.recycle()

        val moreView = findViewById<ImageView>(R.id.moreView)
        if (!showMore) {
            // INVISIBLE rather than GONE keeps the arrow's space in the layout.
            moreView.visibility = View.INVISIBLE
        }

        val titleView = findViewById<TextView>(R.id.titleView)
        titleView.text = title

        val subTitleView = findViewById<TextView>(R.id.subTitleView)
        subTitleView.text = subTitle

        val iconView = findViewById<ImageView>(R.id.iconView)
        iconView.setImageDrawable(icon)

    }


}
