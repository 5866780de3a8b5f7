/*
 * Room table of timestamps whose ids Room generates, fulfilling IBaseEntity's id and date.
 */
package com.melrinia.vestochka.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class DateEntity(
        override var date: Long,
        @PrimaryKey(autoGenerate = true)
        override var id: Long = 0
): IBaseEntity {
}
