/*
 * A fragment despite its name (opened by AppFragmentActivity): shows the 服务协议 text that the register
 * screens keep in the pref "agreement".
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

class ServiceActivity : BaseFragment() {

    private val agreement: String by Preference("agreement", "")

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.agreement_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "服务协议"
        this.view!!.findViewById<TextView>(R.id.content).text = agreement
    }
}
