// Stand-in for Google Play services common API (needs Play services on a device): a client that
// connects locally (there is no remote service here), plus the result types its APIs hand back.
package com.google.android.gms.common.api

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult

/** Names an API a client can be built with, e.g. LocationServices.API. */
class Api(val name: String)

class GoogleApiClient private constructor(
        internal val context: Context,
        private val callbacks: List<ConnectionCallbacks>
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var connected = false

    /**
     * Connecting needs no remote service here, so it always succeeds: onConnected(null) is posted
     * to the main thread for each callback. Calling it again while connected does nothing.
     */
    fun connect() {
        if (connected) return
        connected = true
        mainHandler.post { callbacks.forEach { it.onConnected(null) } }
    }

    fun disconnect() {
        connected = false
    }

    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(connectionResult: ConnectionResult)
    }

    class Builder(private val context: Context) {
        private val apis = ArrayList<Api>()
        private val callbacks = ArrayList<ConnectionCallbacks>()

        fun addApi(api: Api): Builder {
            apis.add(api)
            return this
        }

        fun addConnectionCallbacks(callbacks: ConnectionCallbacks): Builder {
            this.callbacks.add(callbacks)
            return this
        }

        /** Accepted for the caller's sake; a local connection cannot fail, so it is never called. */
        @Suppress("UNUSED_PARAMETER")
        fun addOnConnectionFailedListener(listener: OnConnectionFailedListener): Builder = this

        fun build(): GoogleApiClient {
            require(apis.isNotEmpty()) { "addApi must be called at least once" }
            // The application context, so the client does not keep an activity alive.
            return GoogleApiClient(context.applicationContext ?: context, ArrayList(callbacks))
        }
    }
}

interface Result {
    val status: Status
}

/**
 * statusCode says how a call went; resolution, when present, is the screen that lets the user
 * fix the problem.
 */
class Status(val statusCode: Int, private val resolution: Intent? = null) : Result {
    override val status: Status
        get() = this

    /** Opens the resolution screen, if there is one, with activity.startActivityForResult. */
    @Throws(IntentSender.SendIntentException::class)
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        val intent = resolution ?: return
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            throw IntentSender.SendIntentException(e)
        }
    }
}

fun interface ResultCallback<R : Result> {
    fun onResult(result: R)
}

/** A result that is worked out on the main thread when a callback asks for it. */
class PendingResult<R : Result> internal constructor(private val produce: () -> R) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setResultCallback(callback: ResultCallback<R>) {
        mainHandler.post { callback.onResult(produce()) }
    }
}
