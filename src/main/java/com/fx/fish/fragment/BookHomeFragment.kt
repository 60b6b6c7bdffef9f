/*
 * Shows question groups as a row of tabs above a list of the selected group's questions. Loading
 * starts in onPageSelected, which fetches the groups and passes them to bindData on the main
 * thread. bindData stores them in data, rebuilds one tab per group and sets currentIndex to 0. The
 * observable currentIndex is the shared state: each change deselects the old tab, selects the new
 * one and refills mAdapter from data. Tapping the search icon or a list item opens
 * AppFragmentActivity with the name of the fragment it should host.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.DensityUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.BookHomeAdapter
import com.fx.fish.entity.QuestionGroup
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlin.properties.Delegates

class BookHomeFragment : BaseFragment() {

    /**
     * Created on first use, so the fragment must already have a context by then. The list and the
     * currentIndex observer share this adapter.
     */
    internal val mAdapter by lazy { BookHomeAdapter(context!!) }

    /**
     * Stays null until bindData receives a non-empty list. Indices into it match tab positions in
     * tabContainer.
     */
    private var data: List<QuestionGroup>? = null

    // Moves the tab selection and shows the questions of the selected group
    private var currentIndex: Int by Delegates.observable(-1) { _, old, new ->
        if (old != -1) {
            // -1 is the initial value, so on the first change there is no earlier tab to clear.
            requireView().findViewById<LinearLayout>(R.id.tabContainer).getChildAt(old).isSelected = false
        }

        requireView().findViewById<LinearLayout>(R.id.tabContainer).getChildAt(new).isSelected = true
        // Example: after bindData with three groups, tapping the third tab makes new 2, and the
        // list then shows data[2].questions.
        if (data != null) {
            mAdapter.clear()
            mAdapter.addAll(data!![new].questions)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.book_home_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.navTitle).text = "知识"

        requireView().findViewById<ImageView>(R.id.navRightIcon).setImageResource(R.drawable.book_search)
        requireView().findViewById<ImageView>(R.id.navRightIcon).setOnClickListener {
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, QuestionSearchFragment::class.java.name)
            // The explicit null Bundle cast picks the Bundle overload of putExtra, so the hosted
            // fragment gets no arguments.
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
            startActivity(intent)
        }

        requireView().findViewById<ImageView>(R.id.navLeftIcon).visibility = View.GONE


        requireView().findViewById<ListView>(R.id.mListView).adapter = mAdapter

        requireView().findViewById<ListView>(R.id.mListView).emptyView = requireView().findViewById<TextView>(R.id.emptyView)

        requireView().findViewById<ListView>(R.id.mListView).setOnItemClickListener { _, _, position, _ ->
            val bundle = Bundle()
            val item = mAdapter.getItem(position)
            // The clicked question's id travels to QuestionDetailFragment under its ID key.
            bundle.putString(QuestionDetailFragment.ID, item.id)
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, QuestionDetailFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            startActivity(intent)
        }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        // Runs on every page selection, so groups and tabs are fetched and rebuilt each time.
        // singleOrError turns a stream that emits anything but exactly one item into an error.
        AppApi.GetFishQuestion().singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result: BaseResult<DataInfo<QuestionGroup>>?, e: Throwable? ->
                    if (e != null) {
                        e.printStackTrace()
                    } else {
                        // Skips binding when the response arrives after the activity is gone or
                        // finishing.
                        if (activity != null && !activity!!.isFinishing) {
                            bindData(result!!.data)
                        }
                    }
                })
    }

    private fun bindData(data: DataInfo<QuestionGroup>?) {
        val padding = DensityUtil.dip2px(14f)
        val height = DensityUtil.dip2px(38f)

        // A null or empty response leaves the previous tabs, list and data as they were.
        if (data != null && data.dataInfo != null && data.dataInfo.size > 0) {

            this.data = data.dataInfo
            // Old tabs are removed first so that repeated loads do not add duplicate tabs.
            requireView().findViewById<LinearLayout>(R.id.tabContainer).removeAllViews()
            data.dataInfo.forEachIndexed { index, group ->

                val tv = TextView(context)
                tv.setTextColor(resources.getColorStateList(R.color.book_tab_title_color))
                tv.setBackgroundResource(R.drawable.book_tab_title_bg)
                tv.setPadding(padding, 0, padding, 0)
                tv.text = group.typename
                tv.gravity = Gravity.CENTER
                tv.setOnClickListener {
                    // Each tab captures its own index, and selecting it only sets currentIndex;
                    // the observer does the rest.
                    currentIndex = index
                }
                tv.minHeight = height
                requireView().findViewById<LinearLayout>(R.id.tabContainer).addView(tv)
            }

            // Delegates.observable calls the observer even when the value is unchanged. So a
            // reload while tab 0 is selected still refreshes the list and reselects the new first
            // tab.
            currentIndex = 0
        }
    }
}
