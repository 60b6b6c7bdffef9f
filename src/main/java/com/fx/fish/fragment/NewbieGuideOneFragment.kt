/*
 * Inflates the first newbie-guide page; it is open, so it can be subclassed.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.asiasofti.zhiyu.R

open class NewbieGuideOneFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_newbie_guide_one, container, false)
    }
}
