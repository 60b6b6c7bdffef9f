/*
 * Shows an alert dialog with fixed text whose single positive button only closes it; it needs a
 * context that can host dialogs.
 */
package com.fx.baselibrary.util

import android.app.AlertDialog
import android.content.Context

object AlertUtil {
    fun unSupportAlert(context: Context) {
        AlertDialog.Builder(context).setTitle("提示")
                .setMessage("当前模块尚未开放，敬请期待")
                .setPositiveButton("确定", null)
                .show()
    }
}
