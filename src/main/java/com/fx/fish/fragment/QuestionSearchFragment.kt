/*
 * Runs a keyword search screen: it hides the host activity's title bar, wires a back icon, a clear
 * button and the keyboard's search key, and lists results in a ListView. toSearch sends the
 * trimmed-nonblank text to AppApi, observes on the main thread and refills the shared adapter.
 * Tapping a row opens the question detail in AppFragmentActivity with the row's id.
 */
package com.fx.fish.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.widget.FixedLinearLayout
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.BookHomeAdapter
import com.fx.fish.utils.AppApi
import com.asiasofti.zhiyu.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

/**
 * 问题搜索
 * */
class QuestionSearchFragment : BaseFragment() {
    /**
     * Built lazily because it needs a context; first touched in onViewCreated, after the fragment
     * is attached.
     */
    private val mAdapter: BookHomeAdapter by lazy { BookHomeAdapter(context!!) }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.question_search_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looked up on the activity's decor view, so the host's own title bar is hidden for this
        // screen.
        activity!!.window.decorView.findViewById<FixedLinearLayout>(R.id.titleBar).visibility = View.GONE
        view.findViewById<ImageView>(R.id.navLeftIcon).setOnClickListener {
            activity!!.finish()
        }
        val mListView = view.findViewById<ListView>(R.id.mListView)
        mListView.adapter = mAdapter
        // Shown while the adapter is empty; its text is set only once a search result arrives.
        mListView.emptyView = view.findViewById(R.id.emptyView)
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            // Clears only the input; the list keeps the last results.
            view.findViewById<EditText>(R.id.edit).setText("")
        }
        view.findViewById<EditText>(R.id.edit).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val manager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Assumes a focused view exists, since currentFocus is dereferenced.
                manager.hideSoftInputFromWindow(activity!!.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                toSearch()
                // True consumes the search action; any other action returns false.
                true
            } else {
                false
            }
        }
        view.findViewById<ListView>(R.id.mListView).setOnItemClickListener { parent, view, position, id ->
            val bundle = Bundle()
            val ques = mAdapter.getItem(position)
            bundle.putString(QuestionDetailFragment.ID, ques.id)
            // The host activity receives the fragment class name plus a bundle holding the
            // question id.
            startActivity(Intent(context, AppFragmentActivity::class.java).putExtra(BaseConstant.FRAGMENT_NAME, QuestionDetailFragment::class.java.name).putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle))
        }
    }

    private fun toSearch() {
        val view = this.view!!
        val keys = view.findViewById<EditText>(R.id.edit).text.toString()
        // Whitespace-only input such as "  " sends no request.
        if (keys.trim().isEmpty()) return
        // singleOrError fails if the source emits zero or several items; loading is shown on
        // subscribe and hidden after success or error.
        AppApi.GetFishQuestionByCondition(keys)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading() }
                .doAfterTerminate { hideLoading() }
                .subscribe(BiConsumer { result, error ->
                    if (activity == null || activity!!.isFinishing) return@BiConsumer
                    // Runs for errors too, so the empty view's message changes even when the
                    // search fails.
                    val emptyView = this@QuestionSearchFragment.view!!.findViewById<TextView>(R.id.emptyView)
                    emptyView.text = "没有搜索结果"
                    if (error != null) {
                        error.printStackTrace()
                    } else {
                        val data = result.data
                        if (data != null) {
                            // Cleared only when data is non-null, so a null data keeps the
                            // previous list, while an empty dataInfo leaves it empty.
                            mAdapter.clear()
                            val dataInfo = data.dataInfo
                            if (dataInfo != null && dataInfo.isNotEmpty()) {
                                mAdapter.addAll(dataInfo)
                            }
                        }
                    }

                })
    }
}
