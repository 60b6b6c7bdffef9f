/*
 * Lets the user edit a nickname passed in through the fragment arguments and save it to the
 * server. onViewCreated titles the host activity's bar, makes its right-hand text call
 * onSaveClick, pre-fills the field and wires a clear button. onSaveClick rejects blank input and
 * sends the text with AppApi.UpdateUserInfo. On success it saves the returned user through
 * App.loginManager, sets RESULT_OK and finishes the activity.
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

class ChangeNicknameFragment : BaseFragment() {
    /**
     * Evaluated on first use. It needs a non-null arguments bundle, and a missing key yields "".
     */
    private val nickName by lazy { arguments!!.getString(NICKNAME) ?: "" }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.change_nickname_layout, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "昵称"
        decorView.findViewById<TextView>(R.id.navRightText).text = "保存"
        // The save action lives on the activity's title bar, so it is looked up through the decor
        // view rather than the fragment's own view.
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener { onSaveClick() }
        with(this.view!!.findViewById<EditText>(R.id.nickNameView)) {
            setText(nickName)
            // Places the cursor after the pre-filled nickname.
            setSelection(nickName.length)
        }
        this.view!!.findViewById<ImageView>(R.id.deleteView).setOnClickListener {
            // Clearing only empties the field. Nothing is sent until save is tapped.
            this.view!!.findViewById<EditText>(R.id.nickNameView).text.clear()
        }
    }

    private fun onSaveClick() {
        val nickNameView = view!!.findViewById<EditText>(R.id.nickNameView)
        // Shadows the nickName property, so the edited text is what gets sent.
        val nickName = nickNameView.text.toString()
        when {
            // Whitespace-only input counts as empty. Otherwise the text is sent untrimmed, with no
            // other format check.
            nickName.trim().isEmpty() -> {
                ToastUtil.show("昵称不能为空")
                return
            }
            else -> AppApi.UpdateUserInfo(nickName = nickName)
                    .singleOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { result: BaseResult<DataInfo<User>>?, throwable: Throwable? ->
                        when {
                            // Errors are only printed, with no toast, and the screen stays open.
                            throwable != null -> throwable.printStackTrace()
                            else -> {
                                activity?.currentFocus?.let { (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS) }
                                // The server's message is shown for both outcomes.
                                ToastUtil.show(result!!.message)
                                when (result.success()) {
                                    true -> {
                                        // Only on success is the first element of dataInfo stored
                                        // as the logged-in user, and RESULT_OK is returned to the
                                        // caller.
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
        val NICKNAME = "nickname"
    }
}
