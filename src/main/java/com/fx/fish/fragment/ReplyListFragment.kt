/*
 * Shows a paged list of comments for the question whose id comes from the fragment arguments, and
 * posts new comments or replies typed into an edit box. Paging runs through innerLoadData, which
 * keeps currentPage, hasMore and loading so that loadMore, fired by scrolling, neither repeats a
 * pending request nor goes past the last page. showReply puts the input into reply mode by storing
 * a commentId and showing the sync checkbox. reset clears that mode when the keyboard hides or a
 * submission starts. A successful post reloads the list from page 1.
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
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseListFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.ReplyListAdapter
import com.fx.fish.entity.Comment
import com.fx.fish.utils.AndroidBug5497Workaround
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class ReplyListFragment : BaseListFragment() {

    companion object {
        val QUESTION_ID_KEY = "question_id_key"
    }

    private var currentPage = 1
    private var hasMore = true
    private var loading = false

    private val mAdapter: ReplyListAdapter by lazy {
        ReplyListAdapter(context!!, this)
    }

    /**
     * Read lazily from the arguments, so arguments must be set before first use; onViewCreated
     * finishes the activity when the id is null or empty.
     */
    private val questionId: String? by lazy {
        arguments!!.getString(QUESTION_ID_KEY)
    }

    /**
     * Sent with every AddComment call; reset sets it back to an empty string for a plain comment,
     * and toReply asserts it is non-null.
     */
    var commentId: String? = ""
    var isReplyComment: Boolean = false


    var assistActivity:AndroidBug5497Workaround?=null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.reply_list_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The hide callback registered below depends on this helper, and onDestroy unregisters it.
        assistActivity= AndroidBug5497Workaround.assistActivity(activity!!);

        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "评论"

        // Returning here skips the adapter setup and the first request, which would otherwise run
        // with a missing question id.
        if (questionId.isNullOrEmpty()) {
            activity!!.finish()
            return
        }

        listAdapter = mAdapter

        // Done on the keyboard hides it and submits; returning true consumes the action. The hide
        // call asserts that the activity has a focused view.
        view!!.findViewById<EditText>(R.id.edit).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                activity!!.run {
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }

                toReply()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        view.findViewById<EditText>(R.id.edit).requestFocus()

        loadData()

        // Dismissing the keyboard leaves reply mode, so a later submit posts a plain comment
        // rather than a reply.
        assistActivity?.registerListner(object :AndroidBug5497Workaround.InputListener{
            override fun show() {
            }

            override fun hide() {
                reset()
            }
        })

        // onScroll records the last visible position and the item total; once scrolling goes idle
        // with the last item in view (for example position 19 of 20 items), the next page is
        // requested.
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            internal var mLastVisiblePosition = 0
            internal var mTotalItem = 0
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                if (mLastVisiblePosition + 1 == mTotalItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMore()
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                mLastVisiblePosition = listView.lastVisiblePosition
                mTotalItem = totalItemCount
            }
        })
    }

    private fun loadMore() {
        if (hasMore && !loading) {
            innerLoadData()
        }
    }

    private fun loadData() {
        currentPage = 1
        innerLoadData()
    }

    /**
     * On success, page 1 clears the adapter before adding rows, and later pages append. Example:
     * pageCount "3" with currentPage 1 sets hasMore and moves to page 2; on page 3, 3 > 3 is
     * false, so paging stops there. Missing pageInfo also ends paging. On error the stack trace is
     * printed and loading is still cleared.
     */
    private fun innerLoadData() {
        loading = true
        AppApi.GetCommentList(questionId!!, currentPage).singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer { result: BaseResult<DataInfo<Comment>>?, error ->
                    loading = false
                    if (error != null) {
                        error.printStackTrace()
                    } else {
                        // The response is dropped once the activity is gone or finishing, because
                        // the code below touches views.
                        if (activity != null && !activity!!.isFinishing) {
                            // The empty view is attached only when a response arrives, so an empty
                            // list shows no placeholder before that.
                            listView.emptyView = view!!.findViewById<TextView>(R.id.emptyView)

                            if (result!!.success()) {
                                val data = result.data
                                if (data != null) {
                                    if (currentPage == 1) {
                                        mAdapter.clear()
                                    }
                                    mAdapter.addAll(data.dataInfo)

                                    if (data.pageInfo == null || data.pageInfo!!.isEmpty()) {
                                        hasMore = false
                                    } else {
                                        val pageInfo = data.pageInfo!![0]
                                        hasMore = Integer.parseInt(pageInfo.pageCount!!) > currentPage
                                        if (hasMore) {
                                            currentPage++
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Opens the shared fragment host activity with ReplyContainerFragment, passing the comment id
     * under the "commentId" key.
     */
    fun replyContainer(commentId: String) {
        val bundle = Bundle()
        bundle.putString("commentId", commentId)
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, ReplyContainerFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }

    /**
     * Stores the target comment for the next toReply call, shows the sync checkbox and forces the
     * keyboard up for the edit box.
     */
    fun showReply(commentId: String) {
        this.commentId = commentId

        view!!.findViewById<CheckBox>(R.id.syncView).visibility = View.VISIBLE
        isReplyComment = true
        ShowKeyboard(view!!.findViewById<EditText>(R.id.edit))
    }

    fun ShowKeyboard(v: View) {
        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED)
    }

    /**
     * Asks to hide only while the input method is active.
     */
    fun HideKeyboard(v: View) {
        val imm = v.context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(v.applicationWindowToken, 0)
        }
    }

    /**
     * Blank or whitespace-only input clears the field and sends nothing. The commentId and
     * checkbox state are read when the call is built, before reset in doOnSubscribe clears them,
     * so the reply target still reaches this request.
     */
    private fun toReply() {

        val edit = view!!.findViewById<EditText>(R.id.edit)
        val content = edit.text.toString()

        if (content.trim().isEmpty()) {
            view!!.findViewById<EditText>(R.id.edit).setText("")
            return
        }

        AppApi.AddComment(questionId!!, content, commentId!!, view!!.findViewById<CheckBox>(R.id.syncView).isChecked)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // These steps run when the request is subscribed: the loading indicator is
                    // shown, the keyboard is hidden and reply mode is cleared. doAfterTerminate
                    // hides the indicator after both success and error.
                    showLoading(false)
                    HideKeyboard(view!!.findViewById<EditText>(R.id.edit))
                    reset()
                }
                .doAfterTerminate { hideLoading() }
                .subscribe(BiConsumer { result: BaseResult<Any>?, error ->
                    if (error != null) {
                        error.printStackTrace()
                        ToastUtil.show("评论失败")
                    } else {
                        // The server message is shown whatever the outcome; only a success reloads
                        // the list from the first page.
                        ToastUtil.show(result!!.message)
                        if (result.success()) {
                            loadData()
                        }
                    }
                })
    }

    private fun reset() {
        isReplyComment = false
        commentId = ""
        view!!.findViewById<CheckBox>(R.id.syncView).isChecked = false
        view!!.findViewById<CheckBox>(R.id.syncView).visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the keyboard listener registered in onViewCreated.
        assistActivity?.unRegister()
    }
}
