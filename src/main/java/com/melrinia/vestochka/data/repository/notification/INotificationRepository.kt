/*
 * Joins remote notification calls, which return Single or Completable, with local ones.
 * updateStatus and the two removals return plain values, not Rx types.
 */
package com.melrinia.vestochka.data.repository.notification

import com.melrinia.vestochka.data.db.entity.Notification
import com.melrinia.vestochka.data.model.NotificationInfo
import io.reactivex.Completable
import io.reactivex.Single
import java.util.HashMap

interface INotificationRepository {
    fun complainNotification(senderId: Long, recipientId: Long, notificationId: Long, reason: String, sign: String): Completable
    fun updateStatus(senderId: Long, status: Int): Int
    fun getNotificationList(senderId: Long): Single<List<Notification>>
    /**
     * Without senderId, the list covers every sender.
     */
    fun getNotificationList(): Single<List<Notification>>
    fun confirmNotification(clientId: Long, msgId: Long?, sign: String): Completable
    fun getNotification(clientId: Long, msgId: Long?, signedMessageToken: String): Single<NotificationInfo>
    fun getBadNotifications(clientId: Long, timestamp: Long, sign: String): Single<HashMap<Long, String>>
    fun removeNotification(notificationId: Long)
    fun removeAllNotifications()
}
