/*
 * Shows a paged list of messages filtered by type and source id, loads the next page when the user
 * scrolls to the bottom, and opens a tapped message's detail URL in a web view screen. refresh and
 * onScrollStateChanged share pageIndex and isRefreshing. The scroll handler raises the page only
 * while no load is running. refresh lowers it again after an error, a failed result or an empty
 * page, so the next scroll asks for the same page again.
 */
package com.fx.fish.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseListFragment
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.MessageAdapter
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers

class MessageListFragment: BaseListFragment(), AbsListView.OnScrollListener {

    val sourceID: String? by lazy {
        arguments?.getString(SOURCE_ID_KEY)
    }
    /**
     * Stays -1 when no TYPE_KEY argument is given and is passed to GetMessage unchanged.
     */
    private var mMsgType: Int = -1
    /**
     * 1-based number of the most recently requested page.
     */
    private var pageIndex = 1
    /**
     * Lazy so that context is read only after the fragment is attached.
     */
    private val mAdapter by lazy { MessageAdapter(context!!) }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        arguments?.let {
            // Set in onAttach so the type is ready before the first refresh in onViewCreated.
            this@MessageListFragment.mMsgType = it.getInt(TYPE_KEY, -1)
        }
    }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decor = activity!!.window.decorView
        decor.findViewById<TextView>(R.id.navTitle).text = "提示信息"
        listAdapter = mAdapter
        // The empty view comes from BaseListFragment's layout; its text is set only when it is a
        // TextView.
        val emptyView = listView.emptyView
        if (emptyView is TextView) {
            emptyView.text = "没有提示信息"
        }
        listView.setOnScrollListener(this)
        refresh()
    }

    private var isRefreshing = false
    private fun refresh() {
        // Blocks the scroll handler from starting a second request while this one runs.
        isRefreshing = true

        AppApi.GetMessage(pageIndex, mMsgType, sourceID)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result, error ->
                    isRefreshing = false

                    if (error != null) {
                        error.printStackTrace()
                        // Example: a scroll requests page 3 and it fails, so pageIndex drops back
                        // to 2 and the next scroll to the bottom asks for page 3 again; page 1 is
                        // never lowered.
                        if (pageIndex > 1) {
                            pageIndex -= 1
                        }
                        return@subscribe
                    }

                    // Results are dropped when the fragment is detached or its activity is
                    // finishing.
                    if (activity?.isFinishing != false)
                        return@subscribe

                    if (result.success()) {
                        if (result.data?.dataInfo.isNullOrEmpty()) {
                            if (pageIndex > 1) {
                                pageIndex -= 1
                            }
                            return@subscribe
                        }

                        // Each new page is added after the items already shown.
                        mAdapter.addAll(result.data!!.dataInfo)

                    } else {
                        if (pageIndex > 1) {
                            pageIndex -= 1
                        }
                    }
                }
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val msg = mAdapter.getItem(position)
        // Marks the message read only in the local list, then redraws it.
        msg.READSTATUS = 1
        mAdapter.notifyDataSetChanged()

        val bundle = Bundle()
        bundle.putString("url", msg.msgDetailUrl)
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Triggers only when scrolling stops with the last row on screen.
            if (view!!.lastVisiblePosition == view.count-1) {
                if (!isRefreshing) {
                    pageIndex += 1
                    refresh()
                }
            }
        }
    }

    /**
     * Required by OnScrollListener; paging relies only on scroll state changes.
     */
    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

    }

    companion object {
        const val SOURCE_ID_KEY = "source_id_key"
        const val TYPE_KEY = "type_key" // 消息的类型
    }
}
