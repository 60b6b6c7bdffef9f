/*
 * Shows a device's custom lamp time-period list and lets the user add, edit, delete and apply
 * periods, all tied to the device id passed in the fragment arguments. The list is refilled from
 * the server on every resume through loadData. The delete, item-click and add handlers call AppApi
 * or open LampConfigDialog, which receives this fragment. Applying is a two-step chain:
 * addCurTimeConfigModel registers the model and, only on success, settingCurEcologicalSettingData
 * turns on timed mode and closes the activity. Server replies are handled on the main thread and
 * ignored once the activity is gone or finishing.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.LampConfigAdapter
import com.fx.fish.entity.TimeSetConfig
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.LampConfigDialog
import io.reactivex.android.schedulers.AndroidSchedulers

class LampConfigFragment : BaseFragment() {
    val mAdapter by lazy { LampConfigAdapter(context!!) }

    /**
     * Read from the arguments under the key DeviceHomeFragment uses. Every server call below
     * asserts it is non-null, and onViewCreated closes the activity when it is null or empty.
     */
    private val userEquipmentId:String? by lazy {
        arguments?.getString(DeviceHomeFragment.DEVICE_USER_ID_KEY)
    }
    private val deviceConfig by lazy{
        arguments!!.getSerializable("deviceConfig")
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.lamp_config_layout,null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity=activity!!
        // Shadows the view parameter: the navigation bar views are looked up in the activity's
        // window, while the list and buttons are found through this.view.
        val view=activity.window.decorView
        view.findViewById<TextView>(R.id.navTitle).text="生态模式"
        view.findViewById<TextView>(R.id.navRightText).run {
            text="模式加载"
            visibility=View.VISIBLE
        }

        this.view!!.findViewById<ListView>(R.id.mListView).apply {
            adapter = mAdapter
        }
        mAdapter.setonDeleteClickListener {
            val timeSetConfig = mAdapter.getItem(it)
            // Rows without a server id have never been saved, so no request is sent and only a
            // notice is shown.
            if(timeSetConfig?.id!=null) {
                AppApi.delCustomTimeConfig(timeSetConfig.id!!).singleOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        showLoading(false)
                    }
                    .subscribe { t: BaseResult<Any>?, error: Throwable? ->

                        hideLoading()
                        // On failure the row stays in the list.
                        error?.run {
                            printStackTrace()
                            ToastUtil.show("删除失败")
                            return@subscribe
                        }
                        val activity = this@LampConfigFragment.activity
                        if (activity == null || activity.isFinishing) return@subscribe

                        ToastUtil.show(t!!.message)
                        // The server message is shown either way, but the row is removed locally
                        // only on success, without reloading the list.
                        if (t.success())
                            mAdapter.remove(timeSetConfig)
                    }
            }else{
                ToastUtil.show("尚未成功保存的数据")
            }

        }
        this.view!!.findViewById<ListView>(R.id.mListView)
            .setOnItemClickListener {adapterView: AdapterView<*>,view:View,position:Int,id:Long->
                showTimeConfig(mAdapter.getItem(position))
            }
        // Runs after the list listeners are attached but before the button handlers, so with no id
        // the screen closes and the right nav text and the add and use buttons get no handlers.
        if(userEquipmentId.isNullOrEmpty()){
            activity.finish()
            ToastUtil.show("参数错误")
            return
        }
        //模式加载
        view.findViewById<TextView>(R.id.navRightText).setOnClickListener {
            // Opens LampTemplateFragment inside AppFragmentActivity and passes it the same device
            // id.
            val arguments = Bundle().apply {
                putString(DeviceHomeFragment.DEVICE_USER_ID_KEY, userEquipmentId)
            }
            var intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(
                BaseConstant.FRAGMENT_NAME,
                LampTemplateFragment::class.java.name
            )
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, arguments)
            startActivity(intent)
        }
        //添加时间段
        this.view!!.findViewById<TextView>(R.id.add).setOnClickListener {
            showTimeConfig(null)
        }
        //使用设置
        this.view!!.findViewById<TextView>(R.id.use).setOnClickListener {
            // "-1" is passed as the model id to both steps of the apply chain.
            addCurTimeConfigModel("-1")
        }
    }

    private fun settingCurEcologicalSettingData(timeConfigModelID:String) {
        // Second step of the apply chain, with isOpenTimeSet "1" and equipment type 3 fixed. On
        // success the whole activity is finished, not just this fragment.
        AppApi.updateEquipmentConfig(
            userEquipmentID=userEquipmentId!!,
            isOpenTimeSet= "1",
            equitpmenttypeid = 3,
            timeConfigModelID =timeConfigModelID
            ).singleOrError().observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading(false)
            }
            .subscribe { t, error ->

                error?.run {
                    hideLoading()
                    ToastUtil.show(message)
                    return@subscribe
                }
                val activity = activity
                if (activity == null || activity.isFinishing) return@subscribe

                if (t.success()) {
                    hideLoading()
                    activity.finish()
                } else {
                    hideLoading()
                    ToastUtil.show(t.message)
                }

            }
    }

    private fun addCurTimeConfigModel(timeConfigModelID:String) {
        // This loading state stays up on success, because the second step hides it after its own
        // request finishes.
        showLoading()
        AppApi.addTimeConfigModel(userEquipmentId!!,timeConfigModelID)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { t, error ->
                error?.run {
                    ToastUtil.show(message)
                    hideLoading()
                    return@subscribe
                }
                val activity = activity
                if (activity == null || activity.isFinishing) return@subscribe
                if (t.success()) {
                    settingCurEcologicalSettingData(timeConfigModelID)
                }else{
                    ToastUtil.show(t.message)
                    hideLoading()
                }
            }
    }
    override fun onResume() {
        super.onResume()
        // Reloading on each resume picks up periods changed in the template screen or the dialog.
        loadData()
    }

    private fun showTimeConfig(item: TimeSetConfig?) {
        // The dialog gets this fragment and the device id. A null item opens it for a new period,
        // and a list row opens it for editing.
        LampConfigDialog(
            context!!,
            userEquipmentId!!,
            this
        ).apply {
            setData(item)
            show()
        }
    }

    fun loadData() {
        showLoading()
        AppApi.getCustomTimeConfig(userEquipmentId!!).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                hideLoading()
            }
            .subscribe { t, error ->
                error?.run {
                    printStackTrace()
                    return@subscribe
                }
                val activity = activity
                if (activity == null || activity.isFinishing) return@subscribe
                // When data is null the current rows are kept. Otherwise the list is replaced, not
                // merged.
                if (t.data != null) {
                    mAdapter.clear()
                    val dataInfo = t.data!!
                    mAdapter.addAll(dataInfo.dataInfo)
                }
            }
    }
}
