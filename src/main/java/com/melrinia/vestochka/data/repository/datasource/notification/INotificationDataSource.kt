/*
 * Names the remote notification calls with the same parameters and return types as
 * NotificationsApi, including the nullable msgId, so each call can be passed straight through.
 */
package com.melrinia.vestochka.data.repository.datasource.notification

import com.melrinia.vestochka.data.model.NotificationInfo
import io.reactivex.Completable
import io.reactivex.Single
import java.util.HashMap

interface INotificationDataSource {
    fun getNotification(clientId: Long, msgId: Long?, signedMessageToken: String): Single<NotificationInfo>
    fun confirmNotification(clientId: Long, msgId: Long?, sign: String): Completable
    fun complainNotification(senderId: Long, recipientId: Long, notificationId: Long, reason: String, sign: String): Completable
    fun getBadNotifications(clientId: Long, timestamp: Long, sign: String): Single<HashMap<Long, String>>
}
