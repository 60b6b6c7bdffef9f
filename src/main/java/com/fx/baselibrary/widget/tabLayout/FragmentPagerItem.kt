package com.fx.baselibrary.widget.tabLayout

import android.support.v4.app.Fragment

/** A page of a [FragmentPagerItemAdapter]: its title and the fragment class shown on it. */
class FragmentPagerItem private constructor(val title: String, val clazz: Class<out Fragment>) {
    companion object {
        fun of(title: String, clazz: Class<out Fragment>) = FragmentPagerItem(title, clazz)
    }
}
