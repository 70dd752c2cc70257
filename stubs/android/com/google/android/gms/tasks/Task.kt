// Stand-in for Google Play services tasks (needs Play services on a device): a result that is
// filled in once and handed to listeners on the main thread.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> internal constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val waiting = ArrayList<Pair<Activity, OnCompleteListener<T>>>()
    private var complete = false

    var isSuccessful: Boolean = false
        private set
    var result: T? = null
        private set
    var exception: Exception? = null
        private set

    /**
     * Calls listener on the main thread once the task is complete (at once, by a post, if it
     * already is). The call is skipped if the activity has been destroyed by then.
     */
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        synchronized(this) {
            if (!complete) {
                waiting.add(activity to listener)
                return this
            }
        }
        mainHandler.post { deliver(activity, listener) }
        return this
    }

    internal fun setResult(value: T?) = finish(value, null)

    internal fun setException(e: Exception) = finish(null, e)

    private fun finish(value: T?, e: Exception?) {
        val listeners = synchronized(this) {
            check(!complete) { "Task is already complete" }
            result = value
            exception = e
            isSuccessful = e == null
            complete = true
            ArrayList(waiting).also { waiting.clear() }
        }
        mainHandler.post { listeners.forEach { (activity, listener) -> deliver(activity, listener) } }
    }

    private fun deliver(activity: Activity, listener: OnCompleteListener<T>) {
        if (!activity.isDestroyed) {
            listener.onComplete(this)
        }
    }
}
