/*
 * Extension helpers that start activities from an Application, Activity or Fragment, optionally
 * with a Bundle or request code. Other helpers put a fragment class name and its Bundle into an
 * Intent under BaseConstant.FRAGMENT_NAME and FRAGMENT_BUNDLE. The navigate functions are private
 * and inline with reified types, so only this file can call them. The file also has URL encoding,
 * default-string, activity-alive and keyboard-hiding utilities. @file:JvmName makes Java see these
 * functions as the class DelegatesExtKt.
 */
@file:JvmName("DelegatesExtKt")

package com.fx.baselibrary.ext

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.inputmethod.InputMethodManager

import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.fragment.BaseFragment

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * An Application is not an activity context, so FLAG_ACTIVITY_NEW_TASK is needed to start an
 * activity from it.
 */
private inline fun <reified T : Activity> Application.navigate(bundle: Bundle? = null){
    val intent = Intent(this, T::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if(bundle!=null){
        intent.putExtras(bundle)
    }
    this.startActivity(intent)
}

private inline fun <reified T : Activity> Activity.navigate(bundle: Bundle? = null){
    val intent = Intent(this, T::class.java)
    if(bundle!=null){
        intent.putExtras(bundle)
    }
    this.startActivity(intent)
}

private inline fun <reified T : Activity> Activity.navigateForResult(bundle: Bundle? = null,requestCode:Int=BaseActivity.DEFAULT_REQUEST_CODE){
    val intent = Intent(this, T::class.java)
    if(bundle!=null){
        intent.putExtras(bundle)
    }
    this.startActivityForResult(intent,requestCode)
}

private inline fun <reified T : Activity> Fragment.navigate(bundle: Bundle? = null){
    val intent = Intent(context, T::class.java)
    if(bundle!=null){
        intent.putExtras(bundle)
    }
    startActivity(intent)
}

/**
 * Copies only the extras of extIntent, not its action, data or flags; a null intent, or one
 * without extras, starts T with no extras.
 */
private inline fun <reified T : Activity> Fragment.navigate(extIntent:Intent?=null){
    val intent = Intent(context, T::class.java)
    val extras = extIntent?.extras
    if(extras!=null){
        intent.putExtras(extras)
    }
    startActivity(intent)
}

/**
 * The bundle is nested under FRAGMENT_BUNDLE rather than merged, so it may be null; a requestCode
 * of -1 starts without a result, and any other value starts for a result.
 */
private inline fun <reified T : Activity,reified F:Fragment> Fragment.navigate2Fragment(bundle: Bundle? = null,requestCode:Int=-1){
    val intent = Intent(this.context, T::class.java)
    intent.putExtra(BaseConstant.FRAGMENT_NAME, F::class.java.name)
    intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
    if(requestCode!=-1){
        startActivityForResult(intent,requestCode)
    }else {
        startActivity(intent)
    }
}
private inline fun <reified T : Activity,reified F:Fragment> Activity.navigate2Fragment(bundle: Bundle? = null,requestCode:Int=-1){
    val intent = Intent(this, T::class.java)
    intent.putExtra(BaseConstant.FRAGMENT_NAME, F::class.java.name)
    intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
    if(requestCode!=-1){
        startActivityForResult(intent,requestCode)
    }else {
        startActivity(intent)
    }
}

private inline fun <reified T : Activity> Fragment.navigateForResult(
    bundle: Bundle? = null,
    requestCode: Int = BaseFragment.DEFAULT_REQUEST_CODE
) {
    val intent = Intent(context, T::class.java)
    if(bundle!=null){
        intent.putExtras(bundle)
    }
    startActivityForResult(intent,requestCode)
}


 /**
  * True only while the fragment is attached to an activity that is not finishing.
  */
 fun Fragment.enable():Boolean{
    if(null!=activity&&!activity!!.isFinishing()){
        return true
    }
    return false
}

 /**
  * Sets no component, so the caller must supply the target activity; for example,
  * Foo::class.java.intent(b) carries Foo's class name and b.
  */
 fun Class<out Fragment>.intent(bundle: Bundle?=null): Intent =
    Intent().putExtra(BaseConstant.FRAGMENT_NAME, name)
        .putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)

private inline fun <reified T : Fragment> intent(bundle: Bundle?=null): Intent =
    Intent().putExtra(BaseConstant.FRAGMENT_NAME, T::class.java.name)
        .putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)

/**
 * 替换默认值
 */

fun valueOrDefault(value: String?, default: String) = if (value.isNullOrEmpty()) default else value


/**
 * Uses form encoding, so a space becomes + and not %20; "a b" gives "a+b", and an unknown enc
 * throws UnsupportedEncodingException.
 */
fun String.urlencode(enc:String="utf-8"): String {
    return URLEncoder.encode(this,enc)
}
/**
 * Turns + back into a space; a malformed % escape throws IllegalArgumentException.
 */
fun String.urldecode(enc:String="utf-8"):String {
    return URLDecoder.decode(this,enc)
}

 fun hideInputMethod(activity: Activity) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // With no focused view there is no window token to pass, so it returns without hiding the
    // keyboard.
    val focus = activity.currentFocus ?: return
    imm.hideSoftInputFromWindow(focus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}
