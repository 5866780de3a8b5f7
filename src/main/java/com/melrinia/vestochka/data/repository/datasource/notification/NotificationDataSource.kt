/*
 * Forwards notification requests to a NotificationsApi built once from the injected Context and
 * returns them as RxJava sources. Fetch and confirm pass through addRetry, and most results get
 * logging side effects that leave values and errors for the subscriber untouched.
 */
package com.melrinia.vestochka.data.repository.datasource.notification

import android.content.Context
import android.util.Log

import com.melrinia.vestochka.data.api.ApiCreator
import com.melrinia.vestochka.data.api.NotificationsApi
import com.melrinia.vestochka.data.model.NotificationInfo
import com.melrinia.vestochka.utils.helper.TAG
import com.melrinia.vestochka.utils.helper.addRetry

import io.reactivex.Completable
import io.reactivex.Single

import java.util.HashMap

import javax.inject.Inject

class NotificationDataSource @Inject constructor(context: Context): INotificationDataSource {

    /**
     * Built once in the constructor and shared by every method.
     */
    private val api: NotificationsApi = ApiCreator.createMessageApi(context)

    /**
     * The log operators sit after addRetry, so they see only the outcome addRetry passes
     * downstream, not each step before it.
     */
    override fun getNotification(clientId: Long, msgId: Long?, signedMessageToken: String): Single<NotificationInfo> =
        api.getNotification(clientId, msgId, signedMessageToken)
            .addRetry()
            .doOnSuccess {
                Log.d(TAG, "getNotification - OnSuccess")
            }
            .doOnError {
                Log.e(TAG, "getNotification - OnError", it)
            }

    override fun confirmNotification(clientId: Long, msgId: Long?, sign: String): Completable {
        // Runs when the method is called, not on subscribe, so it logs even if the returned
        // Completable is never subscribed.
        Log.d(TAG, "confirmNotification: попытка подтверждения уведомления $msgId")
        return api.confirmNotification(clientId, msgId, sign)
            .addRetry()
            .doOnComplete {
                Log.d(TAG, "confirmNotification - OnSuccess")
            }
            .doOnError {
                Log.e(TAG, "confirmNotification - OnError", it)
            }
    }

    /**
     * Unlike fetch and confirm, this call is not passed through addRetry.
     */
    override fun complainNotification(
        senderId: Long,
        recipientId: Long,
        notificationId: Long,
        reason: String,
        sign: String
    ): Completable =
        api.complainNotification(senderId, recipientId, notificationId, reason, sign)
            .doOnComplete {
                Log.d(TAG, "complainNotification - OnSuccess")
            }
            .doOnError {
                Log.e(TAG, "complainNotification - OnError", it)
            }

    /**
     * Returned as is from the api, with no addRetry or logging.
     */
    override fun getBadNotifications(clientId: Long, timestamp: Long, sign: String): Single<HashMap<Long, String>> =
        api.getBadNotifications(clientId, timestamp, sign)
}
