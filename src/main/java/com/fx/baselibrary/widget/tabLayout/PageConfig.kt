package com.fx.baselibrary.widget.tabLayout

/** Tab titles and their icons (drawable names), paired by index. */
data class PageConfig(val titles: List<String>, val icons: List<String>)
