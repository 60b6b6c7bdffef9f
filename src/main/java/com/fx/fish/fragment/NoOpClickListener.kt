/*
 * A single shared listener object that ignores every click.
 */
package com.fx.fish.fragment

import android.view.View

// 空实现点击监听（不做任何事）
internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
    }
}
