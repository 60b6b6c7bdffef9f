package com.fx.baselibrary.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.ImageView
import android.widget.TextView
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.R
import com.fx.baselibrary.util.BackCallback
import com.fx.baselibrary.widget.FixedLinearLayout
import java.lang.ref.WeakReference

/**
 * @description:fragmentActivity基类
 */
open class CommonFragmentActivity : BaseActivity() {
    /**
     * This is set only in initView, so it always points at the first fragment; fragments added by
     * push are not tracked here. Being weak, it can become null.
     */
    protected var currentFragmentCache: WeakReference<Fragment>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain mainIconLeft, mainTitle and main_titlebar, because initView and
        // the title setters look them up by id.
        setContentView(R.layout.common_fragment_activity_layout)
        initView()
    }

    protected open fun initView() {
        //左侧
        findViewById<ImageView>(R.id.mainIconLeft).setOnClickListener {
            this@CommonFragmentActivity.onBackPressed()
        }

        //content fragment
        val fragment = BaseConstant.fragmentFromIntent(intent)
        currentFragmentCache = WeakReference(fragment)
        // Replacing in android.R.id.content puts the fragment in the window's content root.
        // commitAllowingStateLoss lets this commit run even after state has been saved, at the
        // risk of the change not being restored.
        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss()

    }


    override fun setTitle(title: CharSequence?) {
        val head = findViewById<TextView>(R.id.mainTitle)
        head.text = title
    }

    override fun setTitle(titleId: Int) {
        findViewById<TextView>(R.id.mainTitle)
                .setText(titleId)
    }

    /**
     * Despite its name, this sets the title bar background color; text color goes through
     * setCustomTitleColor.
     */
    override fun setTitleColor(textColor: Int) {
        findViewById<FixedLinearLayout>(R.id.main_titlebar)
                .setBackgroundColor(textColor)
    }

    fun setCustomTitleColor(color: Int) {
        findViewById<TextView>(R.id.mainTitle).setTextColor(color)
    }

    override fun onBackPressed() {
        val fragment = currentFragmentCache?.get()
        // If the fragment's onBackPressed returns true, the event is consumed; if it returns
        // false, default back handling runs.
        if (fragment != null && fragment is BackCallback) {
            if (!fragment.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * @summary:push fragment
     * @param:intent-获取fragment的intent
     * @param:addToBackStack-是否加入回退栈
     */
    fun push(intent: Intent, addToBackStack: Boolean = false) {
        // Once the activity is finishing, no fragment is added.
        if (isFinishing) {
            return
        }

        val fragment = BaseConstant.fragmentFromIntent(intent)
        val transaction = supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
        // Without the back stack, pressing back does not remove the pushed fragment; default
        // handling applies instead.
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commitAllowingStateLoss()
    }

    /**
     * Going through onBackPressed gives the first fragment's BackCallback the first chance to
     * handle the pop.
     */
    fun pop() {
        onBackPressed()
    }
}
