/*
 * Keeps the logged-in user as JSON in a preference. The session counts as logged in only while
 * both that string and AppApiManager.tokenID are non-empty, and logout clears both.
 */
package com.fx.fish.utils

import com.example.shop.network.AppApiManager
import com.fx.baselibrary.ext.Preference
import com.fx.fish.entity.User

class LoginManager {
    private var refresh = true
    private var userInfoString by Preference("userInfo", "")

    val userInfo: User? get() {
        if (userInfoString.isEmpty()) {
            return null
        }
        // Parses a new User on each read, so edits to it persist only if passed back to
        // saveUserInfo.
        return AppApiManager.gson.fromJson(userInfoString, User::class.java)
    }

    fun saveUserInfo(user: User) {
        userInfoString = AppApiManager.gson.toJson(user)
    }

    fun saveUserInfo() {
        saveUserInfo(userInfo!!)
    }

    fun hasLogin(): Boolean {
        return userInfoString.isNotEmpty() && AppApiManager.tokenID.isNotEmpty()
    }

    fun logout() {
        userInfoString = ""
        AppApiManager.tokenID = ""
    }
}
