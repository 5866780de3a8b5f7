/*
 * Holds the single Room database file behind both tables and hands out its DAO.
 */
package com.melrinia.vestochka.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.melrinia.vestochka.data.db.entity.Notification
import com.melrinia.vestochka.data.db.entity.Sender

@Database(entities = [Notification::class, Sender::class], version = 1, exportSchema = false)
abstract class NotificationDb : RoomDatabase() {

    abstract fun notificationDao(): NotificationDao

    companion object {
        private const val DB_NAME = "vestochka.db"

        /**
         * Volatile lets the unlocked first check see an instance built on another thread. The
         * second check inside synchronized stops two racing callers from each building one.
         */
        @Volatile
        private var instance: NotificationDb? = null

        /**
         * Одна база на процесс.
         */
        fun get(context: Context): NotificationDb = instance ?: synchronized(this) {
            // Only the application context is kept, so the singleton holds no Activity.
            instance ?: Room.databaseBuilder(context.applicationContext, NotificationDb::class.java, DB_NAME)
                .build()
                .also { instance = it }
        }
    }
}
