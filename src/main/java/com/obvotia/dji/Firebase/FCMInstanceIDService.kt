/*
 * Receives Firebase Cloud Messaging data messages and posts each "message" value as a notification
 * that opens SplashScreen when tapped. On Android O and later it first registers a notification
 * channel and builds against it. Older versions build without a channel. Each notification id
 * comes from the current time in seconds, so messages arriving in different seconds show
 * separately, while two in the same second share an id and the later one replaces the earlier.
 */
package com.obvotia.dji.Firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.obvotia.dji.Activities.SplashScreen
import com.obvotia.dji.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Date

class FCMInstanceIDService: FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // The data payload must carry a "message" key; when it is absent the !! on the next line
        // throws.
        val message = remoteMessage.data.get("message")
        showNotification(message!!)
    }

    private fun showNotification(messageBody: String) {
        val now = Date()
        // Converts milliseconds to seconds, e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
        val seconds = now.time / 1000
        // The modulo keeps the value below Integer.MAX_VALUE (2,147,483,647) so toInt cannot
        // overflow; 1,700,000,000 passes through unchanged.
        val notificationId = (seconds % Integer.MAX_VALUE).toInt()
        val context = this
        val intent = Intent(context, SplashScreen::class.java)
        // If SplashScreen is already in the task, activities above it are cleared rather than
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent: PendingIntent
        val notificationBuilder: NotificationCompat.Builder
        val CHANNEL_ID = "dji_channel_1"
        val CHANNEL_NAME = "dji_package"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
            notificationChannel.description = "dji_first_channel"
            val notificationManager = this.getSystemService(NotificationManager::class.java)!!
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on every message is allowed.
            notificationManager.createNotificationChannel(notificationChannel)
            // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
            // PendingIntent, refreshed with the latest intent.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            val builder = notificationBuilder.setAutoCancel(true)
                    .setContentTitle("DJI Repair and Service")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setContentText(messageBody)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
            // On O and later the channel's settings govern sound and vibration, so these defaults
            // mainly matter on older versions.
            builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            notificationManager.notify(notificationId, builder.build())
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            // This constructor takes no channel id, which suits pre-O versions where channels do
            // not exist.
            notificationBuilder = NotificationCompat.Builder(this)
            notificationBuilder.setAutoCancel(true)
                    .setContentTitle("DJI Repair and Service")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setContentText(messageBody)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
            val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            notificationManager.notify(notificationId, notificationBuilder.build())
        }
    }
}
