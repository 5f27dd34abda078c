/*
 * Handles Firebase Cloud Messaging callbacks for the app. Each new registration token is forwarded
 * to AppsFlyer, and sendNotification turns a message text into a notification with the default
 * sound on the shared FCM channel id that opens MainActivity.
 */
package com.pellano.besticky.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.appsflyer.AppsFlyerLib
import com.pellano.besticky.R
import com.pellano.besticky.ui.screen_main.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService

class PCMessagingService : FirebaseMessagingService() {

    /**
     * Firebase calls this whenever the token changes, so AppsFlyer's uninstall tracking always
     * holds the current token.
     */
    override fun onNewToken(token: String) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
    }

    /**
     * Shows messageBody as the text of a notification that opens MainActivity. No title is set
     * here; the app's notification icon serves as the small icon.
     */
    fun sendNotification(messageBody: String?) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_ONE_SHOT: every call reuses the same code and the tap intent
        // can fire only once.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val channelId = getString(R.string.fcm_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_default_notification_icon)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Fixed id 0, so each new message replaces the previous notification still shown.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }
}
