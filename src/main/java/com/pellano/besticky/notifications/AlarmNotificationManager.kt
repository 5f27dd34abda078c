/*
 * Schedules and shows reminder notifications one, three or seven days ahead. setNotificationTimer
 * arms an exact wake-up alarm whose broadcast targets this same receiver and carries the day
 * number as an extra. onReceive reads that number back, picks the matching title and message
 * strings, and posts a notification that opens SplashActivity. The one-day reminder is skipped
 * once PrefUtils reports shared packs, checked both when scheduling and again when firing. The day
 * number also serves as the alarm's request code and offsets the notification id, so each day kind
 * has its own alarm and notification slot.
 */
package com.pellano.besticky.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.pellano.besticky.R
import com.pellano.besticky.ui.SplashActivity
import com.pellano.besticky.utilities.PrefUtils
import java.util.Calendar

class AlarmNotificationManager : BroadcastReceiver() {

    companion object {
        const val NOTIFICATION_1D = 1
        const val NOTIFICATION_3D = 3
        const val NOTIFICATION_7D = 7

        @JvmStatic
        fun setNotificationTimer(context: Context, notification_number: Int) {
            val calendar = Calendar.getInstance()
            when (notification_number) {
                NOTIFICATION_1D -> {
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                    //don't set if has shared
                    if (PrefUtils.isHasSharedPacksStickers(context))
                        return
                }
                NOTIFICATION_3D -> calendar.add(Calendar.DAY_OF_MONTH, 3)
                NOTIFICATION_7D -> calendar.add(Calendar.DAY_OF_MONTH, 7)
                else -> return
            }

            val triggerTime = calendar.timeInMillis

            val myIntent = Intent(context, AlarmNotificationManager::class.java)
            myIntent.action = "com.pellano.besticky.ACTION_ALARM"
            myIntent.putExtra(NOTIFICATION_NUMBER, notification_number)
            // The day number as request code keeps the three alarms apart, and scheduling the same
            // day again yields a matching PendingIntent, so the cancel below replaces that day's
            // earlier alarm instead of adding a second.
            val pendingIntent = PendingIntent.getBroadcast(context, notification_number, myIntent, PendingIntent.FLAG_MUTABLE)
                    ?: return
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                    ?: return

            alarmManager.cancel(pendingIntent)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        intent ?: return
        // Defaults to -1 when the extra is missing, which falls to the else branch and shows
        // nothing.
        val day = intent.getIntExtra(NOTIFICATION_NUMBER, -1)
        val title: String
        val msg: String
        when (day) {
            NOTIFICATION_1D -> {
                //don't show if has shared
                if (PrefUtils.isHasSharedPacksStickers(context))
                    return
                title = context.getString(R.string.notification_1d_title)
                msg = context.getString(R.string.notification_1d_message)
            }
            NOTIFICATION_3D -> {
                title = context.getString(R.string.notification_3d_title)
                msg = context.getString(R.string.notification_3d_message)
            }
            NOTIFICATION_7D -> {
                title = context.getString(R.string.notification_7d_title)
                msg = context.getString(R.string.notification_7d_message)
            }
            else -> return
        }
        val ii = Intent(context, SplashActivity::class.java)
        ii.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // The low 28 bits of the clock give each notification its own request code, so
        // FLAG_UPDATE_CURRENT does not rewrite the tap intent of an earlier reminder.
        val uniqID = (System.currentTimeMillis() and 0xfffffff.toLong()).toInt()
        val pendingIntent = PendingIntent.getActivity(context, uniqID, ii,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val channelId = context.getString(R.string.fcm_notification_channel_id)
        val notification = NotificationCompat.Builder(context, channelId)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.ic_default_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_round))
                .setTicker(title)
                .setContentTitle(title)
                .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setLights(ContextCompat.getColor(context, R.color.notificationIconBackgroundColor), 1000, 3000)

        val notifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
        // Channels exist only from API 26, which is what this check admits; creating a channel
        // whose id already exists does not fail.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            val notificationChannel = NotificationChannel(channelId, "besticky_notif_chanel", NotificationManager.IMPORTANCE_DEFAULT)
            notifyManager.createNotificationChannel(notificationChannel)
        }
        // A fixed base plus the day number: a repeat of the same day replaces its earlier
        // notification, while different days stay side by side.
        notifyManager.notify(754363490 + day, notification.build())
    }

}
