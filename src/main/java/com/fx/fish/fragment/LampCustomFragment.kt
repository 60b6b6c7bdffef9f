/*
 * Lets the user set a lamp's four channels (W, R, G, B) as percentages on four wheels, shows a
 * color preview, and saves the values to the server. onViewCreated checks the device argument,
 * sets up the navigation button and preview, and gives the wheels a 0..100 range. It then calls
 * loadData, and bindData pushes the first saved entry into the wheels and the preview. Each wheel
 * change rescales its value to 0..255 and repaints the preview. When a scroll comes to rest,
 * saveConfig uploads the percentages and, on success, settingCurFunctionLightData applies them.
 * The Progress fields hold the percentages sent to the server; the current fields hold the scaled
 * values used only for the preview.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.widget.PreviewDrawable
import com.fx.fish.widget.Wheel
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.Serializable

class LampCustomFragment :
    BaseFragment(),
    NumberPicker.OnValueChangeListener,
    NumberPicker.OnScrollListener {

    /**
     * Read lazily from the fragment arguments. Every later network call casts it to DeviceInfo and
     * uses userEquipmentId with !!, so they rely on the guard in onViewCreated having passed.
     */
    private val deviceInfo: Serializable? by lazy { arguments?.getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY) }

    private val deviceConfig: Serializable? by lazy { arguments?.getSerializable("deviceConfig") }

    /**
     * The same drawable is recolored with setColor and set again as the preview background after
     * every change.
     */
    private val colorDrawable = PreviewDrawable()
    private var currentB: Int = 0
    private var currentR: Int = 0
    private var currentG: Int = 0
    private var currentW: Int = 0
    /**
     * Opaque ARGB color built from currentR, currentG and currentB; currentW never enters it.
     */
    private var currentColor = 0

    /**
     * Raw wheel percentages in 0..100, sent to the server as they are.
     */
    private var wProgress = 0
    private var rProgress = 0
    private var gProgress = 0
    private var bProgress = 0

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fragment_lamp_custom, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Closes the host activity and returns when the argument is not a DeviceInfo or has no id.
        // Nothing after this line may run in that case, because the later casts and !! would
        // throw.
        if (deviceInfo !is DeviceInfo || (deviceInfo as DeviceInfo).userEquipmentId.isNullOrEmpty()) {
            activity?.finish()
            return
        }
        injectView()
        // The wheels work in percentages, so the range must be set before bindData assigns the
        // saved values.
        requireView().findViewById<Wheel>(R.id.w_wheel).maxValue = 100
        requireView().findViewById<Wheel>(R.id.w_wheel).minValue = 0
        requireView().findViewById<Wheel>(R.id.r_wheel).maxValue = 100
        requireView().findViewById<Wheel>(R.id.r_wheel).minValue = 0
        requireView().findViewById<Wheel>(R.id.g_wheel).maxValue = 100
        requireView().findViewById<Wheel>(R.id.g_wheel).minValue = 0
        requireView().findViewById<Wheel>(R.id.b_wheel).maxValue = 100
        requireView().findViewById<Wheel>(R.id.b_wheel).minValue = 0
        requireView().findViewById<Wheel>(R.id.w_wheel).setOnValueChangedListener(this)
        requireView().findViewById<Wheel>(R.id.r_wheel).setOnValueChangedListener(this)
        requireView().findViewById<Wheel>(R.id.g_wheel).setOnValueChangedListener(this)
        requireView().findViewById<Wheel>(R.id.b_wheel).setOnValueChangedListener(this)
        requireView().findViewById<Wheel>(R.id.w_wheel).setOnScrollListener(this)
        requireView().findViewById<Wheel>(R.id.r_wheel).setOnScrollListener(this)
        requireView().findViewById<Wheel>(R.id.g_wheel).setOnScrollListener(this)
        requireView().findViewById<Wheel>(R.id.b_wheel).setOnScrollListener(this)
        loadData()
    }

    /**
     * Saves only once a scroll settles, not on every value step. Passing false keeps the screen
     * open after the save.
     */
    override fun onScrollStateChange(view: NumberPicker?, scrollState: Int) {
        if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
            saveConfig(false)
        }
    }

    /**
     * The picker is matched by identity against each wheel. Example: a value of 50 gives 255 * 0.5
     * = 127.5, truncated to 127.
     */
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // Wheel values are percentages; channels are scaled to 0..255
        when (picker) {
            requireView().findViewById<Wheel>(R.id.w_wheel) -> {
                wProgress = newVal
                currentW = (255 * (newVal / 100.0)).toInt()
            }

            requireView().findViewById<Wheel>(R.id.r_wheel) -> {
                rProgress = newVal
                currentR = (255 * (newVal / 100.0)).toInt()
            }

            requireView().findViewById<Wheel>(R.id.g_wheel) -> {
                gProgress = newVal
                currentG = (255 * (newVal / 100.0)).toInt()
            }

            requireView().findViewById<Wheel>(R.id.b_wheel) -> {
                bProgress = newVal
                currentB = (255 * (newVal / 100.0)).toInt()
            }
        }
        // Example: R=255, G=127, B=0 gives 0xFFFF7F00. The alpha is fixed at 0xFF so the preview
        // is always opaque.
        currentColor = (0xFF shl 24) or (currentR shl 16) or (currentG shl 8) or currentB
        colorDrawable.setColor(currentColor)
        requireView().findViewById<ImageView>(R.id.lampPreviewView).setBackgroundDrawable(colorDrawable)
    }

    private fun loadData() {
        // showLoading is called here, again with false when the request is subscribed, and
        // hideLoading runs after the request ends either way.
        showLoading()
        AppApi.getCustomLightViewSetting((deviceInfo as DeviceInfo).userEquipmentId!!)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading(false) }
            .doAfterTerminate { hideLoading() }
            .subscribe(
                { result, error ->
                    if (error != null) {
                        error.printStackTrace()
                        // Without a loaded setting the screen has nothing to edit, so a load
                        // failure shows a toast and closes the activity unless it is already
                        // finishing.
                        ToastUtil.show("加载配置失败")
                        if (activity != null && !activity!!.isFinishing) {
                            activity?.finish()
                        }
                        return@subscribe
                    }
                    // Drops the result once the activity is gone, so bindData never touches a view
                    // that has been torn down.
                    if (activity == null || activity!!.isFinishing) {
                        return@subscribe
                    }
                    if (result.success()) {
                        // A null data or dataInfo reaches bindData as null, which then leaves
                        // every wheel and field at 0.
                        val dataInfo = result.data?.dataInfo
                        bindData(dataInfo)
                    } else {
                        ToastUtil.show(result.message)
                        activity?.finish()
                    }
                }
            )
    }

    private fun bindData(data: List<DeviceConfig>?) {
        if (data.isNullOrEmpty()) {
            return
        }
        // Only the first entry of the list is used; any others are ignored.
        val deviceConfig = data[0]
        requireView().findViewById<Wheel>(R.id.w_wheel).value = deviceConfig.w
        requireView().findViewById<Wheel>(R.id.r_wheel).value = deviceConfig.r
        requireView().findViewById<Wheel>(R.id.g_wheel).value = deviceConfig.g
        requireView().findViewById<Wheel>(R.id.b_wheel).value = deviceConfig.b

        // The percentage and scaled fields are set here directly so that they match the wheels and
        // a later save sends the loaded values.
        rProgress = deviceConfig.r
        gProgress = deviceConfig.g
        bProgress = deviceConfig.b
        wProgress = deviceConfig.w

        // Same scaling as onValueChange with the steps reordered. For example, 40 / 100.0 * 255 =
        // 102, and 100 gives 255.
        currentW = (deviceConfig.w / 100.0 * 255).toInt()
        currentR = (deviceConfig.r / 100.0 * 255).toInt()
        currentG = (deviceConfig.g / 100.0 * 255).toInt()
        currentB = (deviceConfig.b / 100.0 * 255).toInt()

        currentColor = (0xFF shl 24) or (currentR shl 16) or (currentG shl 8) or currentB
        colorDrawable.setColor(currentColor)
        requireView().findViewById<ImageView>(R.id.lampPreviewView).setBackgroundDrawable(colorDrawable)
    }

    private fun injectView() {
        requireActivity().title = "照明设备"
        val decorView = requireActivity().window.decorView
        // The right navigation text saves with isFinish true, so the activity closes once both
        // requests succeed.
        decorView.findViewById<TextView>(R.id.navRightText).text = "使用"
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
            saveConfig(true)
        }
        // Gives the preview drawable a square 30dp bounds before the first color is applied.
        val colorSize = DensityUtil.dip2px(30.0f)
        colorDrawable.setBounds(0, 0, colorSize, colorSize)
        requireView().findViewById<ImageView>(R.id.lampPreviewView).setBackgroundDrawable(colorDrawable)
    }

    /**
     * Sends the current four percentages together with the fixed isOpenTimeSet "0", type id 3 and
     * the given lightViewID. On an error it only logs and hides the loading indicator.
     */
    private fun settingCurFunctionLightData(lightViewID: String, isFinish: Boolean) {
        val userEquipmentID = (deviceInfo as DeviceInfo).userEquipmentId!!
        AppApi.updateEquipmentConfig(
            userEquipmentID = userEquipmentID,
            isOpenTimeSet = "0",
            equitpmenttypeid = 3,
            r = rProgress,
            g = gProgress,
            b = bProgress,
            w = wProgress,
            lightViewID = lightViewID
        ).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading(false) }
            .doAfterTerminate { hideLoading() }
            .subscribe(
                { result, error ->
                    hideLoading()
                    if (error != null) {
                        error.printStackTrace()
                        hideLoading()
                        return@subscribe
                    }
                    if (activity == null || activity!!.isFinishing) {
                        return@subscribe
                    }
                    // On success the activity closes only when isFinish is true; on failure the
                    // server message is shown as a toast.
                    if (result.success()) {
                        if (!result.success()) {
                            ToastUtil.show(result.message)
                        } else {
                            if (isFinish) {
                                activity?.finish()
                            }
                        }
                    } else {
                        ToastUtil.show(result.message)
                    }
                }
            )
    }

    /**
     * This is the first of two chained requests. It stores the custom setting, with each
     * percentage sent as a string. An error or a failed result shows a toast and stops the chain
     * there.
     */
    private fun saveConfig(isFinish: Boolean) {
        showLoading()
        AppApi.updateCustomLightViewSetting((deviceInfo as DeviceInfo).userEquipmentId!!, "$wProgress", "$rProgress", "$gProgress", "$bProgress")
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { hideLoading() }
            .subscribe { result, error ->
                if (error != null) {
                    error.printStackTrace()
                    ToastUtil.show("保存失败")
                    hideLoading()
                    return@subscribe
                }
                if (activity == null || activity!!.isFinishing) {
                    return@subscribe
                }
                if (!result.success()) {
                    ToastUtil.show(result.message)
                } else {
                    // The apply step runs only after the store step succeeds and while the
                    // activity is still alive, and it passes isFinish through unchanged.
                    settingCurFunctionLightData("-1", isFinish)
                }
            }
    }
}
