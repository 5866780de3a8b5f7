/*
 * Room table of senders, holding a display name, the latest message text, a timestamp, color and
 * logo strings, a status, an unread count and a MIME type; companion constants name the table and
 * columns.
 */
package com.melrinia.vestochka.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = Sender.TABLE_NAME_SENDER)
data class Sender(
        @PrimaryKey
        override var id: Long,

        @ColumnInfo(name = SHORT_NAME)
        var shortName: String,

        @ColumnInfo(name = LAST_MESSAGE)
        var lastMessage: String?,

        @ColumnInfo(name = DATE)
        override var date: Long,

        @ColumnInfo(name=COLOR)
        var color: String,

        @ColumnInfo(name = LOGO)
        var logo: String,

        @ColumnInfo(name = SENDER_STATUS)
        var status: Int = -1,

        @ColumnInfo(name = NEW_NOTIFICATION_COUNT)
        var newNotificationCount:Int,

        @ColumnInfo(name=MIME_TYPE)
        var mimeType:String
): IBaseEntity {

    companion object{
        const val TABLE_NAME_SENDER = "Sender"

        const val ID = "id"
        const val SHORT_NAME = "shortName"
        const val LAST_MESSAGE = "lastMessage"
        const val DATE = "date"
        const val COLOR = "color"
        const val LOGO = "logo"
        /**
         * The status property maps to a column also named status, and it is -1 when no value is
         * passed.
         */
        const val SENDER_STATUS = "status"
        /**
         * Unlike status, this count has no default, so it must be passed at construction.
         */
        const val NEW_NOTIFICATION_COUNT = "newNotificationCount"
        const val MIME_TYPE = "mimeType"
    }

}
