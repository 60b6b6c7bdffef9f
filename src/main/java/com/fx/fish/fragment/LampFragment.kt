/*
 * Shows one lighting device's screen. It reads a DeviceInfo from its arguments and, on each
 * resume, loads three things from AppApi: the device's light view templates, the time config
 * models and the device's current config. It then fills a grid of image tiles and labels from
 * them. Tile clicks and the timer switch send updates through updateEquipmentConfig or
 * addTimeConfigModel and then reload the config, so the screen rebinds from the server's answer.
 * The rProgress..wProgress fields, deviceConfig and isFirstSaveConfig are shared state: bindData
 * writes them, the jump methods pass them to sub-screens hosted in AppFragmentActivity, and
 * saveConfig sends them back.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ScreenInfo
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.RoundTransform
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.entity.LampTemplateData
import com.fx.fish.entity.LampViewTemplate
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.Utils
import com.fx.fish.utils.crop.Crop
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import java.io.File
import java.io.Serializable

/**
 * Each network callback here checks that the host activity still exists and is not finishing
 * before it touches views, because a response can arrive after the user has left. The views
 * themselves are still read with view!!, so those checks must stay ahead of any view access that
 * is added.
 */
class LampFragment : BaseFragment() {
    /**红色(r)**/
    private var rProgress: Int = 0
    /**绿色(g)**/
    private var gProgress: Int = 0
    /**蓝色(b)**/
    private var bProgress: Int = 0
    /**白色(w)**/
    private var wProgress: Int = 0

    /**
     * Resolved on first access from the fragment arguments under
     * DeviceHomeFragment.DEVICE_DATA_KEY. arguments!! throws if the fragment was created without a
     * Bundle. It is typed as Serializable so onViewCreated can test it is a DeviceInfo. Later
     * methods cast it with "as DeviceInfo" and rely on that test having passed.
     */
    private val deviceInfo: Serializable? by lazy {
        arguments!!.getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY)
    }

    /**
     * Inflates with a null parent, so the layout root gets no parent layout params at inflation
     * time. inflater!! expects the framework to pass a non-null inflater.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.lamp_layout, null)
    }

    /**
     * Sets up the screen only when the argument is a DeviceInfo. Any other value, including null,
     * closes the host activity right away.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //照明设备
        if (deviceInfo is DeviceInfo) {
            // finish() does not return from this method, so with a null or empty userEquipmentId
            // the title, sizing and listeners below are still set up.
            if ((deviceInfo as DeviceInfo).userEquipmentId.isNullOrEmpty()) {
                activity!!.finish()
            }
            // Sets the host title and swaps the host activity's navRightIcon to the camera
            // drawable. initListener makes that icon the entry point for picking an image.
            activity!!.setTitle("照明设备")

            (activity!!.findViewById(R.id.navRightIcon) as ImageView).setImageResource(R.drawable.xiangji)
            // Tile side in pixels is the screen width minus dip2px(76f), split four ways with
            // integer division. For example, on a 1080 px wide screen where dip2px returns 228,
            // width = (1080 - 228) / 4 = 213. It must be set before initIVLayotuParams, which
            // reads it.
            width = (ScreenInfo.instance.screenWidth - DensityUtil.dip2px(76f)) / 4
            initIVLayotuParams()

            // Listeners are attached once per view creation. The data they act on comes from tags
            // that the bind methods set later, after each load.
            initListener()
        } else {
            activity!!.finish()
        }
    }

    private fun onAvatarClick() {
        Crop.pickImage(this, Crop.REQUEST_PICK)
    }

    /**
     * Request code for the device detail screen. onActivityResult matches on it to either close
     * this screen or update the on/off label.
     */
    private val DEVICE_DETAIL_REQUEST_ID = 103
    /**
     * Shared by the ecological setting list and the light template list, so results from both
     * screens reach the same branch of onActivityResult.
     */
    private val DEVICE_VIEW_REQUEST_ID = 104

    /**
     * Wires every clickable part of the layout. The tile listeners cast the view's tag, which
     * bindEcologicalSettingData or bindFunctionLightData set, so each tile expects a bind to have
     * stored its item before it is clicked.
     */
    private fun initListener() {
        // Opens the device detail screen with the equipment id, the fixed type value 3 and the
        // current deviceConfig, and waits for its result.
        view!!.findViewById<TextView>(R.id.productName).setOnClickListener {
            val bundle = Bundle()
            bundle.putString(DeviceDetailFragment.USER_DEVICE_ID_KEY, (deviceInfo as DeviceInfo).userEquipmentId)
            bundle.putInt(DeviceDetailFragment.DEVICE_TYPE_KEY, 3)
            bundle.putSerializable("deviceConfig", deviceConfig)

            // requestCode is the constant 103 here, so startActivityForResult is the call that
            // runs and onActivityResult receives the outcome.
            val requestCode = DEVICE_DETAIL_REQUEST_ID
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, DeviceDetailFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            if (requestCode != -1) {
                startActivityForResult(intent, DEVICE_DETAIL_REQUEST_ID)
            } else {
                startActivity(intent)
            }
        }
        // The camera icon belongs to the host activity, not to this fragment's view, so it is
        // looked up through activity!!.
        activity!!.findViewById<ImageView>(R.id.navRightIcon).setOnClickListener { onAvatarClick() }
        view!!.findViewById<LinearLayout>(R.id.timeSetView).setOnClickListener(NoOpClickListener)

        // Both light Custom tiles lead to the same screen. Only one of each Custom/More pair is
        // visible at a time, chosen by bindFunctionLightData from the list size.
        view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneCustomLayout).setOnClickListener { jumpToFunctionLightCustom() }
        view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoCustomLayout).setOnClickListener { jumpToFunctionLightCustom() }
        view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneMoreLayout).setOnClickListener { jumpToFunctionLightMore() }
        view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoMoreLayout).setOnClickListener { jumpToFunctionLightMore() }

        // Ecological Custom tiles open the lamp config screen, and More tiles open the full
        // ecological setting list. As with the light tiles, the bind method shows only one tile of
        // each pair.
        view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneCustomLayout).setOnClickListener { jumpToLampConfig() }
        view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoCustomLayout).setOnClickListener { jumpToLampConfig() }
        view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneMoreLayout).setOnClickListener { jumpToEcologicalSettingMore() }
        view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoMoreLayout).setOnClickListener { jumpToEcologicalSettingMore() }

        // Each of the six ecological tiles carries its LampTemplateData as tag, and its id!! must
        // be non-null. A click first adds that model to the device and then selects it, through
        // addCurTimeConfigModel.
        view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneOneLayout).setOnClickListener { addCurTimeConfigModel((it.tag as LampTemplateData).id!!) }
        view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneTwoLayout).setOnClickListener { addCurTimeConfigModel((it.tag as LampTemplateData).id!!) }
        view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneThreeLayout).setOnClickListener { addCurTimeConfigModel((it.tag as LampTemplateData).id!!) }
        view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneFourLayout).setOnClickListener { addCurTimeConfigModel((it.tag as LampTemplateData).id!!) }
        view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoOneLayout).setOnClickListener { addCurTimeConfigModel((it.tag as LampTemplateData).id!!) }
        view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoTwoLayout).setOnClickListener { addCurTimeConfigModel((it.tag as LampTemplateData).id!!) }

        // Each of the six light tiles carries a LampViewTemplate as tag. A click applies that
        // template's RGBW values to the device at once.
        view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneOneLayout).setOnClickListener { settingCurFunctionLightData(it.tag as LampViewTemplate) }
        view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneTwoLayout).setOnClickListener { settingCurFunctionLightData(it.tag as LampViewTemplate) }
        view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneThreeLayout).setOnClickListener { settingCurFunctionLightData(it.tag as LampViewTemplate) }
        view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneFourLayout).setOnClickListener { settingCurFunctionLightData(it.tag as LampViewTemplate) }
        view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoOneLayout).setOnClickListener { settingCurFunctionLightData(it.tag as LampViewTemplate) }
        view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoTwoLayout).setOnClickListener { settingCurFunctionLightData(it.tag as LampViewTemplate) }

        // Setting isChecked in code also fires this listener whenever the state actually changes.
        // isFirstSaveConfig lets the first such change pass without a server call. After that,
        // every change, whether it comes from the user or from code, sends saveConfig.
        view!!.findViewById<SwitchCompat>(R.id.timeSwitch).setOnCheckedChangeListener { _, isChecked ->
            if (!isFirstSaveConfig) {
                saveConfig(isChecked)
            }
            // Cleared after the first callback so only that one call is skipped. bindData also
            // clears it after its first non-empty bind, which covers a first load that leaves the
            // switch unchanged.
            isFirstSaveConfig = false
        }
    }

    /**
     * Reloads all three data sets each time the fragment resumes, which also refreshes the screen
     * after returning from any sub-screen. The three requests are started together and nothing
     * orders their responses. Each response binds only its own part of the view.
     */
    override fun onResume() {
        super.onResume()
        loadFunctionLightData()
        loadEcologicalSettingData()
        loadData()
    }

    //跳转到生态设置列表 activity
    private fun jumpToEcologicalSettingMore() {
        // Hands the list screen the device, the current config, its isOpenWarm flag and the
        // ecological name label text as shown, parentheses included.
        val bundle = Bundle()
        bundle.putSerializable("deviceInfo", deviceInfo)
        bundle.putSerializable("deviceConfig", deviceConfig)
        bundle.putInt("isOpenWarm", deviceConfig.isOpenWarm)
        bundle.putInt("isOpenWarm", deviceConfig.isOpenWarm)
        val ecologicalSettingName = view!!.findViewById<TextView>(R.id.ecologicalSettingName)
        bundle.putString("ecologicalSettingName", ecologicalSettingName.text.toString())

        // Constant 104, so the for-result branch runs. Whatever the list returns is read in
        // onActivityResult as a LampViewTemplate.
        val requestCode = DEVICE_VIEW_REQUEST_ID
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, LampEcologicalSettingMoreFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        if (requestCode != -1) {
            startActivityForResult(intent, DEVICE_VIEW_REQUEST_ID)
        } else {
            startActivity(intent)
        }
    }

    //跳转到灯光定义列表 activity
    private fun jumpToFunctionLightMore() {
        // Packs the current channel values as strings into a new LampViewTemplate under
        // "selected". The values are the ones bindData or the last list result stored, or 0 before
        // any load.
        val bundle = Bundle()
        val lampViewTemplate = LampViewTemplate()
        lampViewTemplate.B = bProgress.toString()
        lampViewTemplate.G = gProgress.toString()
        lampViewTemplate.R = rProgress.toString()
        lampViewTemplate.W = wProgress.toString()
        bundle.putSerializable("selected", lampViewTemplate)
        bundle.putSerializable("deviceInfo", deviceInfo)
        bundle.putSerializable("deviceConfig", deviceConfig)
        bundle.putInt("isOpenWarm", deviceConfig.isOpenWarm)
        // The label text includes the parentheses that bindData wraps around the light view name.
        val functionLightName = view!!.findViewById<TextView>(R.id.functionLightName)
        bundle.putString("functionLightName", functionLightName.text.toString())

        val requestCode = DEVICE_VIEW_REQUEST_ID
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, LampViewTemplateFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        if (requestCode != -1) {
            startActivityForResult(intent, DEVICE_VIEW_REQUEST_ID)
        } else {
            startActivity(intent)
        }
    }

    //跳转到灯光自定义界面
    private fun jumpToFunctionLightCustom() {
        val bundle = Bundle()
        // Passes the device under the same DEVICE_DATA_KEY this fragment reads its own argument
        // from. No result is expected; onResume reloads when the user returns.
        bundle.putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, deviceInfo)
        bundle.putSerializable("deviceConfig", deviceConfig)

        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, LampCustomFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }

    //跳转到灯光设置界面
    private fun jumpToLampConfig() {
        val bundle = Bundle()
        // Passes only the equipment id, under DEVICE_USER_ID_KEY, plus the current config. No
        // result is awaited; the next onResume refreshes the names.
        bundle.putString(DeviceHomeFragment.DEVICE_USER_ID_KEY, (deviceInfo as DeviceInfo).userEquipmentId)
        bundle.putSerializable("deviceConfig", deviceConfig)

        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, LampConfigFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }

    /**
     * When false, the terminate hooks of the load methods skip hideLoading. The image branch of
     * onActivityResult sets it to false before uploading, and upload sets it back to true when its
     * request ends. A load that finishes during an upload therefore leaves the loading state up.
     */
    private var showLoading = true

    //获取生态设置数据
    private fun loadEcologicalSettingData() {
        // singleOrError turns the request into a Single that requires exactly one emitted item;
        // none or more than one becomes an error. Results are observed on the main thread so
        // binding can touch views. The call passes no device id.
        AppApi.getTimeConfigModel()
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false) }
                .doAfterTerminate { if (showLoading) hideLoading() }
                .subscribe(object : BiConsumer<BaseResult<DataInfo<LampTemplateData>>, Throwable> {
                    // The BiConsumer form of subscribe receives either a value with a null error
                    // or a null value with an error. Errors are only printed, and the tiles keep
                    // whatever they showed before.
                    override fun accept(t: BaseResult<DataInfo<LampTemplateData>>?, error: Throwable?) {
                        if (error != null) {
                            error.printStackTrace()
                        } else {
                            // A response that arrives with no activity, or with one that is
                            // finishing, is dropped without binding.
                            if (this@LampFragment.activity == null || (this@LampFragment.activity?.isFinishing) == true) {
                                return
                            }
                            // Only data is tested here, not success(). A null data leaves the
                            // tiles untouched.
                            if (t?.data != null) {
                                Log.e("yyg", "查询结果：" + t.data!!.dataInfo.toString())
                                bindEcologicalSettingData(t.data!!.dataInfo)
                            }
                        }
                    }
                })
    }

    //获取灯光定义数据
    private fun loadFunctionLightData() {
        // userEquipmentId!! throws at the call if the id is null. This load has no doOnSubscribe
        // hook. Its terminate hook hides loading only while the activity is alive and showLoading
        // is true.
        AppApi.getLampViewTemplate((deviceInfo as DeviceInfo).userEquipmentId!!)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    if (this@LampFragment.activity == null || (this@LampFragment.activity?.isFinishing) == true) {
                        return@doAfterTerminate
                    }
                    if (showLoading) hideLoading()
                }
                .subscribe(object : BiConsumer<BaseResult<DataInfo<LampViewTemplate>>, Throwable> {
            override fun accept(t: BaseResult<DataInfo<LampViewTemplate>>?, error: Throwable?) {
                if (error != null) {
                    error.printStackTrace()
                } else {
                    if (this@LampFragment.activity == null || (this@LampFragment.activity?.isFinishing) == true) {
                        return
                    }
                    // Binds only when the server reports success and dataInfo is non-null. An
                    // empty list still reaches bindFunctionLightData and takes its zero-to-two
                    // branch.
                    if (t?.success() == true && t.data != null) {
                        t.data?.dataInfo?.let {
                            bindFunctionLightData(it)
                        }
                    }
                }
            }
        })
    }

    //绑定生态设置数据到界面
    private fun bindEcologicalSettingData(dataInfo: List<LampTemplateData>) {
        // Row one has four item slots (One..Four) plus OneCustom and OneMore. Row two has two item
        // slots (TwoOne, TwoTwo) plus TwoCustom and TwoMore. Exactly one Custom tile and one More
        // tile are shown, right after the items.
        view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneLineLayout).visibility = View.VISIBLE
        // The layout depends on the list size. With 0–2 items, row two is hidden and row one holds
        // Custom and More. With 3 items, Custom fills row one and More opens row two. With 4–6
        // items, both tiles sit in row two. With more than 6, the first six show in the 4–6
        // arrangement. For 5 items, OneOne..OneFour and TwoOne are filled and TwoCustom and
        // TwoMore show.
        if (dataInfo.size <= 6) {
            if (dataInfo.size <= 2) {
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoLineLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneCustomLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneMoreLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoCustomLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoMoreLayout).visibility = View.GONE
            } else if (dataInfo.size == 3) {
                // Three items fill OneOne..OneThree, so OneCustom takes the last place in row one
                // and TwoMore is the only tile added in row two.
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoLineLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneCustomLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneMoreLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoCustomLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoMoreLayout).visibility = View.VISIBLE
            } else {
                // Four to six items fill row one, so both Custom and More move to row two after
                // TwoOne and TwoTwo.
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoLineLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneCustomLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneMoreLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoCustomLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoMoreLayout).visibility = View.VISIBLE
            }

            //判断不同的生态节奏名称
            for (i in dataInfo.indices) when (i) {
                // Each index fills one fixed slot. The slot becomes visible, Picasso loads BIGPIC
                // through RoundTransform with the piture placeholder, modeName goes to the label,
                // and the item is stored as the tag the click listener reads. Slots past the list
                // size are not touched, so they keep the visibility given by the layout or by an
                // earlier bind.
                0 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneOneLayout).visibility = View.VISIBLE
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneOneIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingOneOneTV).text = dataInfo[i].modeName
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneOneLayout).tag = dataInfo[i]
                }

                1 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneTwoLayout).visibility = View.VISIBLE
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneTwoIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingOneTwoTV).text = dataInfo[i].modeName
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneTwoLayout).tag = dataInfo[i]
                }

                2 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneThreeLayout).visibility = View.VISIBLE
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneThreeIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingOneThreeTV).text = dataInfo[i].modeName
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneThreeLayout).tag = dataInfo[i]
                }

                3 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneFourLayout).visibility = View.VISIBLE
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneFourIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingOneFourTV).text = dataInfo[i].modeName
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneFourLayout).tag = dataInfo[i]
                }

                4 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoOneLayout).visibility = View.VISIBLE
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingTwoOneIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingTwoOneTV).text = dataInfo[i].modeName
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoOneLayout).tag = dataInfo[i]
                }

                5 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoTwoLayout).visibility = View.VISIBLE
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingTwoTwoIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingTwoTwoTV).text = dataInfo[i].modeName
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoTwoLayout).tag = dataInfo[i]
                }
            }
        } else {
            // More than six items: only indices 0..5 are shown here, and the remaining entries are
            // reached through the More tile.
            view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneLineLayout).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoLineLayout).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneCustomLayout).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneMoreLayout).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoCustomLayout).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoMoreLayout).visibility = View.VISIBLE

            // This branch has at least seven entries, so indices 0..5 are all within range.
            for (i in 0..5) when (i) {
                0 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneOneLayout).visibility = View.VISIBLE
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneOneIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingOneOneTV).text = dataInfo[i].modeName
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneOneLayout).tag = dataInfo[i]
                }

                1 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneTwoLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneTwoLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneTwoIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingOneTwoTV).text = dataInfo[i].modeName
                }

                2 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneThreeLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneThreeLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneThreeIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingOneThreeTV).text = dataInfo[i].modeName
                }

                3 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneFourLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneFourLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneFourIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingOneFourTV).text = dataInfo[i].modeName
                }

                4 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoOneLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoOneLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingTwoOneIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingTwoOneTV).text = dataInfo[i].modeName
                }

                5 -> {
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoTwoLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoTwoLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].BIGPIC).transform(RoundTransform(activity!!, dataInfo[i].BIGPIC)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mEcologicalSettingTwoTwoIV))
                    view!!.findViewById<TextView>(R.id.mEcologicalSettingTwoTwoTV).text = dataInfo[i].modeName
                }
            }
        }
    }

    /**
     * Side length in pixels for the square tiles, computed in onViewCreated. It is 0 until then.
     */
    private var width: Int = 0

    /**
     * Item images and the Custom/More containers get width × width, and the icons inside
     * Custom/More get half that. With width 213, those icons are 106 px square after integer
     * division.
     */
    private fun initIVLayotuParams() {
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneOneIV))
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneTwoIV))
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneThreeIV))
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneFourIV))
        initIVLayoutParams(view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneCustomLayout))
        initIVLayoutParams(view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingOneMoreLayout))
        initIVLayoutParamsTwo(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneCustomIV))
        initIVLayoutParamsTwo(view!!.findViewById<ImageView>(R.id.mEcologicalSettingOneMoreIV))
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mEcologicalSettingTwoOneIV))
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mEcologicalSettingTwoTwoIV))
        initIVLayoutParams(view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoCustomLayout))
        initIVLayoutParams(view!!.findViewById<LinearLayout>(R.id.mEcologicalSettingTwoMoreLayout))
        initIVLayoutParamsTwo(view!!.findViewById<ImageView>(R.id.mEcologicalSettingTwoCustomIV))
        initIVLayoutParamsTwo(view!!.findViewById<ImageView>(R.id.mEcologicalSettingTwoMoreIV))
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mFunctionLightOneOneIV))
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mFunctionLightOneTwoIV))
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mFunctionLightOneThreeIV))
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mFunctionLightOneFourIV))
        initIVLayoutParams(view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneMoreLayout))
        initIVLayoutParams(view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneCustomLayout))
        initIVLayoutParamsTwo(view!!.findViewById<ImageView>(R.id.mFunctionLightOneCustomIV))
        initIVLayoutParamsTwo(view!!.findViewById<ImageView>(R.id.mFunctionLightOneMoreIV))
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mFunctionLightTwoOneIV))
        initIVLayoutParams(view!!.findViewById<ImageView>(R.id.mFunctionLightTwoTwoIV))
        initIVLayoutParams(view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoMoreLayout))
        initIVLayoutParams(view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoCustomLayout))
        initIVLayoutParamsTwo(view!!.findViewById<ImageView>(R.id.mFunctionLightTwoCustomIV))
        initIVLayoutParamsTwo(view!!.findViewById<ImageView>(R.id.mFunctionLightTwoMoreIV))

    }

    /**
     * The cast requires the view's parent to be a LinearLayout; any other parent throws
     * ClassCastException. Assigning layoutParams back makes the view request a new layout with the
     * new size.
     */
    private fun initIVLayoutParams(view: View) {
        val layoutParams = view.layoutParams as LinearLayout.LayoutParams
        layoutParams.width = width
        layoutParams.height = width
        view.layoutParams = layoutParams
    }

    /**
     * Same as initIVLayoutParams at half the side. Integer division drops the odd pixel, so 213
     * becomes 106.
     */
    private fun initIVLayoutParamsTwo(view: View) {
        val layoutParams = view.layoutParams as LinearLayout.LayoutParams
        layoutParams.width = width / 2
        layoutParams.height = width / 2
        view.layoutParams = layoutParams
    }

    //绑定灯光定义数据到界面
    private fun bindFunctionLightData(dataInfo: List<LampViewTemplate>) {
        // Follows the same size rules and slot placement as bindEcologicalSettingData, applied to
        // the light tiles with THUMBNAIL as the image and TITLE as the label.
        view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneLineLayout).visibility = View.VISIBLE
        // Example: 2 templates fill OneOne and OneTwo, row two stays hidden, and OneCustom and
        // OneMore appear in row one.
        if (dataInfo.size <= 6) {
            if (dataInfo.size <= 2) {
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoLineLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneCustomLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneMoreLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoCustomLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoMoreLayout).visibility = View.GONE
            } else if (dataInfo.size == 3) {
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoLineLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneCustomLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneMoreLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoCustomLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoMoreLayout).visibility = View.VISIBLE
            } else {
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoLineLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneCustomLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneMoreLayout).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoCustomLayout).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoMoreLayout).visibility = View.VISIBLE
            }

            //判断不同的灯光定义名称
            for (i in dataInfo.indices) when (i) {
                // The tag stored here is the LampViewTemplate that settingCurFunctionLightData
                // receives when this tile is clicked.
                0 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneOneLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneOneLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightOneOneIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightOneOneTV).text = dataInfo[i].TITLE
                }

                1 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneTwoLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneTwoLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightOneTwoIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightOneTwoTV).text = dataInfo[i].TITLE
                }

                2 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneThreeLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneThreeLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightOneThreeIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightOneThreeTV).text = dataInfo[i].TITLE
                }

                3 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneFourLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneFourLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightOneFourIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightOneFourTV).text = dataInfo[i].TITLE
                }

                4 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoOneLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoOneLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightTwoOneIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightTwoOneTV).text = dataInfo[i].TITLE
                }

                5 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoTwoLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoTwoLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightTwoTwoIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightTwoTwoTV).text = dataInfo[i].TITLE
                }
            }
        } else {
            // More than six templates: the first six are shown in the two-row arrangement, and the
            // rest are reached through TwoMore.
            view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneLineLayout).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoLineLayout).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneCustomLayout).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneMoreLayout).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoCustomLayout).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoMoreLayout).visibility = View.VISIBLE

            // At least seven entries exist in this branch, so indices 0..5 are all within range.
            for (i in 0..5) when (i) {
                0 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneOneLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneOneLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightOneOneIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightOneOneTV).text = dataInfo[i].TITLE
                }

                1 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneTwoLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneTwoLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightOneTwoIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightOneTwoTV).text = dataInfo[i].TITLE
                }

                2 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneThreeLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneThreeLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightOneThreeIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightOneThreeTV).text = dataInfo[i].TITLE
                }

                3 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneFourLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightOneFourLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightOneFourIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightOneFourTV).text = dataInfo[i].TITLE
                }

                4 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoOneLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoOneLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightTwoOneIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightTwoOneTV).text = dataInfo[i].TITLE
                }

                5 -> {
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoTwoLayout).visibility = View.VISIBLE
                    view!!.findViewById<LinearLayout>(R.id.mFunctionLightTwoTwoLayout).tag = dataInfo[i]
                    Picasso.with(context).load(dataInfo[i].THUMBNAIL).transform(RoundTransform(activity!!, dataInfo[i].THUMBNAIL)).placeholder(R.drawable.piture).into(view!!.findViewById<ImageView>(R.id.mFunctionLightTwoTwoIV))
                    view!!.findViewById<TextView>(R.id.mFunctionLightTwoTwoTV).text = dataInfo[i].TITLE
                }
            }
        }
    }

    private val REQUEST_CODE = 100

    private val cacheDir: File by lazy {
        context!!.cacheDir
    }
    private var destination: Uri? = null
    private var cropped: File? = null

    /**
     * True until the first bind finishes or the switch first fires. While it is true, the switch
     * listener skips saveConfig, so the first programmatic isChecked in bindData does not send a
     * save.
     */
    private var isFirstSaveConfig = true

    //获取灯配置数据
    private fun loadData() {
        // Loads the device's config. A failed request or a non-success answer closes the host
        // activity after a toast, since the tiles and labels here depend on that config.
        AppApi.getUserEquipmentConfig((deviceInfo as DeviceInfo).userEquipmentId!!)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false) }
                .doAfterTerminate { if (showLoading) hideLoading() }
                .subscribe(object : BiConsumer<BaseResult<DataInfo<DeviceConfig>>, Throwable> {
                    override fun accept(t: BaseResult<DataInfo<DeviceConfig>>?, error: Throwable?) {
                        // On error the message is a fixed toast. The activity is closed only if it
                        // still exists and is not already finishing; a null activity makes the
                        // comparison false.
                        if (error != null) {
                            error.printStackTrace()
                            ToastUtil.show("加载配置失败")
                            if (this@LampFragment.activity?.isFinishing == false) {
                                activity!!.finish()
                            }
                        } else {
                            if (this@LampFragment.activity?.isFinishing == false) {
                                // With no error, RxJava delivers a non-null value, which t!!
                                // relies on. A non-success answer shows the server message and
                                // closes the host activity.
                                if (t!!.success()) {
                                    val list = t.data?.dataInfo
                                    bindData(list)
                                } else {
                                    ToastUtil.show(t.message)
                                    activity!!.finish()
                                }
                                // Set after any processed response, on success and on server
                                // failure alike.
                                init = true
                            }
                        }
                    }
                })
    }

    /**
     * Set to true by loadData once a config response has been processed.
     */
    private var init = false

    //绑定配置数据到界面
    private fun bindData(data: List<DeviceConfig>?) {
        // A null or empty list changes nothing, including isFirstSaveConfig. Only the first
        // element is used.
        if (data != null && !data.isEmpty()) {
            val get = data[0]
            // Replaces the default config object, so later jumps and onActivityResult work on the
            // server's values.
            deviceConfig = get
            // Channel values are copied before the switch is set, so if setting the switch
            // triggers saveConfig, that call sends these fresh values.
            rProgress = get.r
            gProgress = get.g
            bProgress = get.b
            wProgress = get.w

            view!!.findViewById<TextView>(R.id.productName).text = (deviceInfo as DeviceInfo).name
            // Names are shown inside full-width parentheses. The jump methods later pass this
            // text, parentheses included, to the list screens.
            view!!.findViewById<TextView>(R.id.ecologicalSettingName).text = "（${get.timeConfigModelName}）"
            view!!.findViewById<TextView>(R.id.functionLightName).text = "（${get.lightViewName}）"
            // isOpenWarm 1 shows the on label; any other value shows the off label.
            view!!.findViewById<TextView>(R.id.deviceStatusView).text = if (get.isOpenWarm == 1) "已开启" else "已关闭"

            // If this changes the switch state and isFirstSaveConfig is already false, the
            // listener calls saveConfig with the new state. For example, after
            // settingCurFunctionLightData sends isOpenTimeSet "0", the reload unchecks a checked
            // switch, which sends saveConfig(false) with the just-loaded channels. That call's own
            // reload finds the switch already off and sends nothing more.
            view!!.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked = get.isOpenTimeSet == 1

            // Cleared only after the first non-empty bind. An empty config list leaves it set.
            isFirstSaveConfig = false
        }
    }

    /**
     * Starts as a default-constructed DeviceConfig, so screens opened before the first load
     * receive default values.
     */
    private var deviceConfig = DeviceConfig()

    /**
     * Handles three kinds of results: the device detail screen, the two list screens that share
     * DEVICE_VIEW_REQUEST_ID, and the image picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DEVICE_DETAIL_REQUEST_ID) {
            // RESULT_OK from the detail screen closes this screen as well.
            if (resultCode == Activity.RESULT_OK) {
                activity!!.finish()
            } else if (resultCode == DeviceDetailFragment.DEVICE_STATUS_CHANGE_RESULT_CODE && data != null) {
                // Maps the returned boolean to 1 or 0, then updates the local config and the label
                // without a reload.
                val isOpen = if (data.getBooleanExtra(DeviceDetailFragment.DEVICE_STATUS_KEY, false)) 1 else 0
                deviceConfig.isOpenWarm = isOpen
                view!!.findViewById<TextView>(R.id.deviceStatusView).text = if (isOpen != 0) "已开启" else "已关闭"
            }
        } else if (requestCode == DEVICE_VIEW_REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The "data" extra must be a LampViewTemplate. A null channel string becomes 0,
                // and a non-numeric one throws NumberFormatException. These values only change the
                // local fields. onResume follows this callback, and its loadData overwrites them
                // with the server's values once a non-empty config arrives.
                val lampViewTemplate = data.getSerializableExtra("data") as LampViewTemplate
                wProgress = if (lampViewTemplate.W != null) Integer.parseInt(lampViewTemplate.W) else 0
                rProgress = if (lampViewTemplate.R != null) Integer.parseInt(lampViewTemplate.R) else 0
                gProgress = if (lampViewTemplate.G != null) Integer.parseInt(lampViewTemplate.G) else 0
                bProgress = if (lampViewTemplate.B != null) Integer.parseInt(lampViewTemplate.B) else 0
            }
        } else if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK && data?.data != null) {
            // Keeps the loads that finish during the upload from hiding loading. upload sets the
            // flag back to true.
            showLoading = false
            // Starts the crop screen from the picked image's URI, with a file path from
            // Crop.genTmpImagePath as the output. The lines below run in the same call, and each
            // compression step and the final read use the path returned by its own genTmpImagePath
            // call.
            Crop.of(data.data, Uri.fromFile(File(Crop.genTmpImagePath()))).start(context, this)
            val cropPath = Crop.genTmpImagePath()
            Utils.sizeCompress(cropPath)
            val qualityCompressPath = Crop.genTmpImagePath()
            Utils.qualityCompress(qualityCompressPath)
            val file = File(Crop.genTmpImagePath())
            // The file is encoded by Utils.imgBase64, and upload sends the resulting string for
            // this equipment.
            val base64 = Utils.imgBase64(file)
            upload(base64)
        }
    }

    /**
     * Uploads the image string for this equipment. On success, the returned imageData is decoded
     * to a Bitmap and shown in an ImageDialogFragment.
     */
    private fun upload(imageString: String) {
        showLoading()
        AppApi.uploadImgage((deviceInfo as DeviceInfo).userEquipmentId!!, imageString).singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    hideLoading()
                    // Restores showLoading when the upload ends, on success or failure, so the
                    // load methods hide loading again.
                    showLoading = true
                }
                .subscribe(object : BiConsumer<BaseResult<Any>, Throwable> {
                    override fun accept(t: BaseResult<Any>?, error: Throwable?) {
                        if (error != null) {
                            error.printStackTrace()
                        } else {
                            if (this@LampFragment.activity == null || this@LampFragment.activity?.isFinishing == true) {
                                return
                            }
                            if (t!!.success()) {
                                // A null imageData gives a null bitmap, which is passed to the
                                // dialog as is.
                                val bitmap = if (t.imageData != null) Utils.stringtoBitmap(t.imageData!!) else null
                                val imageDialogFragment = ImageDialogFragment()
                                imageDialogFragment.setBitmap(bitmap)
                                imageDialogFragment.show(childFragmentManager, "")
                            }
                        }

                    }
                })
    }

    //保存灯设备配置信息
    private fun saveConfig(isOpenTimeSet: Boolean) {
        // Sends the current channel values and the switch state to the device config. openTimeSet
        // is "1" when the switch is checked and "0" otherwise.
        showLoading()
        val openTimeSet = if (isOpenTimeSet) "1" else "0"
        AppApi.updateEquipmentConfig((deviceInfo as DeviceInfo).userEquipmentId!!, equitpmenttypeid = 3, r = rProgress, g = gProgress, b = bProgress, w = wProgress, isOpenTimeSet = openTimeSet)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { hideLoading() }
                .subscribe(object : BiConsumer<BaseResult<Any>, Throwable> {
                    override fun accept(t: BaseResult<Any>?, error: Throwable?) {
                        if (error != null) {
                            error.printStackTrace()
                        } else {
                            if (this@LampFragment.activity?.isFinishing == false) {
                                if (t!!.success()) {
                                    // Only a successful save updates the local isOpenTimeSet.
                                    deviceConfig.isOpenTimeSet = Integer.parseInt(openTimeSet)
                                }
                                // The config is reloaded whether or not the save succeeded, so the
                                // switch is set back to the server's state, and then the server
                                // message is toasted.
                                loadData()
                                ToastUtil.show(t!!.message)
                            }
                        }
                    }
                })
    }

    //设置当前选中的生态设置
    private fun settingCurEcologicalSettingData(timeConfigModelID: String) {
        // Selects a time config model for the device while sending the current isOpenTimeSet
        // unchanged.
        showLoading()
        AppApi.updateEquipmentConfig((deviceInfo as DeviceInfo).userEquipmentId!!, equitpmenttypeid = 3, timeConfigModelID = timeConfigModelID, isOpenTimeSet = deviceConfig.isOpenTimeSet.toString())
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false) }
                .doAfterTerminate { hideLoading() }
                .subscribe(object : BiConsumer<BaseResult<Any>, Throwable> {
                    override fun accept(t: BaseResult<Any>?, error: Throwable?) {
                        // hideLoading is called here, again on error, and once more by
                        // doAfterTerminate.
                        hideLoading()
                        if (error != null) {
                            error.printStackTrace()
                            hideLoading()
                        } else {
                            if (this@LampFragment.activity?.isFinishing == false) {
                                if (t!!.success()) {
                                    // If the switch is off, checking it in code fires the
                                    // listener, which calls saveConfig(true), and saveConfig then
                                    // reloads. If the switch is already on, loadData runs directly
                                    // to refresh the names. Either path ends in a config reload.
                                    if (!view!!.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked) {
                                        view!!.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked = true
                                    } else {
                                        loadData()
                                    }
                                } else {
                                    ToastUtil.show(t!!.message)
                                }
                            }
                        }
                    }
                })
    }

    //提交生态设置数据
    private fun addCurTimeConfigModel(timeConfigModelID: String) {
        // Two steps: addTimeConfigModel registers the model for this device, and only on success
        // does settingCurEcologicalSettingData select it.
        showLoading()
        // doAfterSuccess sits before observeOn, so its hideLoading runs on the thread that emitted
        // the result rather than on the main thread.
        AppApi.addTimeConfigModel((deviceInfo as DeviceInfo).userEquipmentId!!, modelID = timeConfigModelID)
                .singleOrError()
                .doAfterSuccess { hideLoading() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BiConsumer<BaseResult<DataInfo<Map<*, *>>>, Throwable> {
                    override fun accept(t: BaseResult<DataInfo<Map<*, *>>>?, error: Throwable?) {
                        if (error != null) {
                            // On error only the error message is shown, and the request is not
                            // retried.
                            ToastUtil.show(error.message)
                            hideLoading()
                        } else {
                            if (this@LampFragment.activity?.isFinishing == false) {
                                if (t!!.success()) {
                                    // Chains into the selection request, which shows its own
                                    // loading state and ends in a config reload.
                                    settingCurEcologicalSettingData(timeConfigModelID)
                                } else {
                                    ToastUtil.show(t.message)
                                }
                                hideLoading()
                            }
                        }
                    }
                })
    }

    //设置当前选中的灯光设置
    private fun settingCurFunctionLightData(lampViewTemplate: LampViewTemplate) {
        // Applies a light template at once. Its R, G, B and W strings are parsed; each must be
        // non-null and numeric, or the click throws before any request is sent. They are sent with
        // the template ID, and isOpenTimeSet is always sent as "0".
        showLoading()
        AppApi.updateEquipmentConfig((deviceInfo as DeviceInfo).userEquipmentId!!, equitpmenttypeid = 3, r = Integer.parseInt(lampViewTemplate.R!!), g = Integer.parseInt(lampViewTemplate.G!!), b = Integer.parseInt(lampViewTemplate.B!!), w = Integer.parseInt(lampViewTemplate.W!!), lightViewID = lampViewTemplate.ID, isOpenTimeSet = "0")
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false) }
                .doAfterTerminate { hideLoading() }
                .subscribe(object : BiConsumer<BaseResult<Any>, Throwable> {
                    override fun accept(t: BaseResult<Any>?, error: Throwable?) {
                        hideLoading()
                        if (error != null) {
                            error.printStackTrace()
                            hideLoading()
                        } else {
                            if (this@LampFragment.activity?.isFinishing == false) {
                                // On success, the config reload rebinds the switch. bindData
                                // explains how that can trigger one more saveConfig.
                                if (t!!.success()) {
                                    loadData()
                                } else {
                                    ToastUtil.show(t!!.message)
                                }
                            }
                        }
                    }
                })
    }

}
