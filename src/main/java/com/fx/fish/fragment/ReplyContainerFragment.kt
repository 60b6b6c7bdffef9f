/*
 * Shows a paged list of replies to one comment. It loads page 1 when the view is created and loads
 * the next page when the user scrolls to the last row and the list comes to rest. innerLoadData
 * fetches a page, replaces the adapter contents for page 1 or appends for later pages, then reads
 * the first page-info entry to decide whether more pages remain. The loading and hasMore flags are
 * shared between the scroll callbacks and the fetch result, so loadMore skips overlapping requests
 * and requests past the last page.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.fragment.BaseListFragment
import com.fx.fish.adapter.ReplyListAdapter
import com.fx.fish.utils.AppApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class ReplyContainerFragment : BaseListFragment() {
    /**
     * Holds the page to request next; it advances only after a page arrives and its pageCount
     * shows more pages.
     */
    private var currentPage = 1
    private var hasMore = true
    private var loading = false
    var mLastVisiblePosition: Int = 0
    var mTotalItem: Int = 0

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_reply_container, container, false)
    }

    private val commentId: String by lazy {
        arguments!!.getString("commentId")
    }

    private val mAdapter: ReplyListAdapter by lazy {
        ReplyListAdapter(context!!, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "回复列表"
        listAdapter = mAdapter

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // For example, lastVisiblePosition 19 with 20 items means the last row is visible,
                // so loadMore runs once scrolling stops.
                if (mLastVisiblePosition + 1 == mTotalItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMore()
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Saved here so onScrollStateChanged can tell whether the last row is on screen.
                mLastVisiblePosition = listView!!.lastVisiblePosition
                mTotalItem = totalItemCount
            }

        })

        loadData()
    }

    private fun loadMore() {
        if (hasMore && !loading) {
            innerLoadData()
        }
    }

    private fun loadData() {
        // Starting again from page 1 makes the result handler clear the adapter before adding
        // rows.
        currentPage = 1
        innerLoadData()
    }

    private fun innerLoadData() {
        loading = true
        AppApi.GetCommentList(commentId, currentPage, "commentReply")
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer { result, e ->
                    loading = false
                    // loading is already cleared at this point, so a failed request does not block
                    // later loads, and hasMore keeps its old value.
                    if (e != null) {
                        e.printStackTrace()
                    } else if (activity != null && !activity!!.isFinishing) {
                        listView.emptyView = view!!.findViewById<TextView>(R.id.emptyView)
                        if (result.success()) {
                            result.data?.let {
                                if (currentPage == 1) {
                                    mAdapter.clear()
                                }
                                mAdapter.addAll(it.dataInfo)

                                if (it.pageInfo != null && !it.pageInfo!!.isEmpty()) {
                                    val pInfo = it.pageInfo!![0]
                                    // For example, pageCount 3 with currentPage 2 sets hasMore
                                    // true and moves to page 3; on page 3, hasMore becomes false
                                    // and the page stays.
                                    hasMore = pInfo.pageCount!!.toInt() > currentPage
                                    if (hasMore) {
                                        currentPage++
                                    }
                                    // Returning here skips the fallback below, which would
                                    // otherwise stop paging.
                                    return@BiConsumer
                                }
                                // Reached only when pageInfo is null or empty, which stops further
                                // loadMore requests.
                                hasMore = false
                            }
                        }
                    }
                })
    }
}
