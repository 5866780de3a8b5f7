/*
 * Gives Room access to the Notification and Sender tables of NotificationDb. Methods returning
 * Single query only when subscribed. The rest run at once on the calling thread, which must be off
 * the main thread because NotificationDb is built without allowMainThreadQueries.
 */
package com.melrinia.vestochka.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.melrinia.vestochka.data.db.entity.Notification
import com.melrinia.vestochka.data.db.entity.Sender
import io.reactivex.Single

@Dao
interface NotificationDao {

    /**
     * Marks every notification of the sender at once and returns how many rows changed, which is 0
     * if the sender has none.
     */
    @Query("UPDATE Notification SET status = :status WHERE senderId = :senderId")
    fun updateStatus(senderId: Long, status: Int): Int

    @Query("SELECT * FROM Notification WHERE senderId = :senderId ORDER BY date DESC")
    fun allNotificationBySender(senderId: Long): Single<List<Notification>>

    @Query("SELECT * FROM Notification ORDER BY date DESC")
    fun allNotification(): Single<List<Notification>>

    @Query("DELETE FROM Notification WHERE id = :id")
    fun delete(id: Long)

    @Query("DELETE FROM Notification")
    fun nukeTable()

    /**
     * REPLACE deletes any row with the same primary key and then inserts, so inserting an existing
     * id overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertNotification(notification: Notification)

    /**
     * Непрочитанные уведомления отправителя; список ограничен, его размер служит счётчиком.
     */
    @Query("SELECT * FROM Notification WHERE senderId = :senderId AND status = :status LIMIT 100")
    fun notificationsByStatus(senderId: Long, status: Int): List<Notification>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSender(sender: Sender)

    /**
     * SQLite EXISTS yields 0 or 1, which Room reads as false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM Sender WHERE id = :id)")
    fun senderExists(id: Long): Boolean

    /**
     * Room's Single fails with EmptyResultSetException when no sender has this id.
     */
    @Query("SELECT shortName FROM Sender WHERE id = :id")
    fun senderName(id: Long): Single<String>

    @Query("SELECT status FROM Sender WHERE id = :id")
    fun senderStatus(id: Long): Single<Int>

    @Query("UPDATE Sender SET newNotificationCount = :count WHERE id = :id")
    fun updateNewNotificationCount(id: Long, count: Int)

    /**
     * Changes nothing when no sender row has this id.
     */
    @Query("UPDATE Sender SET lastMessage = :lastMessage, date = :date, mimeType = :mimeType WHERE id = :id")
    fun updateLastMessage(id: Long, lastMessage: String?, date: Long, mimeType: String)
}
