/*
 * During onCreate, this application class records itself in a static instance, sets the upload
 * service namespace and gets the analytics object. appContext and getDefaultTracker only work
 * after onCreate has run.
 */
package com.obvotia.dji.Volley

import android.app.Application
import android.content.Context

import com.obvotia.dji.R
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

import net.gotev.uploadservice.UploadService

class VolleyApplication : Application() {

    private lateinit var sAnalytics: GoogleAnalytics
    private lateinit var sTracker: Tracker

    override fun onCreate() {
        super.onCreate()
        instance = this
        UploadService.NAMESPACE = "net.gotev.uploadservice"
        UploadService.NAMESPACE = "com.obvotia.dji"
        sAnalytics = GoogleAnalytics.getInstance(this)
    }

    @Synchronized
    fun getDefaultTracker(): Tracker {
        // Each call builds a tracker from the app_tracker XML resource and stores it in sTracker,
        // replacing any earlier one.
        sTracker = sAnalytics.newTracker(R.xml.app_tracker)
        return sTracker
    }

    companion object {

        val TAG = VolleyApplication::class.java.simpleName

        var instance: VolleyApplication? = null
            private set

        /**
         * Reading this before onCreate has set instance throws a NullPointerException through the
         * !! operator.
         */
        val appContext: Context
            get() = instance!!.getApplicationContext()
    }
}
