/*
 * A fragment despite its name (opened by AppFragmentActivity): shows the 隐私政策 text that the register
 * screens keep in the pref "rule2".
 */
package com.fx.fish.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.ext.Preference
import com.fx.baselibrary.fragment.BaseFragment

class PrivacyActivity : BaseFragment() {

    private val rule: String by Preference("rule2", "")

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.agreement_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "隐私政策"
        this.view!!.findViewById<TextView>(R.id.content).text = rule
    }
}
