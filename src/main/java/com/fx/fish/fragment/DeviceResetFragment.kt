/*
 * Tells the user to reset the device after a failed provisioning; its one button closes the host
 * activity and so ends the flow.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.fragment.BaseFragment

/**
 * Shown after a failed provisioning: tells the user to reset the device before trying again.
 */
class DeviceResetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.device_reset_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title bar belongs to the host activity's layout, not this fragment's view, so it is
        // found through the window's decor view.
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "设备复位"
        this.view!!.findViewById<TextView>(R.id.confirm).setOnClickListener { activity!!.finish() }
    }
}
