/*
 * Builds and posts one notification per sender, putting the newest message above the text of any
 * notification still shown for that sender. It also offers checks for whether notifications are
 * enabled and a way to cancel one. showNotification formats the message by MIME type and makes
 * sure the high-importance channel exists on API 26+. It reads the shown notification's
 * EXTRA_TEXT, strips tag-like markup and posts with the sender id as the notification id, then
 * hands the payload to VestochkaPlugin. Active-notification lookups need API 23, so below it no
 * text is merged and nothing is cancelled.
 */
package com.melrinia.vestochka.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.melrinia.VestochkaPlugin
import com.melrinia.vestochka.utils.helper.TAG
import com.melrinia.vestochka.view.OpenApplicationActivity

object NotificationUtils {
    /**
     * Filled by getNotificationManagerService on first use and reused afterwards, whatever context
     * is passed on later calls.
     */
    private var manager: NotificationManager? = null


    fun showNotification(
        senderId: Long,
        context: Context,
        message: String?,
        title: String?,
        mimeType : String
    ) {
        // message must be non-null, or the !! throws NullPointerException before anything is
        // posted.
        val notificationPayload = FormatUtils.formatMessageByMimeType(message!!, mimeType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call; creating a channel whose id already exists does not create a
            // second channel.
            createChanel("id_product", context)
        }
        // The earlier text is appended only while a notification with this sender's id is still
        // shown. The text comes from that notification.
        val notificationText =
            if (!TextUtils.isEmpty(getNotificationText(context, senderId.toInt())) && isNotificationActive(
                    context,
                    senderId.toInt()
                )
            ) TextUtils.concat(
                notificationPayload.toString(), "\n",
                getNotificationText(context, senderId.toInt())
            )
            else notificationPayload.toString()

        // Drops anything between angle brackets, so "<b>Hi</b>\nOld" becomes "Hi\nOld". Newest
        // text is first: new "B" over shown "A" gives "B\nA".
        val sanitizedNotificationText = notificationText.toString().replace(Regex("<[^>]+>"), "").trim()

        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationIntent: Intent = Intent(context, OpenApplicationActivity::class.java).setAction(
            Intent.ACTION_MAIN
        ).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("senderId", senderId)
        // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent,
        // so the newest senderId extra replaces the extra in earlier ones too.
        val intent = PendingIntent.getActivity(
            context, 0,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The "default" channel id passed here is replaced by setChannelId("id_product") below.
        val mBuilder = NotificationCompat.Builder(context, "default")
            .setContentTitle(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(sanitizedNotificationText))
        with(mBuilder) {
            // Resources are looked up by name in the host package; getIdentifier returns 0 when
            // the name is absent.
            val iconId = context.resources.getIdentifier(
                "push_ico", "drawable",
                context.packageName
            )
            val colorNoteId = context.resources.getIdentifier(
                "colorNotification", "color", context
                    .packageName
            )
            setContentText(sanitizedNotificationText)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(iconId)
                .setColor(ContextCompat.getColor(context, colorNoteId))
                .setChannelId("id_product")
                .setSound(sound)
                .setAutoCancel(false)
                .setGroup(title)
                .setGroupSummary(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(intent)
            // Posting again under the same sender id replaces the shown notification, which is why
            // its text was merged in above.
            getNotificationManagerService(context)
                .notify(senderId.toInt(), mBuilder.build())
        }
        Log.d(
            TAG,
            "Отображение уведомления: senderId=" + senderId
                    + ", senderName=" + title
        )
        // The plugin receives only the new formatted payload, without merged text and without tags
        // stripped.
        VestochkaPlugin.sendNotificationPayload(notificationPayload.toString())
        VestochkaPlugin.setNotificationFlag(true, context)
    }

    fun isNotificationEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Below API 23 nothing is cancelled, because isNotificationActive reports false there.
     */
    fun closeNotifications(context: Context, notificationId: Int) {
        if (isNotificationActive(context, notificationId) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getNotificationManagerService(context).cancel(notificationId)
        }
    }


    /**
     * activeNotifications lists only this app's shown notifications, so ids are matched among
     * those alone.
     */
    private fun isNotificationActive(context: Context, notificationId: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val arrayOfNotification = getNotificationManagerService(context)
                .activeNotifications
            return arrayOfNotification.any { it.id == notificationId }
        }
        return false
    }

    private fun getNotificationManagerService(context: Context): NotificationManager {
        if (manager == null) {
            manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return manager as NotificationManager
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createChanel(chanelId: String, context: Context) {
        // Uses its own system service lookup rather than the cached manager.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val index = context.resources.getIdentifier(
            "chanel_name", "string",
            context.packageName
        )
        // The host app must define string "chanel_name" and color "colorNotification"; with id 0
        // these lookups throw Resources.NotFoundException.
        val name = context.getString(index)
        val mChannel = NotificationChannel(
            chanelId, name,
            NotificationManager.IMPORTANCE_HIGH
        )
        mChannel.enableLights(true)
        val indexNote = context.resources.getIdentifier(
            "colorNotification",
            "color", context.packageName
        )
        mChannel.lightColor = ContextCompat.getColor(context, indexNote)
        notificationManager.createNotificationChannel(mChannel)
    }


    /**
     * Returns the EXTRA_TEXT of the active notification with this id. Returns null when none is
     * shown or below API 23.
     */
    private fun getNotificationText(context: Context, notificationId: Int): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val arrayOfNotification = getNotificationManagerService(
                context
            ).activeNotifications
            // Returns the text of the first shown notification whose id matches.
            for (statusBarNotification in arrayOfNotification) {
                if (statusBarNotification.id == notificationId && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return statusBarNotification.notification.extras.getString(
                    Notification.EXTRA_TEXT
                )
            }
        }
        return null
    }


    private fun sendIntent(context: Context, message: String) {
        // Throws ClassNotFoundException when the host package has no MainActivity class.
        val activityClass = Class.forName(context.packageName + ".MainActivity")
        val intent = Intent(context, activityClass)
        intent.putExtra("pushMessage", message)
        context.startActivity(intent)
        Log.d(TAG, "Отправка Intent")
    }
}
