/*
 * Fetches sender details through SenderDataSource and keeps senders and notifications in the
 * shared NotificationDb. The two insert methods map NotificationInfo with Mapper and write inside
 * one Room transaction, so either every row of a call lands or none does. All methods not
 * returning Single block on the database.
 */
package com.melrinia.vestochka.data.repository.sender

import android.content.Context
import com.melrinia.vestochka.data.db.NotificationDb
import com.melrinia.vestochka.data.db.entity.Notification
import com.melrinia.vestochka.data.mapper.Mapper
import com.melrinia.vestochka.data.model.NotificationInfo
import com.melrinia.vestochka.data.model.SenderInfo
import com.melrinia.vestochka.data.repository.datasource.sender.SenderDataSource
import io.reactivex.Single
import javax.inject.Inject

class SenderInformationRepository @Inject constructor(
    val dataSource: SenderDataSource,
    context: Context
) : ISenderInformationRepository {

    private val db = NotificationDb.get(context)
    private val dao = db.notificationDao()

    override fun getSenderInfo(id: Long?): Single<SenderInfo> = dataSource.getSenderInfo(id)

    override fun senderExistsById(id: Long): Boolean = dao.senderExists(id)

    override fun getSenderNameById(id: Long): Single<String> = dao.senderName(id)

    /**
     * The DAO query caps this at 100 rows, so 150 unread notifications still give a list of 100.
     */
    override fun getCountWithLimit(senderId: Long): List<Notification> =
        dao.notificationsByStatus(senderId, Notification.NOT_READ)

    override fun updateCountNewNotification(senderId: Long, count: Int) =
        dao.updateNewNotificationCount(senderId, count)

    override fun getStatusSender(senderId: Long): Single<Int> = dao.senderStatus(senderId)

    override fun insertNotificationAndUpdateSenderLastMessage(info: NotificationInfo) {
        // Mapped once, so the inserted row and the sender's last-message fields come from the same
        // object.
        val notification = Mapper.map(info)
        db.runInTransaction {
            dao.insertNotification(notification)
            // This updates nothing if the sender row is missing; insertSenderAndNotification
            // writes a sender that is not yet stored.
            dao.updateLastMessage(notification.senderId, notification.content, notification.date, notification.mimeType)
        }
    }

    override fun insertSenderAndNotification(senderInfo: SenderInfo, info: NotificationInfo) {
        db.runInTransaction {
            dao.insertSender(Mapper.map(info, senderInfo))
            dao.insertNotification(Mapper.map(info))
        }
    }
}
