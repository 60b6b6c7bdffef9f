/*
 * Shows the signed-in user's profile and lets them edit the nickname, email, password and avatar.
 * The views are filled from App.loginManager.userInfo by updateUserInfo, which runs when the view
 * is created and again when the nickname or email editor returns RESULT_OK under REQUEST_CODE. The
 * avatar flow runs in a fixed order: pick an image (Crop.REQUEST_PICK), crop it square into a
 * cache file (Crop.REQUEST_CROP), then upload it as base64 through AppApi.UpdateUserInfo. A
 * successful reply saves the first returned user and refreshes the views.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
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
import com.fx.fish.entity.User
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.Utils
import com.fx.fish.utils.crop.Crop
import com.fx.fish.RoundTransform
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import java.io.File

class ProfileFragment : BaseFragment() {

    /**
     * Lazy, so context is read only on first use in beginCrop, by which point the fragment is
     * attached; reading it earlier would throw on the null context.
     */
    private val cacheDir: File by lazy { context!!.cacheDir }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.profile_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title lives in the hosting activity's decor view, so navTitle must exist in the
        // activity's layout, not in profile_layout.
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "个人资料"
        requireView().findViewById<LinearLayout>(R.id.nickNameView).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val bundle = Bundle()
                        bundle.putString(ChangeNicknameFragment.NICKNAME, App.loginManager.userInfo?.nickName)
                        val fragmentIntent = Intent(context, AppFragmentActivity::class.java)
                        // AppFragmentActivity receives the editor's class name plus an argument
                        // bundle, the same pattern used for the email and password editors.
                        fragmentIntent.putExtra(BaseConstant.FRAGMENT_NAME, ChangeNicknameFragment::class.java.name)
                        fragmentIntent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                        // The editor's result returns under REQUEST_CODE, and onActivityResult
                        // re-reads userInfo only on RESULT_OK.
                        startActivityForResult(fragmentIntent, REQUEST_CODE)

                    }

                }
        )
        requireView().findViewById<LinearLayout>(R.id.emailView).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Users whose loginType is "Email" cannot open the email editor, so the
                        // click does nothing; the !! throws if no user is logged in.
                        if (App.loginManager.userInfo!!.loginType.equals("Email")) {
                            return
                        }
                        val bundle = Bundle()
                        bundle.putString(ChangeEmailFragment.EMAIL, App.loginManager.userInfo?.email)
                        val fragmentIntent = Intent(context, AppFragmentActivity::class.java)
                        fragmentIntent.putExtra(BaseConstant.FRAGMENT_NAME, ChangeEmailFragment::class.java.name)
                        fragmentIntent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                        startActivityForResult(fragmentIntent, REQUEST_CODE)

                    }

                }
        )

        requireView().findViewById<LinearLayout>(R.id.avatarView).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        onAvatarClick()
                    }

                }
        )
        requireView().findViewById<LinearLayout>(R.id.changePassword).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        onChangePasswordClick()
                    }

                }
        )
        updateUserInfo()
    }

    private fun onAvatarClick() {
        // The picker's result arrives in onActivityResult as Crop.REQUEST_PICK, which starts the
        // crop step.
        Crop.pickImage(this, Crop.REQUEST_PICK)
    }

    private fun updateUserInfo() {
        // With no user, every view keeps its layout defaults.
        val user = App.loginManager.userInfo
        if (user != null) {

            // Null or empty values show a fixed "not set" placeholder text instead of a blank
            // field.
            requireView().findViewById<TextView>(R.id.nickName).text = if (user.nickName.isNullOrEmpty()) "未设置" else user.nickName

            requireView().findViewById<TextView>(R.id.email).text = if (user.email.isNullOrEmpty()) "未设置" else user.email

            requireView().findViewById<TextView>(R.id.phoneNumber).text = user.mobile
            // isNetworkUrl accepts only http or https URLs; anything else, including null, gets
            // the placeholder colour, and no image is loaded.
            if (URLUtil.isNetworkUrl(user.photoUrl)) {
                val roundedCornersTransform = RoundTransform(activity!!, user.photoUrl)
                Picasso.with(context).load(user.photoUrl).transform(roundedCornersTransform).into(requireView().findViewById<ImageView>(R.id.avatarImg))
                requireView().findViewById<ImageView>(R.id.avatarImg).setBackgroundResource(R.color.transparent)
            } else {
                requireView().findViewById<ImageView>(R.id.avatarImg).setBackgroundResource(R.color.imgPlaceHolder)
            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // image picked
            Crop.REQUEST_PICK -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val selectedUri = data.data
                    // The !! throws if the picker returns an intent without a data URI.
                    beginCrop(selectedUri!!)
                }
            }
            // crop finished
            Crop.REQUEST_CROP -> {
                // This checks destination but uploads cropped; beginCrop always assigns both
                // together, so either one shows a crop was started.
                if (resultCode == Activity.RESULT_OK && destination != null) upload(cropped!!)
            }
            REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    updateUserInfo()
                }
            }
        }
    }

    private fun beginCrop(source: Uri) {
        val folder = File(cacheDir, "crop")
        if (!folder.exists()) {
            folder.mkdirs()
        }

        // The name is fixed, so each crop overwrites the previous file rather than piling up files
        // in the cache.
        cropped = File(folder, "cropped")
        destination = Uri.fromFile(cropped)

        Crop.of(source, destination)
                .asSquare()
                .start(context, this)
    }

    private fun upload(imgFile: File) {
        val base64Img = Utils.imgBase64(imgFile)
        AppApi.UpdateUserInfo(
                photoContent = base64Img
        ).singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BiConsumer<BaseResult<DataInfo<User>>, Throwable> {
                    override fun accept(result: BaseResult<DataInfo<User>>?, throwable: Throwable?) {
                        if (throwable != null) {
                            // Failures are only printed; the user sees no message.
                            throwable.printStackTrace()
                        } else if (result != null) {
                            ToastUtil.show(result.message)
                            if (result.success()) {
                                if (result.data != null && result.data?.dataInfo != null) {
                                    // Only the first entry of dataInfo is saved, so an empty list
                                    // would throw here.
                                    App.loginManager.saveUserInfo(result.data!!.dataInfo!![0])
                                    updateUserInfo()
                                }

                            }
                        }

                    }

                })

    }

    private fun onChangePasswordClick() {
        val fragmentIntent = Intent(context, AppFragmentActivity::class.java)
        fragmentIntent.putExtra(BaseConstant.FRAGMENT_NAME, ChangePasswordFragment::class.java.name)
        fragmentIntent.putExtra(
                BaseConstant.FRAGMENT_BUNDLE,
                null as Bundle?
        )
        // Started without a request code, so the profile is not refreshed after a password change.
        startActivity(fragmentIntent)
    }

    /**
     * Set by beginCrop and read in onActivityResult; these are plain fields and are not written to
     * saved state here.
     */
    private var cropped: File? = null
    private var destination: Uri? = null
    /**
     * Shared by the nickname and email editors and must not collide with the Crop request codes
     * handled in the same when.
     */
    private val REQUEST_CODE = 100
}
