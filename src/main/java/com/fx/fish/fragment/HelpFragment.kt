/*
 * Shows the stored service number and opens the phone dialer with it on a button tap.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.ext.Preference
import com.fx.baselibrary.fragment.BaseFragment

/**
 * Emergency help: offers the service number the splash screen stored and dials it.
 */
class HelpFragment : BaseFragment() {

    /**
     * Read through the Preference delegate under key "serviceNumber"; it is empty until something
     * stores it, and then both the label and the dial URI are empty.
     */
    private val serviceNumber: String by Preference("serviceNumber", "")

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.help_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "紧急求助"
        this.view!!.findViewById<TextView>(R.id.serviceNumberView).text = serviceNumber
        this.view!!.findViewById<TextView>(R.id.commit).setOnClickListener {
            // ACTION_DIAL only fills in the dialer; the user still has to place the call, so no
            // call permission is needed.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$serviceNumber")))
        }
    }
}
