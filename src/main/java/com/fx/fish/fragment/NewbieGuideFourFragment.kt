/*
 * Shows the last newbie guide page, whose join button opens the login screen and closes the
 * hosting activity so that back does not return to the guide.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.fx.fish.activity.LoginActivity

open class NewbieGuideFourFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_newbie_guide_four, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The listener is attached only after inflation in onCreateView, so getView() is non-null
        // here.
        getView().findViewById<TextView>(R.id.mJoinButton).setOnClickListener {
            startActivity(Intent(activity, LoginActivity::class.java))
            activity.finish()
        }

    }
}
