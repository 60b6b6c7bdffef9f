/*
 * Shows a paged ranking list, loading page 1 when the view is created and the next page each time
 * the list stops scrolling with its last row in view. The fields currentPage, hasMore and loading
 * are shared by the scroll listener and the response handler. The page number only moves forward
 * after a page has arrived and the reported page count is larger than it. Tapping a row opens
 * HeiBaiResultFragment inside AppFragmentActivity for that row's record id.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseListFragment
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.HeibaiRankAdapter
import com.fx.fish.utils.AppApi

import io.reactivex.android.schedulers.AndroidSchedulers

class HeibaiRankFragment : BaseListFragment() {
    private val mAdapter by lazy {
        HeibaiRankAdapter(context)
    }

    /**
     * The next page to request; a response for page 1 clears the adapter before adding rows.
     */
    private var currentPage = 1

    private var hasMore = true

    /**
     * Set before every request and cleared when it succeeds or fails, so loadMore never starts a
     * second request while one is pending.
     */
    private var loading = false

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = "算黑白排名"

        listAdapter = mAdapter

        innerLoadData()

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {

            internal var mLastVisiblePosition: Int = 0
            internal var mTotalItem: Int = 0  //总条目数量


            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Loads only when scrolling stops with the last row visible, e.g. 20 rows with the
                // last visible index 19 gives 19 + 1 == 20.
                if (mLastVisiblePosition + 1 == mTotalItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMore()
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                mLastVisiblePosition = listView.lastVisiblePosition//获取最后可见条目索引
                mTotalItem = totalItemCount
            }
        })
    }

    private fun loadMore() {
        if (hasMore && !loading) {
            innerLoadData()
        }
    }

    private fun innerLoadData() {
        loading = true
        AppApi.getCalculateRecordRank(currentPage)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result, err ->
                    loading = false
                    if (err != null) {
                        err.printStackTrace()
                    } else {
                        // Responses are dropped if the activity is gone or finishing, or if the
                        // result is not a success; loading is already false, so a later scroll
                        // asks for the same page again.
                        if (activity != null && !activity.isFinishing && result.success()) {
                            val dataInfo = result.data
                            if (dataInfo != null) {
                                if (currentPage == 1) {
                                    mAdapter.clear()
                                }

                                if (dataInfo.dataInfo != null) {
                                    mAdapter.addAll(dataInfo.dataInfo!!)
                                }

                                if (dataInfo.pageInfo != null && !dataInfo.pageInfo!!.isEmpty()) {
                                    val pageInfo = dataInfo.pageInfo!![0]

                                    // Example: with pageCount "3" and currentPage 1, hasMore is
                                    // true and the page becomes 2; once page 3 arrives, 3 > 3 is
                                    // false, so the page stays 3 and further scrolls do nothing.
                                    hasMore = pageInfo.pageCount!!.toInt() > currentPage

                                    if (hasMore) {
                                        currentPage++
                                    }

                                    // Leaves early so that the hasMore = false below applies only
                                    // when the response has no page info.
                                    return@subscribe
                                }

                                // Missing or empty page info stops all further paging.
                                hasMore = false
                            }
                        }
                    }
                }
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        val heiBaiResult = mAdapter.getItem(position)

        val bundle = Bundle().apply {
            // OP_SHOW together with RECORD_KEY tells the result screen to display an existing
            // record rather than a new one.
            putString(HeiBaiResultFragment.OP_KEY, HeiBaiResultFragment.OP_SHOW)
            putString(HeiBaiResultFragment.RECORD_KEY, heiBaiResult.id)
        }

        // AppFragmentActivity receives the fragment's class name and its argument bundle as
        // extras.
        val intent = Intent(context, AppFragmentActivity::class.java).apply {
            putExtra(BaseConstant.FRAGMENT_NAME, HeiBaiResultFragment::class.java.name)
            putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        }

        startActivity(intent)
    }
}
