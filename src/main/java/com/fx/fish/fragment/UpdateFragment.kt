/*
 * Runs the update-check screen: it labels both version fields with the installed version and then
 * fetches update info from AppApi, once on view creation and again on each tap of the update
 * container. A successful response replaces the latest-version label. If the installed version
 * compares lower, an alert offers a button that opens the download URL in an ACTION_VIEW intent.
 */
package com.fx.fish.fragment

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.entity.UpdateInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class UpdateFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.update_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val window = activity.window
        val decorView = window.decorView
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)

        decorView.findViewById<TextView>(R.id.navTitle).setText("检查更新")

        this.view.findViewById<TextView>(R.id.currentVersion).text = "当前版本：${packageInfo.versionName}"

        // Shows the installed version until a response overwrites it in bindData.
        this.view.findViewById<TextView>(R.id.lastVersion).text = "最新版本：${packageInfo.versionName}"

        loadData(packageInfo)

        this.view.findViewById<LinearLayout>(R.id.updateContainer).setOnClickListener {
            loadData(packageInfo)
        }
    }

    private fun loadData(packageInfo: PackageInfo) {
        // singleOrError turns the stream into one result or an error. Loading shows on subscribe
        // and hides after either outcome. Errors print and toast, and unsuccessful results are
        // dropped with no message.
        AppApi.appAutoUpdate().singleOrError().observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showLoading(false) }.doAfterTerminate { hideLoading() }.subscribe(BiConsumer { result, throwable ->
            if (throwable != null) {
                throwable.printStackTrace()
                ToastUtil.show("检查更新失败")
            } else if (result.success()) {
                bindData(result, packageInfo)
            }
        })
    }

    private fun bindData(result: BaseResult<DataInfo<UpdateInfo>>, packageInfo: PackageInfo) {
        if (result.data == null) return
        // Only the first dataInfo entry is read, so the response needs at least one.
        val info = result.data!!.dataInfo[0]

        val androidVersion = info.androidVersion

        this.view.findViewById<TextView>(R.id.lastVersion).text = "最新版本：$androidVersion"

        val currentVersion = packageInfo.versionName
        // With installed "1.9" and remote "1.10", segment "10" is longer than "9", so the compare
        // returns -1 and the alert appears.
        if (versionCompare(currentVersion, androidVersion!!) < 0) {
            // Status "2" passes false for both cancel flags. Any other status, null included,
            // passes true.
            val cancelAble = "2" != info.status
            Utils.showAlert(context, info.androidUpdataRemark, {
                download(info.androidUrl!!)
            }, null, "立即更新", null, cancelAble, cancelAble)
        }
    }

    // 按段比较版本号：段越长数值越大，等长时按字符比较
    private fun versionCompare(v1: String, v2: String): Int {
        val parts1 = v1.split(".")
        val parts2 = v2.split(".")
        val min = Math.min(parts1.size, parts2.size)
        // Within equal-length segments, string compareTo of digit strings matches numeric order.
        for (i in 0 until min) {
            if (parts1[i].length > parts2[i].length) {
                return 1
            }
            if (parts1[i].length < parts2[i].length) {
                return -1
            }
            val compare = parts1[i].compareTo(parts2[i])
            if (compare != 0) {
                return compare
            }
        }
        // When all shared segments match, more segments wins: "1.2" against "1.2.1" gives 2 - 3 =
        // -1.
        return parts1.size - parts2.size
    }

    private fun download(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse(url)
        // A failed start, such as no app handling the URL, is printed and otherwise ignored.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun defaultBrowser(): ComponentName? {
        val packageManager = context.packageManager
        val filters = ArrayList<IntentFilter>()
        val activities = ArrayList<ComponentName>()
        // Fills filters and activities as parallel lists, so index i pairs a filter with its
        // activity.
        packageManager.getPreferredActivities(filters, activities, null)
        for (i in filters.indices) {
            val filter = filters[i]
            if (filter.hasAction("android.intent.action.VIEW")) {
                // Returns the first preferred activity that handles browsable, default VIEW
                // intents for both http and https. Otherwise it falls through to null.
                if (filter.hasCategory("android.intent.category.BROWSABLE") && filter.hasCategory("android.intent.category.DEFAULT") && filter.hasDataScheme("http") && filter.hasDataScheme("https")) {
                    return activities[i]
                }
            }
        }
        return null
    }

}
