/*
 * Runs push-related work on the IntentService worker thread and picks the task from the
 * operation-type extra. REGISTER_PUSH_KEY_INTENT asks Firebase Messaging for the registration
 * token and saves it in preferences under PUSH_KEY. GET_PUSH_MESSAGE_INTENT, which
 * PushListenerService sends, reads the client id from preferences. If an id is set,
 * PushServiceViewModel fetches the notification with the push id signed by KeyUtils. Any other
 * operation value matches no branch and does nothing.
 */
package com.melrinia.vestochka.firebase

import android.app.IntentService
import android.content.Intent
import android.util.Log

import com.melrinia.vestochka.utils.KeyUtils
import com.melrinia.vestochka.utils.PrefUtils
import com.melrinia.vestochka.utils.helper.TAG
import com.melrinia.vestochka.viewmodel.PushServiceViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

class PushProcessingIntentService : IntentService(TAG) {

    private lateinit var viewModel: PushServiceViewModel

    override fun onHandleIntent(intent: Intent?) {
        // A fresh view model is created for every handled intent, with this service as its
        // context.
        viewModel = PushServiceViewModel(this)
        when (intent!!.getStringExtra(PUSH_OPERATION_TYPE_EXTRA)) {
            // The token arrives asynchronously in the listener, so the save can happen after
            // onHandleIntent has returned. A failed task is logged and nothing is stored.
            REGISTER_PUSH_KEY_INTENT -> FirebaseMessaging.getInstance().token.addOnCompleteListener(
                OnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                            return@OnCompleteListener
                        }

                        // Get new FCM registration token
                        val token = task.result

                        PrefUtils.saveToPrefs(this, "PUSH_KEY", token)
                        Log.d(TAG, "Регистрация токена Firebase: $token")
                    })
            GET_PUSH_MESSAGE_INTENT -> {
                // Получение идентификатора авторизованного пользователя
                val clientId = PrefUtils.getFromPrefs(this, "CLIENT_ID", 0L)
                // CLIENT_ID falls back to 0 when absent, so 0 is treated as signed out and the
                // download is skipped.
                if (clientId != 0L) {
                    val pushId = intent.getStringExtra(PUSH_ID_EXTRA)
                    // The id arrives as a string extra and is parsed here; a non-numeric value
                    // makes toLong throw.
                    val notificationId: Long? =
                        intent.getStringExtra(NOTIFICATION_ID_EXTRA)?.toLong()
                    viewModel.getNotification(
                        this,
                        clientId,
                        notificationId,
                        KeyUtils.sign(this, pushId?.toByteArray()),
                        false
                    )
                } else {
                    Log.d(TAG, "Пользователь не авторизован. Отмена загрузки уведомления")
                }
            }
        }
    }

    companion object {
        const val PUSH_OPERATION_TYPE_EXTRA =
            "com.melrinia.vestochka.PUSH_OPERATION_TYPE_EXTRA"
        const val NOTIFICATION_ID_EXTRA = "com.melrinia.vestochka.NOTIFICATION_ID_EXTRA"
        const val PUSH_ID_EXTRA = "com.melrinia.vestochka.PUSH_ID_EXTRA"
        const val GET_PUSH_MESSAGE_INTENT = "com.melrinia.vestochka.GET_PUSH_MESSAGE_INTENT"
        const val GET_PUSH_MESSAGE_LIST_INTENT =
            "com.melrinia.vestochka.GET_PUSH_MESSAGE_LIST_INTENT"
        const val REGISTER_PUSH_KEY_INTENT = "com.melrinia.REGISTER_PUSH_KEY_INTENT"
        const val NEW_NOTIFICATION =
            "com.melrinia.vestochka.firebase.PushProcessingIntentService.NEW_NOTIFICATION"
    }
}
