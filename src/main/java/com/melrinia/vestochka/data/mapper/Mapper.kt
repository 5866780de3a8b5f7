/*
 * Converts notification data between forms: Intent extras into a stored Notification, a received
 * NotificationInfo into a copy with decrypted content, and NotificationInfo with SenderInfo into
 * Notification or Sender rows. The overloads share no state. Fields the targets require are forced
 * with !!, so a null there throws NullPointerException instead of producing a partly filled
 * object.
 */
package com.melrinia.vestochka.data.mapper

import android.content.Context
import android.content.Intent
import com.melrinia.vestochka.data.db.entity.Notification
import com.melrinia.vestochka.data.db.entity.Sender
import com.melrinia.vestochka.data.model.NotificationInfo
import com.melrinia.vestochka.data.model.SenderInfo
import com.melrinia.vestochka.utils.KeyUtils
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object Mapper {

    /**
     * Returns null when the mimeType extra is absent, and missing id, senderId or date extras
     * become 0.
     */
    fun map(intent: Intent): Notification? {
        val mimeType: String? = intent.getStringExtra("mimeType")
        return if (mimeType == null) null
        else {
            val id = intent.getLongExtra("id", 0L)
            val senderId = intent.getLongExtra("senderId", 0L)
            val content = intent.getStringExtra("content")
            val date = intent.getLongExtra("date", 0L)
            Notification(id, senderId, content, date, Notification.NOT_READ, mimeType)
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Returns a new object and leaves info unchanged. encryptedContent always keeps the received
     * text, while content is decrypted only when encrypt is true.
     */
    fun map(
        context: Context,
        info: NotificationInfo
    ): NotificationInfo {
        return NotificationInfo().apply {
            acceptTime(info.acceptTime)
            deliveryTime(info.deliveryTime)
            // Must run before content(...), because its condition reads the new object's encrypt,
            // not info's.
            encrypt(info.encrypt!!)
            encryptedContent(info.content!!)
            content(
                if (encrypt == true) KeyUtils.decryptContent(context, info.content)
                else info.content!!
            )
            id(info.id)
            senderId(info.senderId)
            mimeType(info.mimeType!!)
        }
    }

    /**
     * Uses deliveryTime, not acceptTime, as the stored date, and the notification starts as
     * NOT_READ.
     */
    fun map(info: NotificationInfo): Notification {
        return Notification(
            info.id!!, info.senderId!!, info.content, info.deliveryTime!!, Notification.NOT_READ, info.mimeType!!
        )
    }

    /**
     * Copies content, deliveryTime and mimeType from the notification and passes two literal
     * zeros.
     */
    fun map(info: NotificationInfo, sender: SenderInfo): Sender {
        return Sender(
            info.senderId!!, sender.shortName!!, info.content, info.deliveryTime!!, sender.color!!,
            sender.logo!!, 0, 0, info.mimeType!!
        )
    }
}
