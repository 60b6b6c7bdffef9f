/*
 * Lists QuestionItem entries as fixed-height rows showing the title, the author and the comment
 * count. newView inflates question_item_cell at 75dp high with the same padding on the left and
 * right, and bindView fills in the texts. Rows react to touch only when a FavorListFragment
 * delegate is given. A long press asks for confirmation before calling delegate.onDelete, and a
 * tap opens QuestionDetailFragment in AppFragmentActivity with the question id. markAsFavor sets
 * favor, which nothing here reads.
 */
package com.fx.fish.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.baselibrary.util.DensityUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.QuestionItem
import com.fx.fish.fragment.FavorListFragment
import com.fx.fish.fragment.QuestionDetailFragment
import com.fx.fish.utils.Utils

class BookHomeAdapter(context: Context, val delegate: FavorListFragment? = null) : ArraysAdapter<QuestionItem>(context) {

    private val itemHeight = DensityUtil.dip2px(75f)

    /**
     * Read from resources the first time newView needs it.
     */
    val padding: Int by lazy { context.resources.getDimensionPixelSize(com.fx.baselibrary.R.dimen.padding15) }

    var favor = false

    fun markAsFavor() {
        favor = true
    }

    override fun bindView(view: View, position: Int, data: QuestionItem) {
        view.findViewById<TextView>(R.id.questionTitle).text = data.title
        // For example, createUser "user1" with commentCount 3 shows "user1  3评论".
        view.findViewById<TextView>(R.id.questionSubTitle).text = "${data.createUser}  ${data.commentCount}评论"
        // Without a delegate, rows get no click or long-click listeners.
        if (delegate != null) {
            view.setOnLongClickListener { v ->
                Utils.showAlert(context, "确认删除收藏", {
                    delegate.onDelete(data)
                })
                // Returning true consumes the long press, so no click fires after it.
                true
            }
            view.setOnClickListener { v ->
                val fragment: Fragment = delegate
                val bundle = Bundle()
                bundle.putString(QuestionDetailFragment.ID, data.questionId)
                val intent = Intent(fragment.context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, QuestionDetailFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                fragment.startActivity(intent)
            }
        }
    }

    override fun newView(position: Int, data: QuestionItem?, parent: ViewGroup?): View {
        val view = mInflater.inflate(R.layout.question_item_cell, null)
        view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight)
        view.setPadding(padding, 0, padding, 0)
        (view as LinearLayout).gravity = Gravity.CENTER_VERTICAL
        return view
    }
}
