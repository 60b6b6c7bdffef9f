/*
 * Lets the user edit an email address passed in through the fragment arguments and save it to the
 * server. onViewCreated sets up the host activity's title bar, pre-fills the edit field and wires
 * a clear button, and the title bar's right-hand text starts onSaveClick. onSaveClick checks the
 * typed text and sends it with AppApi.UpdateUserInfo. On a successful reply it stores the returned
 * user through App.loginManager, sets RESULT_OK and finishes the activity. The arguments bundle
 * must exist and the host layout must contain navTitle and navRightText.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.App
import com.fx.fish.entity.User
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlin.text.Regex

class ChangeEmailFragment : BaseFragment() {
    /**
     * Read once, on first access. A null arguments bundle throws at the !!, and a missing key
     * falls back to "".
     */
    private val email by lazy { arguments!!.getString(EMAIL) ?: "" }
    private val emailRegx = "[\\w!#\$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#\$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?"
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.change_email_layout, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val decorView = activity!!.window.decorView
        // The title views are found on the decor view because they belong to the activity's
        // layout, not to this fragment's view.
        decorView.findViewById<TextView>(R.id.navTitle).text = "邮箱"
        decorView.findViewById<TextView>(R.id.navRightText).text = "保存"
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener { onSaveClick() }
        // Setting the selection to the text length puts the cursor after the pre-filled address.
        with(this.view!!.findViewById<EditText>(R.id.emailView)) {
            setText(email)
            setSelection(email.length)
        }
        this.view!!.findViewById<ImageView>(R.id.deleteView).setOnClickListener {
            this.view!!.findViewById<EditText>(R.id.emailView).text.clear()
        }
    }

    private fun onSaveClick() {
        val emailView = view!!.findViewById<EditText>(R.id.emailView)
        // This local shadows the email property, so the typed text is what gets checked and sent,
        // not the argument.
        val email = emailView.text.toString()
        when {
            email.trim().isEmpty() -> {
                ToastUtil.show("邮箱不能为空")
                return
            }
            !email.matches(Regex(emailRegx)) -> {
                ToastUtil.show("请输入正确的邮箱地址")
                return
            }
            else -> AppApi.UpdateUserInfo(email = email)
                    .singleOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { result: BaseResult<DataInfo<User>>?, throwable: Throwable? ->
                        when {
                            // A failed request is printed and told with a toast; the screen
                            // stays open.
                            throwable != null -> {
                                throwable.printStackTrace()
                                ToastUtil.show("保存失败")
                            }
                            else -> {
                                activity?.currentFocus?.let { (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS) }
                                // The server message is shown whether or not the update succeeded.
                                ToastUtil.show(result!!.message)
                                when (result.success()) {
                                    true -> {
                                        // Only on success is the first dataInfo entry saved as the
                                        // current user. RESULT_OK then tells the calling activity
                                        // that the value changed.
                                        App.loginManager.saveUserInfo(result.data!!.dataInfo!![0])
                                        activity?.setResult(Activity.RESULT_OK)
                                        activity?.finish()
                                    }
                                }
                            }
                        }
                    }
        }
    }

    companion object {
        val EMAIL = "email"
    }
}
