/*
 * Fetches the help questions once, when the view is created, and lists them without paging.
 * Tapping a question opens its helpDetailUrl in BaseWebViewFragment, hosted by
 * AppFragmentActivity. A failed request is only logged, so the list stays empty and shows the
 * empty text.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseListFragment
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.HelpListAdapter
import com.fx.fish.utils.AppApi

import io.reactivex.android.schedulers.AndroidSchedulers

class HelpListFragment : BaseListFragment() {

    private val mAdapter by lazy {
        HelpListAdapter(context)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = "帮助与反馈"

        // The lazy mAdapter means the instance filled by this callback is the same one attached as
        // listAdapter below.
        AppApi.GetHelpQuestion().singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result, err ->
                    if (err != null) {
                        err.printStackTrace()
                    } else {
                        // Rows are added only while the activity is alive and not finishing, and
                        // only for a successful result.
                        if (activity != null && !activity.isFinishing && result.success()) {
                            val listInfo = result.data
                            if (listInfo != null) {
                                // Appends without clearing, because this request runs once per
                                // view creation.
                                mAdapter.addAll(listInfo.dataInfo!!)
                            }
                        }
                    }
                }

        // The list shows this text while the adapter has no rows.
        setEmptyText("暂无数据")
        listAdapter = mAdapter

        listView.setBackgroundResource(com.fx.baselibrary.R.color.viewBgColor)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        val helpListItem = mAdapter.getItem(position)

        val bundle = Bundle().apply {
            // The detail page address travels in the fragment bundle under the key "url".
            putString("url", helpListItem.helpDetailUrl)
        }

        val intent = Intent(context, AppFragmentActivity::class.java).apply {
            putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
            putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        }

        startActivity(intent)
    }
}
