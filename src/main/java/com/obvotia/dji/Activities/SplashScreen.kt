/*
 * Shows a full-screen splash layout, records a "Splash Screen" view with the analytics tracker,
 * then after a fixed delay opens either MainActivity or Login. The choice depends on the user id
 * stored in LoginPreferences. onCreate posts mRunnable to a Handler, and onDestroy removes it so
 * it never fires after the activity is gone. The Volley queue and Apis are only fetched and stored
 * here.
 */
package com.obvotia.dji.Activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.android.volley.RequestQueue
import com.obvotia.dji.Models.Apis
import com.obvotia.dji.Models.LoginPreferences
import com.obvotia.dji.R
import com.obvotia.dji.Volley.VolleyApplication
import com.obvotia.dji.Volley.VolleySingleton
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

class SplashScreen : AppCompatActivity() {

    val TAG = SplashScreen::class.simpleName
    lateinit var mTracker: Tracker
    private lateinit var loginPreferences: LoginPreferences
    lateinit var volleySingleton: VolleySingleton
    lateinit var requestQueue: RequestQueue
    /**
     * Delay in milliseconds before mRunnable runs, so 3000 gives a three-second splash.
     */
    private val SPLASH_DELAY: Long = 3000
    private var mHandler: Handler? = null
    lateinit var apis: Apis

    private val mRunnable = Runnable {
        // Skips navigation if the activity is already closing, for example after the user pressed
        // back during the delay.
        if (!isFinishing) {
            // Any stored id other than "0" counts as logged in, and the runnable goes to
            // MainActivity; exactly "0" goes to Login.
            if (loginPreferences.getUserId() != "0") {
                val i = Intent(this@SplashScreen, MainActivity::class.java)
                startActivity(i)
                // Finishing here keeps back from returning to the splash.
                finish()
            } else {
                val i = Intent(this@SplashScreen, Login::class.java)
                startActivity(i)
                finish()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        mTracker = (application as VolleyApplication).getDefaultTracker()

        // Set a screen name
        mTracker.setScreenName("Splash Screen")

        // Send a screen view.
        mTracker.send(HitBuilders.ScreenViewBuilder().build())

        val decorView: View = window.decorView
        // These flags hide the status bar and lay the content out behind it, so the layout fills
        // the screen.
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions

        loginPreferences = LoginPreferences(this)
        mHandler = Handler()
        // This is posted only after loginPreferences is assigned, because mRunnable reads it when
        // it fires.
        mHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
        apis = Apis()

        volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton.requestQueue

    }

    override fun onDestroy() {
        if (mHandler != null) {
            // Removing the pending runnable stops a destroyed splash from launching the next
            // screen.
            mHandler!!.removeCallbacks(mRunnable)
        }
        super.onDestroy()
    }
}
