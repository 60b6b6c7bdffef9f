/*
 * Shows and edits one pump's settings: output power, feed pause length, the warning and timer
 * switches and the fault-alarm count. onViewCreated sets up the host's title bar and builds the
 * two sliders through injectView. onResume fetches the config every time the screen returns, and
 * bindData copies it into the controls. The save action reads the controls back in refreshConfig,
 * reversing the same offsets. Sub-screens open in AppFragmentActivity, which receives a fragment
 * class name and a bundle; an OK result from the detail screen closes this activity.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.BackCallback
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.SpannableUtil
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.widget.AppSwitchPreference

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

import java.io.Serializable

class PumpFragment : BaseFragment(), BackCallback {

    /**
     * Read from the arguments once, on first access, and typed only as Serializable, so each use
     * casts it to DeviceInfo.
     */
    private val deviceInfo by lazy { arguments.getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY) }
    /**
     * Set by bindData from the first list entry; stays null until the first load succeeds, so the
     * timer and detail screens may receive null.
     */
    private var deviceConfig: DeviceConfig? = null
    /**
     * The output slider starts at zero, so this offset maps its 0..60 range onto 40..100 percent.
     */
    private val MIN_POWER = 40
    private val MAX_POWER = 100
    /**
     * Set while a save request is in flight, so a second tap on save is ignored.
     */
    var isRefreshing = false
    /**
     * Request code matched in onActivityResult to recognise the device detail screen.
     */
    private val DEVICE_DETAIL_REQUEST_ID = 100

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.pump_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decorView = activity.window.decorView
        val navTitle = decorView.findViewById<TextView>(R.id.navTitle)
        navTitle.text = "设备详情"
        val rightText = decorView.findViewById<TextView>(R.id.navRightText)
        rightText.text = "保存"
        // Saves without closing the screen.
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
            refreshConfig(false)
        }
        injectView()
        // The screen needs a DeviceInfo with a non-empty userEquipmentId, because every request
        // and sub-screen uses that id.
        if (deviceInfo is DeviceInfo) {
            val info = deviceInfo as DeviceInfo
            if (info.userEquipmentId.isNullOrEmpty()) {
                activity.finish()
            }
        } else {
            activity.finish()
        }
    }

    /**
     * 初始化输出功率、喂食暂停的刻度及各项点击事件
     */
    private fun injectView() {
        val padding = DensityUtil.dip2px(24f)
        // Padding on both sides lines up the thumb track with the row of percentage labels added
        // below.
        view.findViewById<SeekBar>(R.id.outputPower).setPadding(padding, 0, padding, 0)
        view.findViewById<SeekBar>(R.id.outputPower).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val outputText = view.findViewById<TextView>(R.id.outputText)
                // With progress 25 the label reads 65%.
                outputText.text = "当前输出:${progress + MIN_POWER}%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })
        val seekbar = view.findViewById<SeekBar>(R.id.outputPower)
        // Max is 60, so the slider covers exactly MIN_POWER..MAX_POWER.
        seekbar.max = MAX_POWER - MIN_POWER
        // Adds seven labels (40, 50 … 100), each with weight 1, so they share the container width
        // equally beneath the slider.
        for (i in (MIN_POWER..MAX_POWER step 10)) {
            val textView = TextView(context)
            textView.text = "$i%"
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            textView.setTextColor(resources.getColor(R.color.appBlack))
            textView.gravity = Gravity.CENTER
            textView.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            view.findViewById<LinearLayout>(R.id.outputPowerContainer).addView(textView)
        }

        val feedTitleBuilder = SpannableStringBuilder()
        val s1 = SpannableUtil.getColorSpan("Feed（喂食暂停）", resources.getColor(R.color.appBlack))
        val s2 = SpannableUtil.getColorSpan(" 暂停时长超过30分钟易导致水质变化", resources.getColor(R.color.appGray))
        // Only the grey hint is shrunk to 12dp; the black title keeps the TextView's own size.
        s2.setSpan(AbsoluteSizeSpan(DensityUtil.dip2px(12f)), 0, s2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        feedTitleBuilder.append(s1).append(s2)
        view.findViewById<TextView>(R.id.feedTitle).text = feedTitleBuilder

        val feedPadding = DensityUtil.dip2px(22f)
        view.findViewById<SeekBar>(R.id.feedSeekBar).setPadding(feedPadding, 0, feedPadding, 0)
        // Six labels (5 … 30) for the feed pause slider, laid out with the same equal weights as
        // the power labels.
        for (i in (5..30 step 5)) {
            val textView = TextView(context)
            textView.text = "$i"
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            textView.setTextColor(resources.getColor(R.color.appBlack))
            textView.gravity = Gravity.CENTER
            textView.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            view.findViewById<LinearLayout>(R.id.feedContainer).addView(textView)
        }

        val rightPadding = context.resources.getDimensionPixelSize(com.fx.baselibrary.R.dimen.padding15)
        view.findViewById<AppSwitchPreference>(R.id.productName).setPadding(0, 0,
                rightPadding, 0)
        view.findViewById<AppSwitchPreference>(R.id.timeSetView).setPadding(0, 0,
                rightPadding, 0)
        view.findViewById<AppSwitchPreference>(R.id.timeSetView).setOnClickListener {
            val bundle = Bundle()
            bundle.putString(DeviceHomeFragment.DEVICE_USER_ID_KEY, (deviceInfo as DeviceInfo).userEquipmentId)
            // Passes the saved timer entries, or null if no config has loaded yet.
            bundle.putSerializable(DeviceHomeFragment.DEVICE_CONFIG_DATA_KEY, deviceConfig?.timeSetList as Serializable?)
            bundle.putString(SwitchControlListFragment.DEVICE_TYPE, SwitchControlListFragment.PUMP)
            bundle.putInt("min", MIN_POWER)
            bundle.putInt("max", MAX_POWER)
            startActivity(Intent(context, AppFragmentActivity::class.java).apply {
                putExtra(BaseConstant.FRAGMENT_NAME, SwitchControlListFragment::class.java.name)
                putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            })
        }
        view.findViewById<TextView>(R.id.warnCountView).setOnClickListener {
            val bundle = Bundle()
            // Type 2 is the same value that the detail screen and the save call receive for this
            // device.
            bundle.putString("source_id_key", (deviceInfo as DeviceInfo).userEquipmentId!!)
            bundle.putInt("type_key", 2)
            startActivity(Intent(context, AppFragmentActivity::class.java).apply {
                putExtra(BaseConstant.FRAGMENT_NAME, MessageListFragment::class.java.name)
                putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            })
        }
        view.findViewById<AppSwitchPreference>(R.id.productName).setOnClickListener {
            val bundle = Bundle()
            bundle.putString(DeviceDetailFragment.USER_DEVICE_ID_KEY, (deviceInfo as DeviceInfo).userEquipmentId)
            bundle.putInt(DeviceDetailFragment.DEVICE_TYPE_KEY, 2)
            bundle.putSerializable("deviceConfig", deviceConfig)
            // Started for a result so that onActivityResult can close this screen when the detail
            // screen reports RESULT_OK.
            startActivityForResult(Intent(context, AppFragmentActivity::class.java).apply {
                putExtra(BaseConstant.FRAGMENT_NAME, DeviceDetailFragment::class.java.name)
                putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            }, DEVICE_DETAIL_REQUEST_ID)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so changes made on a sub-screen show up when the user comes back.
        // The loading indicator spans the whole request.
        AppApi.getUserEquipmentConfig((deviceInfo as DeviceInfo).userEquipmentId!!)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showLoading(false)
                }.doAfterTerminate {
                    hideLoading()
                }.subscribe(BiConsumer<BaseResult<DataInfo<DeviceConfig>>, Throwable?> { result, throwable ->
                    if (throwable != null) {
                        throwable.printStackTrace()
                        ToastUtil.show("加载配置失败")
                        activity.finish()
                    } else {
                        // The response can arrive after the activity has begun finishing; binding
                        // is skipped then. A response whose success() is false is ignored
                        // silently.
                        if (activity != null && !activity.isFinishing) {
                            if (result.success()) {
                                bindData(result.data?.dataInfo)
                            }
                        }
                    }
                })
    }

    private fun bindData(data: List<DeviceConfig>?) {
        // An empty or missing list closes the screen, because there is no config to show.
        if (data == null || data.isEmpty()) {
            activity.finish()
            return
        }
        deviceConfig = data[0]
        val info = deviceInfo as DeviceInfo
        view.findViewById<AppSwitchPreference>(R.id.productName).titleView.text = info.name
        // Values at or below 40 clamp to progress 0. For example, outputPower 70 gives progress
        // 30, and 30 gives 0.
        view.findViewById<SeekBar>(R.id.outputPower).progress = if (deviceConfig!!.outputPower > MIN_POWER)
            deviceConfig!!.outputPower - MIN_POWER else 0
        // A flag of 1 means on; any other value shows as off.
        view.findViewById<AppSwitchPreference>(R.id.productName).appSwitch.isChecked = deviceConfig!!.isOpenWarm == 1
        view.findViewById<AppSwitchPreference>(R.id.timeSetView).appSwitch.isChecked = deviceConfig!!.isOpenTimeSet == 1
        // The same +5 offset that refreshConfig adds back. For example, feedIntervalTime 20 gives
        // progress 15, and 3 gives 0.
        view.findViewById<SeekBar>(R.id.feedSeekBar).progress = if (deviceConfig!!.feedIntervalTime > 5)
            deviceConfig!!.feedIntervalTime - 5 else 0
        // The count is appended in brackets only when it is non-zero, e.g. "故障报警(3)".
        view.findViewById<TextView>(R.id.warnCountView).text = if (deviceConfig!!.msgCount == 0)
            "故障报警" else "故障报警(${deviceConfig!!.msgCount})"
    }

    private fun refreshConfig(needFinish: Boolean) {
        // Stops duplicate saves while a request is pending.
        if (isRefreshing) {
            return
        }
        val isWarmOpen = view.findViewById<AppSwitchPreference>(R.id.productName).appSwitch.isChecked
        val isTimeSetOpen = view.findViewById<AppSwitchPreference>(R.id.timeSetView).appSwitch.isChecked
        // Switches go out as "1"/"0", and the sliders are converted back to real values. For
        // example, power progress 25 sends "65" and feed progress 15 sends "20".
        AppApi.updateEquipmentConfig((deviceInfo as DeviceInfo).userEquipmentId!!,
                if (isWarmOpen) "1" else "0",
                if (isTimeSetOpen) "1" else "0",
                (view.findViewById<SeekBar>(R.id.outputPower).progress + MIN_POWER).toString(),
                (view.findViewById<SeekBar>(R.id.feedSeekBar).progress + 5).toString(),
                equitpmenttypeid = 2)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The flag is set when the request is subscribed, before any network work, so
                    // rapid repeat taps are already blocked.
                    isRefreshing = true
                    showLoading(false)
                    ToastUtil.show("正在保存配置")
                }.subscribe(BiConsumer<BaseResult<Any>, Throwable?> { result, throwable ->
                    throwable?.printStackTrace()
                    // The flag is cleared on both success and error; the server's answer is shown, or
                    // "保存失败" when the request itself failed.
                    isRefreshing = false
                    hideLoading()
                    if (activity != null && !activity.isFinishing) ToastUtil.show(result?.message ?: "保存失败")
                    if (needFinish) {
                        activity.finish()
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the detail screen closes this activity; other request codes and
        // cancelled results are ignored.
        if (requestCode == DEVICE_DETAIL_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            activity.finish()
        }
    }

    /**
     * Returns false on every call, whatever the value of isRefreshing.
     */
    override fun onBackPressed() = false
}
