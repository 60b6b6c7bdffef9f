/*
 * Handles broadcasts from the JPush SDK by branching on the intent action. Most actions are only
 * logged. When a notification is opened, the receiver reads the JSON extra for "webUrl" and puts
 * BaseApi.HOST in front of relative links. It then launches AppFragmentActivity with a web view
 * fragment for that URL, or with the message list fragment when there is none. On a connection
 * change it sets App.JPUSH_CONNECT and, for a logged-in user, registers the user id as the push
 * alias.
 */
package com.fx.fish.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.fish.App
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.fragment.MessageListFragment
import com.fx.fish.utils.BaseApi
import org.json.JSONObject

class JPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The parameter is shadowed by a var so the opened-notification branch can reuse the name
        // for the activity intent it builds.
        var intent = intent
        val bundle = intent.extras
        Log.d(TAG, "onReceive - " + intent.action)
        Log.d(TAG, "bundle - " + bundle!!.toString())
        if (JPushInterface.ACTION_REGISTRATION_ID == intent.action) {
            val regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID)
            Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId!!)

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED == intent.action) {
            Log.d(TAG, "收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE)!!)

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED == intent.action) {
            Log.d(TAG, "收到了通知")

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED == intent.action) {
            Log.d(TAG, "用户点击打开了通知")
            val extras = bundle.getString(JPushInterface.EXTRA_EXTRA)
            Log.d(TAG, "" + extras) //取出附加字段

            var url = ""
            // If the extra cannot be parsed as JSON or has no "webUrl" key, the exception is
            // caught and url stays empty, which selects the message list below.
            try {
                url = JSONObject(extras).getString("webUrl")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // relative links are resolved against the API host
            if (url.isNotEmpty() && !url.startsWith("http")) {
                // For example, "/news/1" becomes HOST followed by "/news/1". Anything already
                // starting with "http", including "https", is left unchanged.
                url = BaseApi.HOST + url
            }

            val args = Bundle()
            // Both branches pass the same extras and differ only in the fragment class name. The
            // web branch also puts the resolved url into args.
            intent = Intent(context, AppFragmentActivity::class.java)
            if (!TextUtils.isEmpty(url)) {
                args.putString("url", url)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, args)
                intent.putExtra("shouldStartMain", true)
                // FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an
                // activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            } else {
                intent.putExtra(BaseConstant.FRAGMENT_NAME, MessageListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, args)
                intent.putExtra("shouldStartMain", true)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE == intent.action) {
            App.JPUSH_CONNECT = true
            val registrationID = JPushInterface.getRegistrationID(context)
            Log.d(TAG, "registrationID" + registrationID)
            if (App.loginManager.hasLogin()) {
                val userInfo = App.loginManager.userInfo
                if (userInfo != null) {
                    // jpush 设置别名
                    JPushInterface.setAlias(
                        context,
                        1,
                        userInfo.userId!!.replace("-", "")
                    )
                }
            }

        } else {
            Log.d(TAG, "Unhandled intent - " + intent.action)
        }
    }

    companion object {
        /**
         * The fully qualified class name serves as the log tag for every message above.
         */
        val TAG = JPushReceiver::class.java.name
    }
}
