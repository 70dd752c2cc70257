// Stand-in for Firebase Cloud Messaging (needs Play services on a device): a service that turns
// each messaging intent it is started with into a RemoteMessage for onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A messaging intent (action com.google.firebase.MESSAGING_EVENT, or an explicit intent with
     * no action) becomes one message whose data are the intent's string extras. Any other intent
     * is ignored. The service stops itself when the start has been handled.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && (intent.action == null || intent.action == ACTION_MESSAGING_EVENT)) {
            val extras = intent.extras
            val data = HashMap<String, String>()
            extras?.keySet()?.forEach { key ->
                extras.getString(key)?.let { data[key] = it }
            }
            onMessageReceived(RemoteMessage(data))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
    }
}
