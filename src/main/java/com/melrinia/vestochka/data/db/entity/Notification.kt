/*
 * Room table of notifications, each linked to a sender through senderId, with optional content, a
 * timestamp, a read flag and a MIME type; the companion's constants name the table and columns for
 * the annotations and for queries.
 */
package com.melrinia.vestochka.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = Notification.TABLE_NAME_NOTIFICATION)
data class Notification(
    @PrimaryKey
    override var id : Long,

    @ColumnInfo(name = SENDER_ID)
    var senderId : Long,

    @ColumnInfo(name = CONTENT)
    val content: String?,

    @ColumnInfo(name = DATE)
    override var date: Long,

    @ColumnInfo(name = STATUS)
    val status: Int, // NOT_READ, IS_READ

    @ColumnInfo(name = MIME_TYPE)
    var mimeType: String

): IBaseEntity {

    companion object{
        const val TABLE_NAME_NOTIFICATION = "Notification"

        const val ID = "id"
        const val SENDER_ID = "senderId"
        const val CONTENT = "content"
        const val DATE = "date"
        const val STATUS = "status"
        const val MIME_TYPE = "mimeType"

        /**
         * The two values written to status.
         */
        const val NOT_READ = 0
        const val IS_READ = 1
    }

}
