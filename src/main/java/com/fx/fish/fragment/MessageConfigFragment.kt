/*
 * Shows the unread-message count and opens the message list on a tap. The count is fetched on
 * every resume. The label is written only if the host activity is not finishing.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The user centre's message row: the count of unread messages, and the way to all the user's
 * messages (MessageListFragment for every device).
 */
class MessageConfigFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.message_config_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "消息"
        // The whole row opens MessageListFragment in AppFragmentActivity with no arguments, so the
        // list is not limited to one device.
        this.view!!.findViewById<LinearLayout>(R.id.container).setOnClickListener {
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, MessageListFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
            startActivity(intent)
        }
    }

    // Read again on every return, as reading messages lowers the count.
    override fun onResume() {
        super.onResume()
        AppApi.unReadMessageCount().singleOrError().observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, e ->
                if (e != null) {
                    e.printStackTrace()
                } else if (activity?.isFinishing == false && result.success()) {
                    // The count is the MSGCOUNT of the first dataInfo entry; null data, a null
                    // list or an empty list all give 0.
                    val count = result.data?.dataInfo?.firstOrNull()?.MSGCOUNT ?: 0
                    // view is null-safe here because the reply can arrive after the view is gone.
                    // For example, 3 shows "3条未读", and 0 shows the "no unread messages" text.
                    view?.findViewById<TextView>(R.id.value)?.text = if (count > 0) "${count}条未读" else "无未读消息"
                }
            }
    }
}
