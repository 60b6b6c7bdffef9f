package com.fx.baselibrary.widget.tabLayout

import android.content.Context

/** The pages of a [FragmentPagerItemAdapter], with the context their fragments are made in. */
class FragmentPagerItems(val context: Context) : ArrayList<FragmentPagerItem>()
