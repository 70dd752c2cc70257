/*
 * Keeps the login email, user name and user id as strings in a private SharedPreferences file,
 * each under its own key. Every setter and removeEmail writes through a fresh editor and commits
 * with apply.
 */
package com.obvotia.dji.Models

import android.content.Context
import android.content.SharedPreferences

class LoginPreferences(context:Context) {

    val PREFERENCE_NAME = "login_preference"
    val EMAIL = "login_email"
    val USER_NAME = "login_name"
    val USER_ID = "user_id"
    val ORDER_ID = "order_id"
    val PREFERENCE: SharedPreferences

    init {

        PREFERENCE = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    fun getEmail() : String {
        // When the key was never set or has been removed, the getters return the string "0"
        // instead of a missing value.
        return PREFERENCE.getString(EMAIL, "0");
    }

    fun setEmail(email:String) {
        val prefsEditor = PREFERENCE.edit()
        prefsEditor.putString(EMAIL, email)
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after this already sees the new email.
        prefsEditor.apply()
    }

    fun getUserId() : String {
        return PREFERENCE.getString(USER_ID, "0")
    }

    fun setUserId(user_id:String) {
        val prefsEditor = PREFERENCE.edit()
        prefsEditor.putString(USER_ID, user_id)
        prefsEditor.apply()
    }

    fun removeEmail() {
        val prefsEditor = PREFERENCE.edit()
        // After this call getEmail returns "0", while the user name and user id stay stored.
        prefsEditor.remove(EMAIL)
        prefsEditor.apply()
    }

    fun getUserName() : String {
        return PREFERENCE.getString(USER_NAME, "0")
    }

    fun setUserName(name:String) {
        val prefsEditor = PREFERENCE.edit()
        prefsEditor.putString(USER_NAME, name)
        prefsEditor.apply()
    }
}
