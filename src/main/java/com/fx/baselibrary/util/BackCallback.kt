package com.fx.baselibrary.util

/** A fragment that handles the back key itself: true when it has consumed the press. */
interface BackCallback {
    fun onBackPressed(): Boolean
}
