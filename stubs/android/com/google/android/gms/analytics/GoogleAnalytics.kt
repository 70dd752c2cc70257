// Stand-in for Google Play services analytics (needs Play services on a device): trackers that
// record each hit they are sent to the Android log under the tag "GAv4".
package com.google.android.gms.analytics

import android.content.Context
import android.util.Log

class GoogleAnalytics private constructor(private val packageName: String) {

    /** configResId is the tracker's XML configuration; it only identifies the tracker here. */
    fun newTracker(configResId: Int): Tracker = Tracker(configResId, packageName)

    companion object {
        @Volatile
        private var instance: GoogleAnalytics? = null

        /** One instance per process, made on the first call. */
        fun getInstance(context: Context): GoogleAnalytics =
                instance ?: synchronized(this) {
                    instance ?: GoogleAnalytics(context.packageName).also { instance = it }
                }
    }
}

class Tracker internal constructor(private val configResId: Int, private val packageName: String) {
    private var screenName: String? = null

    /** Sets the screen name that is added to every later hit. */
    fun setScreenName(screenName: String?) {
        this.screenName = screenName
    }

    /** Logs the hit, e.g. "screenview: Splash Screen", followed by all of its fields. */
    fun send(params: Map<String, String>) {
        val hit = HashMap(params)
        val name = screenName
        if (name != null && "&cd" !in hit) {
            hit["&cd"] = name
        }
        val type = hit["&t"] ?: "hit"
        Log.i("GAv4", "$type: ${hit["&cd"] ?: "(no screen)"} (app $packageName, tracker $configResId) $hit")
    }
}

class HitBuilders {

    class ScreenViewBuilder {
        /** The fields of one hit of type "screenview". */
        fun build(): Map<String, String> = mapOf("&t" to "screenview")
    }
}
