/*
 * A feedback-form fragment that sets the host's title, then on submit shows a success toast and
 * closes the host activity.
 */
package com.fx.fish.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil

class OpinionActivity : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater!!.inflate(R.layout.activity_yijian, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Looks the title up in the hosting activity's window, so the host layout must contain
        // navTitle.
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "意见反馈"
        this.view!!.findViewById<TextView>(R.id.submit).setOnClickListener {
            // Nothing is sent; the click handler blocks for 800 ms before the toast and finish.
            Thread.sleep(800)
            ToastUtil.show("提交成功！")
            activity!!.finish()
        }

    }
}
