/*
 * Shows a test menu of labelled entries and runs the action tied to the tapped label. The `data`
 * map pairs each label with a lambda. `onViewCreated` lists the map's keys in a plain string
 * adapter, and `onListItemClick` reads the tapped label back and looks up its lambda. Most entries
 * open `AppFragmentActivity`, passing the target fragment's class name and an argument bundle as
 * extras. Other entries start `LoginActivity`, show a centered dialog, or run a separate
 * time-config action object.
 */
package com.fx.fish.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.listener.CustomListener
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.LoginActivity
import android.support.v4.app.ListFragment

class NewPageFragment : ListFragment() {

    /**
     * Returns a configured picker builder whose select listener only logs the first wheel's index,
     * using `TemperatureAlarmFragment`'s simple name as the log tag. `setCyclic(true, true,
     * false)` makes the first two wheels loop and leaves the third bounded. Centre and outer text
     * share one colour on a transparent background.
     */
    internal fun getBuilder(): OptionsPickerView.Builder {
        return OptionsPickerView.Builder(context, OptionsPickerView.OnOptionsSelectListener { options1,
                                                                                              options2,
                                                                                              options3, v ->
            Log.d(TemperatureAlarmFragment::class.simpleName,
                options1.toString())
        })
            .setLayoutRes(R.layout.time_wheel_layout, CustomListener { })
            .setOutSideCancelable(false)
            .isDialog(false)
            .setTextColorOut(Color.parseColor("#dad8d8"))
            .setTextColorCenter(Color.parseColor("#dad8d8"))
            .setBackgroundId(android.R.color.transparent) //设置外部遮罩颜色
            .setBgColor(0x00000000)
            .setCyclic(true, true, false)
            .setContentTextSize(14)
            .isCenterLabel(true)
    }

    /**
     * Keys are the visible menu labels and also the lookup keys in `onListItemClick`. `mapOf`
     * keeps insertion order, so the list shows entries in the order written here. If two entries
     * shared a label, only the last would survive.
     */
    val data =
        mapOf<String, () -> Unit>(
            "登录" to {
                val intent = Intent(activity, LoginActivity::class.java)
                // Starts the activity through the host, so this fails if the fragment is not
                // attached.
                activity!!.startActivity(intent)
            },

            "账号安全验证" to {
                val bundle = Bundle()
                // Passes a fixed phone number to the account security screen under its
                // `PHONE_NUMBER` key.
                bundle.putString(AccountSecurityFragment.PHONE_NUMBER, "13000000000")
                val intent = Intent(context, AppFragmentActivity::class.java)
                // `AppFragmentActivity` receives the fragment to show as a class name string, with
                // its arguments under `FRAGMENT_BUNDLE`. Entries below follow the same pattern
                // with either a null or an empty bundle.
                intent.putExtra(BaseConstant.FRAGMENT_NAME, AccountSecurityFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            },

            "个人资料" to {
                var bundle: Bundle? = null
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, ProfileFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            },

            "更多详情弹出" to {
                // The dialog is created fresh on each tap, centered, with `hang_up_layout` as its
                // content.
                val simpleDialog = SimpleDialog(context, Gravity.CENTER)
                simpleDialog.setContentView(R.layout.hang_up_layout)
                simpleDialog.show()
            },

            "更新" to {
                var bundle: Bundle? = null
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, UpdateFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            },

            "故障列表" to {
                var bundle: Bundle? = null
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, FaultListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            },

            "加热棒" to {
                val bundle = Bundle()
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, HeaterFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            },

            "紧急求助" to {
                var bundle: Bundle? = null
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, HelpFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            },

            "开关定时弹出" to showTimeConfig(),

            "密码修改" to {
                var bundle: Bundle? = null
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, ChangePasswordFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            },

            "昵称修改" to {
                val bundle = Bundle()
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, ChangeNicknameFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            },

            "选择设备" to {
                var bundle: Bundle? = null
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, AddDeviceFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            },

            "故障报警" to {
                var bundle: Bundle? = null
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, AlarmInfoFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            },

            "设备异常" to {
                var bundle: Bundle? = null
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, DeviceErrorFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }
        )

    private fun showTimeConfig(): () -> Unit {
        // The action keeps a reference to this fragment so it can work with it when invoked.
        return NewPageShowTimeConfigAction(this)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looks up the title view in the host window. The host activity's layout must contain a
        // `TextView` with id `navTitle`.
        val content = activity!!.window.decorView.findViewById<TextView>(R.id.navTitle)
        content.text = "测试界面"
        val adapter = MenuAdapter(
            context,
            android.R.layout.simple_list_item_1,
            data.keys.toMutableList()
        )
        listAdapter = adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * The adapter item at `position` is the label string, which maps straight back to its action.
     * The `!!` relies on every listed label being a key of `data`.
     */
    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val action = data[listView.adapter.getItem(position) as String]
        action!!.invoke()
    }

    companion object {
        /**
         * Adds nothing to `ArrayAdapter`. With `simple_list_item_1`, each row shows the label
         * string itself.
         */
        private class MenuAdapter constructor(context: Context?, resource: Int, objects: List<String>?) :
            ArrayAdapter<String>(context, resource, objects)
    }
}
