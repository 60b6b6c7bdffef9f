/*
 * Shows a black/white rate result for a photo and lets the user save it, share it to WeChat, open
 * the ranking or view the full image. The result comes either from a serialized HeiBaiResult in
 * the arguments or, when a record id is given, from a server request. bindView stores it in the
 * shared `data` field, which the save, share and photo handlers read, so those handlers do nothing
 * until a result has been bound. The OP_KEY argument decides whether the rank row or the save
 * container is shown.
 */
package com.fx.fish.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.App
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.Utils
import com.fx.fish.widget.AppPreference
import com.squareup.picasso.Picasso
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.android.schedulers.AndroidSchedulers

class HeiBaiResultFragment : BaseFragment() {
    companion object {
        /**
         * Argument keys; OP_KEY holds OP_SHOW or OP_SAVE, and any other value leaves both the rank
         * row and the save container as the layout defines them.
         */
        val DATA_KEY = "DATA"//黑白结果
        val RECORD_KEY="recordID"//记录id,需要请求
        val OP_KEY="op_key"
        val OP_SHOW="show"
        val OP_SAVE="save"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.heibai_result_layout, container, false)
    }

    /**
     * Set only by bindView; the save, share and photo handlers check it and skip their work while
     * it is null.
     */
    private var data: HeiBaiResult? = null
    private var hasSave = false
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title bar belongs to the hosting activity's window rather than this fragment's view,
        // so it is looked up through the decor view.
        val window = getActivity().window
        val decorView = window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "结果"
        decorView.findViewById<ImageView>(R.id.navRightIcon).setImageResource(R.drawable.share)
        decorView.findViewById<ImageView>(R.id.navRightIcon).setOnClickListener { share(it.context) }


        // A non-empty record id takes precedence: the result is fetched from the server and any
        // DATA_KEY argument is ignored.
        val recordID = arguments.getString(RECORD_KEY)
        if (recordID.isNullOrEmpty()) {
            val resultData = arguments.getSerializable(DATA_KEY)
            if (resultData is HeiBaiResult) {
                bindView(resultData)
            }
        } else {
            // singleOrError makes subscribe receive exactly one result or one error; the loading
            // view is shown on subscribe and hidden after either outcome.
            AppApi.GetCalculateRecordInfo(recordID!!)
                    .singleOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { showLoading(false) }
                    .doAfterTerminate { hideLoading() }
                    .subscribe { result: BaseResult<DataInfo<HeiBaiResult>>?, error: Throwable? ->
                        when {
                            // A request error is only printed, with no toast, so the screen stays
                            // unbound.
                            error != null -> error.printStackTrace()
                            result!!.success() -> {
                                result.data?.dataInfo?.let {
                                    // Only the first entry of the returned list is bound; a null
                                    // data or dataInfo skips binding silently.
                                    bindView(it[0])
                                }
                            }
                            else -> ToastUtil.show("数据获取失败")
                        }
                    }
        }

        //继续按钮
        getView().findViewById<TextView>(R.id.continueView).setOnClickListener {
            activity.finish()
        }

        //保存
        getView().findViewById<TextView>(R.id.saveView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (data == null) return
                // The bound result's id is asserted non-null and is the only value sent with the
                // save request.
                val dataId = data!!.id!!
                AppApi.AddCalculateRecord(dataId)
                        .singleOrError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { result: BaseResult<Any>?, throwable: Throwable? ->
                            when {
                                throwable != null -> throwable.printStackTrace()
                                else -> {
                                    // The response can arrive after the activity has finished, so
                                    // the toast and view changes happen only while it is still
                                    // alive.
                                    val activityAlive = getActivity() != null && !getActivity().isFinishing;
                                    if (activityAlive) {
                                        ToastUtil.show(result!!.message)
                                        if (result.success()) {
                                            //点击保存后，允许点击继续以及分享
                                            getView().findViewById<TextView>(R.id.continueView).isEnabled=true
                                            getView().findViewById<TextView>(R.id.shareView).isEnabled=true
                                        }
                                    }
                                }
                            }

                        }
            }
        })

        //排行按钮
        getView().findViewById<AppPreference>(R.id.rankView).setOnClickListener {
            // Opens AppFragmentActivity, naming the rank fragment by class name and passing a null
            // bundle under the BaseConstant keys.
            val intent = Intent(this@HeiBaiResultFragment.context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, HeibaiRankFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
            this@HeiBaiResultFragment.startActivity(intent)
        }

        //大图
        getView().findViewById<ImageView>(R.id.photo).setOnClickListener {
            // Ignored until a result is bound; the original image URL is passed under the "url"
            // key.
            data?.let {
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, ImageViewFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, Bundle().apply { putString("url", it.originalImageUrl) })
                startActivity(intent)
            }
        }

        //分享
        getView().findViewById<TextView>(R.id.shareView).setOnClickListener {
            share(it.context)
        }
    }

    /**
     * Reachable from both the title bar icon and the share button; the chosen item index goes to
     * share2WX, where 0 is the first option and 1 the second.
     */
    private fun share(context: Context) {
        if (data != null) {
            val operations = arrayListOf("微信", "朋友圈")
            val builder = AlertDialog.Builder(context)
            builder.setTitle("分享")
            builder.setItems(operations.toTypedArray(), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    share2WX(which)
                    dialog?.dismiss()
                }

            });
            builder.show()
        }
    }


    private fun share2WX(which: Int) {

        val webpage = WXWebpageObject()
        // Falls back to a fixed page URL when the result carries no share URL.
        webpage.webpageUrl = data?.shareUrl?:"http://api.shareapp.example/app.html"

        val msg = WXMediaMessage(webpage)
        msg.title = "颜值不光是帅哥美女，鱼也可以有"
        // The non-null assertion holds because share2WX is only called from share, which checks
        // data first.
        msg.description ="我的皇冠黑白颜值达到${data!!.whiteRate}，你也来魚大师app试试吧"

        // The launcher icon is decoded and converted to bytes as the message thumbnail.
        val thumb = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        msg.thumbData = Utils.bmpToByteArray(thumb, true)

        val req = SendMessageToWX.Req()
        req.transaction = Utils.buildTransaction("webpage")
        req.message = msg
        // Index 0 sends to a chat session; any other index, here only 1, posts to the timeline.
        if (which == 0) {//微信
            req.scene = SendMessageToWX.Req.WXSceneSession
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }

        // A new API object is created for each share using App.APP_ID.
        WXAPIFactory.createWXAPI(context, App.APP_ID).sendReq(req)
    }

    /**
     * 开始绑定展示数据
     */
    private fun bindView(heiBaiResult: HeiBaiResult?) {
        // Assigned before the null check, so binding null clears any earlier result.
        data = heiBaiResult
        heiBaiResult?.let {
            Picasso.with(context).load(it.originalImageUrl).into(getView().findViewById<ImageView>(R.id.photo))
            getView().findViewById<TextView>(R.id.heiView).text = it.blackRate
            getView().findViewById<TextView>(R.id.baiView).text = it.whiteRate

            // The mode is read on every bind, so a result fetched later by record id still gets
            // the same save or rank layout.
            val op = arguments.getString(OP_KEY)
            if (TextUtils.equals(op, OP_SHOW)) {//显示排行
                getView().findViewById<LinearLayout>(R.id.saveContainer).visibility = View.INVISIBLE
                getView().findViewById<AppPreference>(R.id.rankView).titleView.text = "本月排名${it.rankNum}"
            } else if (TextUtils.equals(op, OP_SAVE)) {//显示保存
                getView().findViewById<AppPreference>(R.id.rankView).visibility = View.INVISIBLE
                getView().findViewById<LinearLayout>(R.id.saveContainer).visibility = View.VISIBLE
            }

            // The photo tag repeats the white rate, for example "白：" followed by whiteRate.
            getView().findViewById<TextView>(R.id.photoTagView).text = "白：${it.whiteRate}"
        }
    }
}
