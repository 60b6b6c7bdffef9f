/*
 * Binds Comment items into reply rows, showing the avatar, nickname, content, time and like and
 * reply counts, with placeholder text when a field is null or empty. Tapping the like area calls
 * AppApi.AddCommentLike, and on a successful result raises the local like count by one and rebinds
 * the list. Tapping the reply view or the reply container passes the comment id to the delegate.
 * When delegate is null, none of these clicks do anything.
 */
package com.fx.fish.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.fish.entity.Comment
import com.fx.fish.fragment.ReplyListFragment
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.picasso.CircleImageTransformation
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers

class ReplyListAdapter(context: Context, private val delegate: ReplyListFragment?) : ArraysAdapter<Comment>(context) {
    private val picasso = Picasso.with(context)

    override fun newView(position: Int, data: Comment?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.reply_row_item, parent, false)
    }

    override fun bindView(view: View, position: Int, data: Comment) {
        // Only http or https URLs are loaded. Otherwise any pending Picasso load for this
        // ImageView is cancelled first, so a late earlier request cannot overwrite the fallback
        // drawable.
        if (URLUtil.isNetworkUrl(data.photoUrl)) {
            picasso.load(data.photoUrl)
                    .transform(CircleImageTransformation())
                    .into(view.findViewById<ImageView>(R.id.avatarView))
        } else {
            picasso.cancelRequest(view.findViewById<ImageView>(R.id.avatarView))
            view.findViewById<ImageView>(R.id.avatarView).setImageResource(R.drawable.xxx)
        }
        view.findViewById<TextView>(R.id.nickNameView).text = data.nickname.let { if (it.isNullOrEmpty()) "暂未设置" else it }
        view.findViewById<TextView>(R.id.content).text = data.content.let { if (it.isNullOrEmpty()) "无内容" else it }
        view.findViewById<TextView>(R.id.timeView).text = data.createTime
        view.findViewById<TextView>(R.id.likeCountView).text = data.likeCount.let { if (it.isNullOrEmpty()) "0" else it }
        view.findViewById<TextView>(R.id.replyCountView).text = data.replyCount.let { if (it.isNullOrEmpty()) "0" else it }
        view.findViewById<LinearLayout>(R.id.likeContainer).setOnClickListener {
            delegate?.let {
                AppApi.AddCommentLike(data.id!!)
                        .singleOrError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { result, t ->
                            t?.printStackTrace()
                            if (result != null && result.success()) {
                                // For example, likeCount "7" becomes "8", while an empty or
                                // non-numeric count counts as 0 and becomes "1". The change is
                                // made on the item in memory, and notifyDataSetChanged rebinds it.
                                data.likeCount = (getLikeCountNumber(data) + 1).toString()
                                notifyDataSetChanged()
                            }
                        }
            }
        }
        view.findViewById<TextView>(R.id.replyView).let {
            it.setOnClickListener {
                delegate?.showReply(data.id!!)
            }
        }
        view.findViewById<LinearLayout>(R.id.replyContainer).setOnClickListener {
            delegate?.replyContainer(data.id!!)
        }
    }

    /**
     * Parses likeCount only when it is non-empty and all digits, so a sign or decimal point yields
     * 0.
     */
    private fun getLikeCountNumber(data: Comment): Int {
        return if (!TextUtils.isEmpty(data.likeCount) && TextUtils.isDigitsOnly(data.likeCount))
            data.likeCount!!.toInt() else 0
    }
}
