/*
 * Implements INotificationRepository by routing each call either to the DAO obtained from
 * NotificationDb or to the injected NotificationDataSource. Local reads, status updates and
 * deletions go to the DAO, while complaint, confirmation, single-notification fetch and
 * bad-notification queries go to the data source. Every Rx stream is returned unsubscribed, so
 * nothing runs until the caller subscribes. The doOn hooks only log lifecycle events and errors,
 * and leave the emitted values unchanged.
 */
package com.melrinia.vestochka.data.repository.notification

import android.content.Context
import android.util.Log

import com.melrinia.vestochka.data.db.NotificationDb
import com.melrinia.vestochka.data.db.entity.Notification
import com.melrinia.vestochka.data.repository.datasource.notification.NotificationDataSource
import com.melrinia.vestochka.utils.helper.TAG
import com.melrinia.vestochka.utils.helper.addRetry

import io.reactivex.Completable
import io.reactivex.Single

import javax.inject.Inject

class NotificationRepository @Inject constructor(
    val dataSource: NotificationDataSource,
    context: Context
) : INotificationRepository {
    /**
     * The DAO is fetched once per repository instance from the database built for the given
     * context. The context itself is not kept as a field.
     */
    private val dao = NotificationDb.get(context).notificationDao()

    override fun complainNotification(senderId: Long, recipientId: Long, notificationId: Long, reason: String, sign: String) =
        dataSource.complainNotification(senderId, recipientId, notificationId, reason, sign)

    override fun updateStatus(senderId: Long, status: Int) = dao.updateStatus(senderId, status)

    /**
     * Query errors are logged here and still reach the subscriber, because doOnError does not
     * consume them.
     */
    override fun getNotificationList(senderId: Long): Single<List<Notification>> =
        dao.allNotificationBySender(senderId)
            .doOnError { Log.e(TAG, "Ошибка получения списка уведомлений из БД", it) }

    override fun getNotificationList(): Single<List<Notification>> =
        dao.allNotification()
            .doOnError { Log.e(TAG, "Ошибка получения списка всех уведомлений из БД", it) }

    /**
     * A null msgId is passed to the data source unchanged. The remote call is wrapped by addRetry
     * before the logging hooks are attached.
     */
    override fun confirmNotification(clientId: Long, msgId: Long?, sign: String): Completable =
        dataSource.confirmNotification(clientId, msgId, sign)
            .addRetry()
            .doOnSubscribe { Log.d(TAG, "confirmNotification - OnSubscribe") }
            .doOnComplete { Log.d(TAG, "confirmNotification - OnSuccess") }
            .doOnError { Log.e(TAG, "confirmNotification - OnError", it) }

    override fun getNotification(clientId: Long, msgId: Long?, signedMessageToken: String) =
        dataSource.getNotification(clientId, msgId, signedMessageToken)
            .addRetry()
            .doOnSubscribe { Log.d(TAG, "getNotification - OnSubscribe") }
            .doOnSuccess{ Log.d(TAG, "getNotification - OnSuccess") }
            .doOnError { Log.e(TAG, "getNotification - OnError", it) }

    /**
     * Unlike confirmNotification and getNotification, this stream is not passed through addRetry.
     */
    override fun getBadNotifications(clientId: Long, timestamp: Long, sign: String) =
        dataSource.getBadNotifications(clientId, timestamp, sign)
            .doOnSubscribe { Log.d(TAG, "getBadNotifications - OnSubscribe") }
            .doOnSuccess{ Log.d(TAG, "getBadNotifications - OnSuccess") }
            .doOnError { Log.e(TAG, "getBadNotifications - OnError", it) }

    override fun removeNotification(notificationId: Long) = dao.delete(notificationId)

    /**
     * Clears every stored notification through nukeTable, whereas removeNotification deletes a
     * single row by id.
     */
    override fun removeAllNotifications() = dao.nukeTable()

}
