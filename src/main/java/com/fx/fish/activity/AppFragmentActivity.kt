/*
 * Hosts one fragment, chosen from the launching Intent, below a title bar, and can stack more
 * fragments on top. initView builds the first fragment through BaseConstant.fragmentFromIntent and
 * keeps a weak reference to it, so back presses are offered to that fragment first. push adds
 * further fragments into the same container. When the intent asks for it, finishing also opens the
 * main screen.
 */
package com.fx.fish.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.util.BackCallback
import com.fx.baselibrary.widget.FixedLinearLayout

import java.lang.ref.WeakReference

open class AppFragmentActivity : BaseActivity() {

    /**
     * Holds only the fragment from initView; fragments added by push are not tracked here.
     */
    protected var currentFragmentCache: WeakReference<Fragment>? = null

    /**
     * Read once from the launching intent's extras, defaulting to false when there is no intent.
     */
    val shouldStartMain: Boolean by lazy {
        (intent?.run {
            extras.getBoolean("shouldStartMain", false)
        } ?: false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSystemBarTintManager?.also {
            it.setStatusBarDarkMode(true, this)
        }

        setContentView(R.layout.fragment_activity_layout)
        initView()
    }

    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.navTitle).apply {
            text = title
        }
    }

    override fun setTitle(titleId: Int) {
        findViewById<TextView>(R.id.navTitle).apply {
            setText(titleId)
        }
    }


    protected open fun initView() {
        findViewById<ImageView>(R.id.navLeftIcon).setOnClickListener {
            onBackPressed()
        }
        // The fragment is put in with replace, so the container holds only this fragment at start.
        val fragment: Fragment = BaseConstant.fragmentFromIntent(intent)
        currentFragmentCache = WeakReference(fragment)
        supportFragmentManager
            .beginTransaction().replace(R.id.fragment_activity_layout_frame_layout, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * A BackCallback fragment returning true consumes the press; false, a fragment without the
     * callback, or a collected reference falls through to the default handling.
     */
    override fun onBackPressed() {
        (currentFragmentCache?.run {
            get()
        })?.also { currentFragment ->
            if (currentFragment is BackCallback) {
                if (!currentFragment.onBackPressed()) {
                    super.onBackPressed()
                }
            } else {
                super.onBackPressed()
            }
        } ?: super.onBackPressed()
    }

    fun setFullScreenMode(full: Boolean) {
        findViewById<FixedLinearLayout>(R.id.titleBar).apply {
            visibility = if (full) View.GONE else View.VISIBLE
        }
    }

    /**
     * Adds the fragment on top of the current one, and only with addToBackStack does a back press
     * remove it again.
     */
    fun push(intent: Intent, addToBackStack: Boolean = false) {
        // Does nothing once the activity is finishing.
        if (isFinishing) {
            return
        }
        val fragment: Fragment = BaseConstant.fragmentFromIntent(intent)

        supportFragmentManager
            .beginTransaction()
            .add(R.id.fragment_activity_layout_frame_layout, fragment)

            .let {
                if (addToBackStack) {
                    it.addToBackStack(null)
                } else {
                    it
                }
            }
            .commitAllowingStateLoss()
    }

    fun pop() {
        onBackPressed()
    }

    /**
     * Opens the main screen before finishing when shouldStartMain is set, so every exit, including
     * back, leads there.
     */
    override fun finish() {
        if (this.shouldStartMain) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        super.finish()
    }

}
