/*
 * Shows one question's detail screen and lets the user reply, favourite it, open its replies or
 * share it to WeChat. Each time the fragment resumes, `loadData` fetches the question and passes
 * the first entry to `bind`. `bind` fills the title, info line, comment badge and favourite icon,
 * then loads the question's page into a WebView. `bind` also stores `favoriteStatus`. The
 * favourite click reads it to choose between adding and deleting. Adding, deleting and replying
 * all report back through toasts, and a successful favourite change reloads the whole question.
 */
package com.fx.fish.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.baselibrary.widget.BadgeView
import com.fx.fish.App
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.QuestionDetail
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.SoftHideKeyBoardUtil
import com.fx.fish.utils.Utils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class QuestionDetailFragment : BaseFragment() {
    /**
     * Read lazily from the arguments under `ID`. The arguments must be set, or the first access
     * throws.
     */
    private val questionId: String? by lazy { arguments!!.getString(ID) }
    /**
     * Stays -1 until the first `bind`. Any value other than 1 counts as not favourited, so a tap
     * before the data arrives calls `onFavor`.
     */
    private var favoriteStatus = -1
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.question_detail_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SoftHideKeyBoardUtil.assistActivity(activity)
        // Without a question id there is nothing to show, so the host activity is closed before
        // any listener is attached.
        if (questionId.isNullOrEmpty()) {
            activity.finish()
            return
        }
        view!!.findViewById<EditText>(R.id.edit).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS)
                toReply()
                return@setOnEditorActionListener true
            }
            false
        }
        view.findViewById<EditText>(R.id.edit).requestFocus()
        view.findViewById<ImageView>(R.id.favor).setOnClickListener {
            // The icon acts as a toggle, using the status from the last `bind`.
            if (favoriteStatus == 1) {
                onDelFavor()
            } else onFavor()
        }
        view.findViewById<ImageView>(R.id.message).setOnClickListener { onMessageClick() }
    }

    private fun loadData() {
        // `singleOrError` makes the stream fail if it emits no items or more than one. Errors show
        // a toast. On success, only the first `dataInfo` entry is bound, and an empty or missing
        // list leaves the screen unchanged.
        AppApi.GetFishQuestionInfo(questionId!!)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false) }
                .doAfterTerminate { hideLoading() }
                .subscribe(BiConsumer { result, error ->
                    if (error != null) {
                        error.printStackTrace()
                        ToastUtil.show("加载失败")
                        return@BiConsumer
                    }
                    result!!.data?.dataInfo?.takeIf { it.isNotEmpty() }?.let { bind(it[0]) }
                })
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the comment count and favourite state after
        // returning from the reply list.
        loadData()
    }

    private fun bind(detail: QuestionDetail) {
        // The response can arrive after the fragment has left or the activity is finishing, so
        // binding is skipped then. Navigation bar views are looked up in the activity's decor
        // view, and content views in the fragment's own view.
        if (activity != null && !activity.isFinishing) {
            activity.window.decorView.run {
                findViewById<TextView>(R.id.navTitle).text = detail.title
                findViewById<ImageView>(R.id.navRightIcon).setImageResource(R.drawable.more)
                findViewById<ImageView>(R.id.navRightIcon).setOnClickListener {
                    share(this@QuestionDetailFragment.context, detail)
                }

                view!!.findViewById<TextView>(R.id.titleView).text = detail.title
                view!!.findViewById<TextView>(R.id.info).text = detail.run {
                    "$createUser  ${commentCount}评论  $createTime"
                }
                // The comment count arrives as a string. For example, "12" shows a red badge with
                // 12, while "", "abc" or "-3" become 0 and hide the badge.
                detail.commentCount.intValue().let {

                    view!!.findViewById<BadgeView>(R.id.messageBadge).visibility = if (it == 0) View.INVISIBLE else View.VISIBLE
                    view!!.findViewById<BadgeView>(R.id.messageBadge).setCount(it, Color.RED)
                }
                favoriteStatus = detail.favoriteStatus
                val resId = if (favoriteStatus == 1) R.drawable.favor_icon_selected else R.drawable.favor_icon
                view!!.findViewById<ImageView>(R.id.favor).setImageResource(resId)
                // Settings and clients are applied before `loadUrl` so the first page load already
                // uses them.
                initWebView()
                view!!.findViewById<WebView>(R.id.webView).loadUrl(detail.webUrl)
            }
        }
    }

    private fun initWebView() {
        view!!.findViewById<WebView>(R.id.webView).run {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }
        view!!.findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
        view!!.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Links open in this same WebView, and returning true stops the system from handling
            // the navigation.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                return true
            }
        }
    }

    /**
     * 弹出分享方式选择对话框
     */
    private fun share(context: Context, detail: QuestionDetail) {
        val mShareItems = arrayListOf<String>()
        // The item order matters: index 0 is sent as a chat share and index 1 as a timeline share
        // in `share2WX`.
        mShareItems += arrayListOf("微信", "朋友圈")
        val builder = AlertDialog.Builder(context)
        builder.setTitle("分享")
        builder.setItems(mShareItems.toTypedArray()) { dialog, which ->
            share2WX(which, detail)
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * 分享到微信
     */
    private fun share2WX(which: Int, detail: QuestionDetail) {
        val webpage = WXWebpageObject()
        // A fixed page is shared when the question has no web URL.
        webpage.webpageUrl = detail.webUrl ?: "http://api.fishapp.example/app.html"

        val msg = WXMediaMessage(webpage)
        msg.title = "鱼大师APP分享"
        msg.description = "${detail.title}"
        val thumb: Bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        msg.thumbData = Utils.bmpToByteArray(thumb, true) // 设置缩略图

        val req = SendMessageToWX.Req().apply {
            transaction = Utils.buildTransaction("webpage")
            message = msg
            // A `which` of 0 selects a chat session. Any other value selects the timeline.
            scene = if (which == 0) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
        }

        // A WeChat API instance is created for each share with `App.APP_ID`. The return value of
        // `sendReq` is not checked.
        WXAPIFactory.createWXAPI(context, App.APP_ID).sendReq(req)
    }

    private fun String?.intValue(): Int {
        // Returns 0 for null, empty or any non-digit text. The minus sign fails `isDigitsOnly`, so
        // negative numbers also give 0.
        return if (TextUtils.isEmpty(this) || !TextUtils.isDigitsOnly(this)) {
            0
        } else Integer.parseInt(this!!)
    }

    private fun toReply() {
        val question = arguments!!.getString(ID)!!
        val content = view!!.findViewById<EditText>(R.id.edit).text.toString()
        // Whitespace-only input, for example "   ", clears the field and sends nothing.
        if (content.trim().isEmpty()) {
            view!!.findViewById<EditText>(R.id.edit).setText("")
            return
        }
        AppApi.AddComment(question, content)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false) }
                .doAfterTerminate { hideLoading() }
                .subscribe(BiConsumer { result, error ->
                    if (error != null) {
                        error.printStackTrace()
                        ToastUtil.show("评论失败")
                    } else {
                        ToastUtil.show(result.message)
                        // The field is cleared only on reported success, so rejected text stays
                        // for another try.
                        if (result.success()) {
                            view!!.findViewById<EditText>(R.id.edit).setText("")
                        }
                    }
                })
    }

    private fun onFavor() {
        val question = arguments!!.getString(ID)!!
        AppApi.AddFavorite(question)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading() }
                .doAfterTerminate { hideLoading() }
                .subscribe(BiConsumer { result, error ->
                    if (error != null) {
                        error.printStackTrace()
                    } else {
                        // The status is reloaded from the server instead of being flipped locally,
                        // so the icon and `favoriteStatus` follow what the server stored.
                        loadData()
                        ToastUtil.show(result.message)
                    }
                })
    }

    private fun onDelFavor() {
        val questionId = arguments!!.getString(ID)!!
        AppApi.delFavorite(questionId)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading() }
                .doAfterTerminate { hideLoading() }
                .subscribe(BiConsumer { result, error ->
                    if (error != null) {
                        error.printStackTrace()
                    } else {
                        // As with adding, a successful delete reloads the question to refresh the
                        // icon and status.
                        loadData()
                        ToastUtil.show(result.message)
                    }
                })
    }

    private fun onMessageClick() {
        // Opens the reply list inside `AppFragmentActivity`, passing the fragment class name and a
        // bundle holding this question's id.
        val bundle = Bundle()
        bundle.putString(ReplyListFragment.QUESTION_ID_KEY, arguments!!.getString(ID))
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, ReplyListFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops and destroys the WebView when the fragment's view is torn down.
        view?.findViewById<WebView>(R.id.webView)?.run {
            stopLoading()
            destroy()
        }
    }

    companion object {
        /**
         * The argument key under which callers pass the question id.
         */
        val ID = "id"
    }
}
