/*
 * Lists the user's favourite questions. onViewCreated sets the title, attaches a BookHomeAdapter
 * in favour mode, and calls loadData, which fetches GetFavorite and replaces the adapter contents
 * on the main thread. Tapping a row opens QuestionDetailFragment inside AppFragmentActivity with
 * that question's id. onDelete removes a favourite on the server and then calls loadData again to
 * refresh the list.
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
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.BookHomeAdapter
import com.fx.fish.entity.QuestionItem
import com.fx.fish.utils.AppApi

import io.reactivex.android.schedulers.AndroidSchedulers

class FavorListFragment : BaseListFragment() {

    /**
     * The adapter receives this fragment; markAsFavor is applied once, when the adapter is first
     * created.
     */
    private val mAdapter: BookHomeAdapter by lazy {
        val adapter = BookHomeAdapter(context, this)
        adapter.markAsFavor()
        adapter
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "收藏"

        setListAdapter(mAdapter)
        loadData()
    }

    private fun loadData() {
        AppApi.GetFavorite().singleOrError().observeOn(AndroidSchedulers.mainThread()). subscribe { value, error ->
            if (error != null) {
                error.printStackTrace()
                ToastUtil.show("加载失败")
            } else {
                // The response can arrive after the activity is finishing, and this check skips
                // adapter updates in that case. The adapter is cleared before adding, so each
                // reload replaces the list rather than appending to it; a successful response with
                // null dataInfo leaves the list empty. An unsuccessful response keeps the current
                // items and shows no toast.
                val alive = activity != null && !activity!!.isFinishing
                if (alive && value.success()) {
                    val data = value.data
                    mAdapter.clear()
                    if (data?.dataInfo != null) {
                        mAdapter.addAll(data.dataInfo!!)
                    }
                }
            }
        }
    }


    /**
     * The clicked item's questionId is passed under QuestionDetailFragment.ID in the argument
     * bundle.
     */
    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        val bundle = Bundle()
        val item = mAdapter.getItem(position)
        bundle.putString(QuestionDetailFragment.ID, item.questionId)
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, QuestionDetailFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }

    /**
     * Does nothing when questionId is null. Loading is shown on subscribe and hidden on
     * termination. On any non-error response the list is reloaded and the server message toasted,
     * even if the response does not report success; errors are only printed.
     */
    fun onDelete(data: QuestionItem) {
        if (data.questionId != null) {
            AppApi.delFavorite(data.questionId!!).singleOrError().observeOn(AndroidSchedulers.mainThread()). doOnSubscribe {
                showLoading()
            }
                    .doAfterTerminate {
                        hideLoading()
                    }
                    .subscribe { value, error ->
                        if (error != null) {
                            error.printStackTrace()
                        } else {
                            loadData()
                            ToastUtil.show(value.message)
                        }
                    }
        }
    }
}
