/*
 * Combines remote sender lookup with local storage of senders and notifications.
 */
package com.melrinia.vestochka.data.repository.sender

import com.melrinia.vestochka.data.db.entity.Notification
import com.melrinia.vestochka.data.model.NotificationInfo
import com.melrinia.vestochka.data.model.SenderInfo
import io.reactivex.Single

interface ISenderInformationRepository {
    fun getSenderInfo(id: Long?): Single<SenderInfo>
    fun senderExistsById(id: Long): Boolean
    fun getSenderNameById(id: Long): Single<String>
    /**
     * Returns the rows themselves, not a number; a caller takes the list size as the count.
     */
    fun getCountWithLimit(senderId: Long): List<Notification>
    fun updateCountNewNotification(senderId: Long, count: Int)
    fun getStatusSender(senderId: Long): Single<Int>
    fun insertNotificationAndUpdateSenderLastMessage(info: NotificationInfo)
    /**
     * Takes both the sender and the notification so that the two can be stored together.
     */
    fun insertSenderAndNotification(senderInfo: SenderInfo, info: NotificationInfo)
}
