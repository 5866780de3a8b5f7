/*
 * Receives Firebase Cloud Messaging pushes and hands them off for background processing. It reads
 * the push_id and id entries of each message's data map as strings. If notifications are enabled
 * on the device and id is present, it starts PushProcessingIntentService with the
 * GET_PUSH_MESSAGE_INTENT operation and both values as extras. Otherwise it only logs why the
 * message was dropped.
 */
package com.melrinia.vestochka.firebase

import android.content.Intent
import android.util.Log

import com.melrinia.vestochka.firebase.PushProcessingIntentService.Companion.GET_PUSH_MESSAGE_INTENT
import com.melrinia.vestochka.firebase.PushProcessingIntentService.Companion.NOTIFICATION_ID_EXTRA
import com.melrinia.vestochka.firebase.PushProcessingIntentService.Companion.PUSH_ID_EXTRA
import com.melrinia.vestochka.firebase.PushProcessingIntentService.Companion.PUSH_OPERATION_TYPE_EXTRA
import com.melrinia.vestochka.utils.NotificationUtils
import com.melrinia.vestochka.utils.helper.TAG
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushListenerService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val pushId = getString(message.data, "push_id")
        val notificationId = getString(message.data, "id")
        Log.d(TAG, "Получено сообщение от Firebase: messageId=${message.messageId}, " +
                "pushId=$pushId, id=$notificationId")
        if (NotificationUtils.isNotificationEnabled(applicationContext)) {
            // A missing push_id is still forwarded as a null extra; only a missing id stops
            // processing.
            if (notificationId != null) {
                applicationContext.startService(
                    Intent(this, PushProcessingIntentService::class.java)
                        .putExtra(
                            PUSH_OPERATION_TYPE_EXTRA,
                            GET_PUSH_MESSAGE_INTENT
                        )
                        .putExtra(
                            PUSH_ID_EXTRA,
                            pushId
                        )
                        .putExtra(
                            NOTIFICATION_ID_EXTRA,
                            notificationId
                        )
                )
            } else {
                Log.d(TAG, "В полученном сообщении id = null")
            }
        } else {
            Log.d(TAG, "Уведомления на устройстве запрещены")
        }
    }

    /**
     * Returns null when the map or the key is absent, and otherwise the value's toString, so a
     * value that is not a string is converted to text.
     */
    private fun <K> getString(data: Map<K, *>?, key: K) = data?.get(key)?.toString()
}
