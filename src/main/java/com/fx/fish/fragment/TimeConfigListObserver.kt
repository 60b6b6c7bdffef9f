/*
 * Receives the schedule-list reply for SwitchControlListFragment and wires that fragment's list.
 * Errors, a finishing activity, a null result or null data stop it early. Otherwise it refills the
 * adapter and sets up three handlers: delete (a server call, then local removal), add (a blank
 * TimeSetConfig) and item tap (edit that entry).
 */
package com.fx.fish.fragment

import android.widget.ListView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.entity.TimeSetConfig
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class TimeConfigListObserver(private val fragment: SwitchControlListFragment) : BiConsumer<BaseResult<DataInfo<TimeSetConfig>>?, Throwable?> {

    @Throws(Exception::class)
    override fun accept(result: BaseResult<DataInfo<TimeSetConfig>>?, e: Throwable?) {
        if (null != e) {
            e.printStackTrace()
            return
        }
        // Checked before touching views, since the reply can arrive after the activity is gone.
        if (null == fragment.activity || fragment.activity!!.isFinishing) return
        if (null == result) return
        if (null == result.data) return
        // Kept on the fragment as well as loaded into the adapter; the cast below assumes the list
        // is non-null.
        fragment.configList = result.data!!.dataInfo
        val mListView = fragment.view!!.findViewById<ListView>(R.id.mListView)
        mListView.adapter = fragment.mAdapter
        // Clearing first makes each reload replace the rows instead of appending.
        fragment.mAdapter.clear()
        fragment.mAdapter.suffix = fragment.suffix
        fragment.mAdapter.addAll(fragment.configList as List<TimeSetConfig>)
        fragment.mAdapter.setonDeleteClickListener { position ->
            val item: TimeSetConfig? = fragment.mAdapter.getItem(position)
            // An entry with no id was never saved, so nothing is sent to the server; only a toast
            // is shown.
            if (item?.id != null) {
                AppApi.delEquipmentTimeConfig(item.id!!).singleOrError().observeOn(
                    AndroidSchedulers.mainThread()
                ).doOnSubscribe { fragment.showLoading(false) }?.subscribe { deleteResult, error ->
                    fragment.hideLoading()
                    if (null != error) {
                        error.printStackTrace()
                        return@subscribe
                    }
                    if (fragment.activity == null || fragment.activity!!.isFinishing) {
                        return@subscribe
                    }
                    ToastUtil.show(deleteResult.message)
                    // The row is removed locally only when the server reports success, so the list
                    // matches the server without a reload.
                    if (deleteResult.success()) fragment.mAdapter.remove(item)
                }
            } else {
                ToastUtil.show("尚未成功保存的数据")
            }
        }
        val addControl = fragment.view!!.findViewById<TextView>(R.id.addControl)
        // A fresh TimeSetConfig opens the editor for a new entry.
        addControl.setOnClickListener { fragment.showTimeConfig(TimeSetConfig()) }
        val listView = fragment.view!!.findViewById<ListView>(R.id.mListView)
        listView.setOnItemClickListener { parent, view, position, id ->
            val item = fragment.mAdapter.getItem(position)
            fragment.showTimeConfig(item)
        }
    }
}
