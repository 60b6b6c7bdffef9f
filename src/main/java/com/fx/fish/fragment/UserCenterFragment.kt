/*
 * Builds the account screen: it inflates a layout, wires each row to open a screen hosted by
 * AppFragmentActivity, and refreshes the header whenever the fragment resumes. The login state
 * held by App.loginManager decides where an avatar tap leads, whether the logout button shows, and
 * what name and photo appear. onViewCreated attaches the listeners once. onResume then calls
 * updateLoginStatus, which looks up views in the fragment's view, so it depends on that view
 * already existing. Logout removes the push alias, clears the session, opens LoginActivity and
 * closes the hosting activity.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.ext.Preference
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.App
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.LoginActivity
import com.fx.fish.activity.OpinionActivity
import com.fx.fish.RoundTransform
import com.fx.fish.widget.AppPreference
import com.squareup.picasso.Picasso

class UserCenterFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated layout must contain every id looked up in onViewCreated and
        // updateLoginStatus; the inflater is assumed non-null.
        return inflater!!.inflate(R.layout.user_center_fragment, container, false)
    }

    /**
     * Kotlin routes every read of this property through the Preference delegate with key
     * "serviceNumber" and an empty-string default.
     */
    private val serviceNumber: String by Preference("serviceNumber", "")

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        this.view.findViewById<TextView>(R.id.navTitle).text = "我的"
        this.view.findViewById<ImageView>(R.id.navLeftIcon).visibility = View.INVISIBLE
        this.view.findViewById<ImageView>(R.id.avatar).setOnClickListener {
            // The login state is read once per tap, so both branches below see the same value and
            // a tap opens at most one screen: LoginActivity when logged out, ProfileFragment when
            // logged in.
            val hasLogin = App.loginManager.hasLogin()
            activity?.apply {
                // The isFinishing check keeps a new screen from being started from an activity
                // that is already closing.
                if (!hasLogin && !isFinishing) {
                    startActivity(
                        Intent(
                            this,
                            LoginActivity::class.java
                        )
                    )
                }
            }
            if (hasLogin) {
                startActivity(
                    Intent(
                        context,
                        AppFragmentActivity::class.java
                    ).apply {
                        putExtra(BaseConstant.FRAGMENT_NAME, ProfileFragment::class.java.name)
                        // The typed null selects the putExtra(String, Bundle) overload, because a
                        // bare null would be ambiguous between the overloads. Every row below
                        // repeats this pattern with its own fragment class name.
                        putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                    })
            }
        }
        this.view.findViewById<AppPreference>(R.id.message).setOnClickListener {
            startActivity(
                Intent(
                    context,
                    AppFragmentActivity::class.java
                ).apply {
                    putExtra(BaseConstant.FRAGMENT_NAME, MessageConfigFragment::class.java.name)
                    putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                })
        }
        this.view.findViewById<LinearLayout>(R.id.updateView).setOnClickListener {
            startActivity(
                Intent(
                    context,
                    AppFragmentActivity::class.java
                ).apply {
                    putExtra(BaseConstant.FRAGMENT_NAME, UpdateFragment::class.java.name)
                    putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                })
        }
        this.view.findViewById<AppPreference>(R.id.help).setOnClickListener {
            startActivity(
                Intent(
                    context,
                    AppFragmentActivity::class.java
                ).apply {
                    putExtra(BaseConstant.FRAGMENT_NAME, HelpListFragment::class.java.name)
                    putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                })
        }
        this.view.findViewById<AppPreference>(R.id.newPage).setOnClickListener {
            startActivity(
                Intent(
                    context,
                    AppFragmentActivity::class.java
                ).apply {
                    putExtra(BaseConstant.FRAGMENT_NAME, NewPageFragment::class.java.name)
                    putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                })
        }
        this.view.findViewById<AppPreference>(R.id.favorite).setOnClickListener {
            startActivity(
                Intent(
                    context,
                    AppFragmentActivity::class.java
                ).apply {
                    putExtra(BaseConstant.FRAGMENT_NAME, FavorListFragment::class.java.name)
                    putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                })
        }
        this.view.findViewById<LinearLayout>(R.id.yijian).setOnClickListener {
            startActivity(
                Intent(
                    context,
                    AppFragmentActivity::class.java
                ).apply {
                    putExtra(BaseConstant.FRAGMENT_NAME, OpinionActivity::class.java.name)
                    putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                })
        }
        this.view.findViewById<TextView>(R.id.logout).setOnClickListener {
            onLogoutClick()
        }
        this.view.findViewById<TextView>(R.id.serviceNumberView).text = serviceNumber
        this.view.findViewById<TextView>(R.id.serviceNumberView).visibility = View.GONE
    }

    private fun onLogoutClick() {
        // The push alias is removed before the local session is cleared.
        JPushInterface.deleteAlias(activity, 1)
        App.loginManager.logout()
        activity?.apply {
            // Login state is checked again after logout, so LoginActivity opens only if the
            // session really ended.
            if (!App.loginManager.hasLogin() && !isFinishing) {
                startActivity(
                    Intent(
                        this,
                        LoginActivity::class.java
                    )
                )
            }
        }
        // The hosting activity is finished whether or not the login screen was started.
        activity.finish()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume means that returning from LoginActivity or the profile screen
        // shows the current account without recreating the view.
        updateLoginStatus()
    }

    private fun updateLoginStatus() {
        val hasLogin = App.loginManager.hasLogin()
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the screen does
        // not shift when login state changes.
        view.findViewById<TextView>(R.id.logout).visibility =
            if (hasLogin) View.VISIBLE else View.INVISIBLE
        if (hasLogin) {
            // This clears the placeholder colour that the logged-out branch sets as the avatar
            // background.
            view.findViewById<ImageView>(R.id.avatar).setBackgroundResource(R.color.transparent)
            // The code assumes that a logged-in manager always has userInfo; a null here throws.
            val userInfo = App.loginManager.userInfo!!
            // Only http or https URLs go to Picasso; anything else, including null or empty, shows
            // the bundled R.drawable.xxx image.
            if (URLUtil.isNetworkUrl(userInfo.photoUrl)) {
                Picasso.with(context).load(userInfo.photoUrl)
                    .transform(RoundTransform(activity!!, userInfo.photoUrl))
                    .into(view.findViewById<ImageView>(R.id.avatar))
            } else {
                view.findViewById<ImageView>(R.id.avatar)
                    .setImageResource(R.drawable.xxx)
            }
            view.findViewById<TextView>(R.id.nickName).text = userInfo.run {
                // If mobile is empty the email is the account, otherwise the mobile. With mobile
                // empty, email set and nickName null, the email is shown; once nickName is
                // non-empty it wins.
                val account = if (TextUtils.isEmpty(mobile)) email!! else mobile!!
                if (nickName.isNullOrEmpty()) account else nickName
            }
        } else {
            view.findViewById<TextView>(R.id.nickName).text = ""
            view.findViewById<ImageView>(R.id.avatar)
                .setBackgroundResource(R.color.imgPlaceHolder)
            // The transparent drawable replaces any photo Picasso loaded earlier, so the previous
            // user's avatar does not stay on screen.
            view.findViewById<ImageView>(R.id.avatar)
                .setImageDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
