/*
 * Handles one incoming push. It fetches the notification from the notification repository, maps
 * it, confirms receipt with a signature, broadcasts it inside the app, stores it along with its
 * sender, and may then show a system notification. Both repositories are built from the
 * constructor context and shared by every call. Sender lookups chain through several nested
 * subscriptions: name, then count, then status, each on the io scheduler. Whether a notification
 * is shown depends on three things: whether the sender was already stored, whether it is the
 * active sender in preferences, and the sender's stored status.
 */
package com.melrinia.vestochka.viewmodel

import android.content.Context
import android.content.Intent
import android.util.Log

import com.melrinia.vestochka.data.mapper.Mapper
import com.melrinia.vestochka.data.model.NotificationInfo
import com.melrinia.vestochka.data.model.SenderInfo
import com.melrinia.vestochka.data.repository.datasource.notification.NotificationDataSource
import com.melrinia.vestochka.data.repository.datasource.sender.SenderDataSource
import com.melrinia.vestochka.data.repository.notification.INotificationRepository
import com.melrinia.vestochka.data.repository.notification.NotificationRepository
import com.melrinia.vestochka.data.repository.sender.ISenderInformationRepository
import com.melrinia.vestochka.data.repository.sender.SenderInformationRepository
import com.melrinia.vestochka.firebase.PushProcessingIntentService
import com.melrinia.vestochka.utils.KeyUtils
import com.melrinia.vestochka.utils.NotificationUtils
import com.melrinia.vestochka.utils.PrefUtils
import com.melrinia.vestochka.utils.helper.TAG

import io.reactivex.schedulers.Schedulers

class PushServiceViewModel(
    context: Context
) {

    private val notificationRepository: INotificationRepository = NotificationRepository(NotificationDataSource(context), context)

    private val senderRepository: ISenderInformationRepository = SenderInformationRepository(SenderDataSource(context), context)

    fun getNotification(
        context: Context,
        clientId: Long,
        msgId: Long?,
        signedMessageToken: String,
        showDefaultNotification: Boolean
    ) {
        // No observeOn is applied, so every callback below runs on whatever thread the repository
        // emits on. Confirmation runs in doOnSuccess, which is before the subscriber. The
        // signature covers encryptedContent converted with toByteArray, which is UTF-8 in Kotlin;
        // a null content passes null to sign.
        notificationRepository.getNotification(clientId, msgId, signedMessageToken)
            .subscribeOn(Schedulers.io())
            .map { Mapper.map(context, it) }
            .doOnSuccess { notificationInfo ->
                confirmNotification(clientId, msgId, KeyUtils.sign(context, notificationInfo.encryptedContent?.toByteArray()))
            }
            .subscribe({ notification ->

                context.sendBroadcast(getIntentToSend(notification).setPackage(context.packageName))

                // Storing starts before the checks below. For an unknown sender, getInfo stores
                // the sender and shows the notification itself, so whether the sender is known is
                // read first.
                val senderKnown = senderRepository.senderExistsById(notification.senderId!!)
                // processSender checks for the sender again itself and picks between fetching the
                // sender info and a plain insert.
                processSender(context, notification)

                // 0L is the default when no active sender is stored.
                val senderKeyFromPref = PrefUtils.getFromPrefs(context, "ACTIVE_SENDER_KEY", 0L)
                if (senderKnown) {
                    // A known sender is shown only when it is not the active one. For example,
                    // with ACTIVE_SENDER_KEY 42, a push from sender 42 is stored but not shown,
                    // while one from sender 7 is shown.
                    if (notification.senderId == null || senderKeyFromPref != notification.senderId)
                        showNotification(notification.senderId!!, context, notification.content!!, notification.mimeType!!)
                }

            }) { error ->
                Log.e(TAG, "Ошибка получения уведомления", error)
                //Коли уведомление пришло в котором ошибка
                if (showDefaultNotification)
                    // Uses id -1. The body and title are looked up by resource name at runtime.
                    // When showDefaultNotification is false, the error is only logged.
                    NotificationUtils.showNotification(
                        -1,
                        context,
                        context.getString(
                            context.resources.getIdentifier(
                                "new_unknown_message",
                                "string",
                                context.packageName
                            )
                        ),
                        context.getString(
                            context.resources.getIdentifier(
                                "app_name",
                                "string",
                                context.packageName
                            )
                        ),
                        "text/plain"
                    )
            }
    }

    /**
     * The action comes from PushProcessingIntentService. The caller adds setPackage, so only this
     * app receives the broadcast.
     */
    private fun getIntentToSend(notificationInfo: NotificationInfo): Intent {
        return Intent(PushProcessingIntentService.NEW_NOTIFICATION)
            .putExtra("id", notificationInfo.id)
            .putExtra("senderId", notificationInfo.senderId)
            .putExtra("content", notificationInfo.content)
            .putExtra("date", notificationInfo.deliveryTime)
            .putExtra("mimeType", notificationInfo.mimeType)
    }

    /**
     * The size of the list returned by getCountWithLimit is stored as the sender's
     * new-notification count before the display step; if the name lookup fails, none of this
     * happens.
     */
    private fun showNotification(senderId: Long, context: Context, message: String, mimeType: String) {
        senderRepository.getSenderNameById(senderId)
            .subscribeOn(Schedulers.io())
            .subscribe({ name ->
                val count = senderRepository.getCountWithLimit(senderId)
                senderRepository.updateCountNewNotification(senderId, count.size)
                showNotification(senderId, context, message, name, mimeType)
            }, { error -> Log.e(TAG, "Ошибка получения имени отправителя из БД", error) })
    }

    /**
     * A sender with status 0 or 3 gets no system notification; any other status shows one.
     */
    private fun showNotification(senderId: Long, context: Context, message: String, senderName: String, mimeType: String) {
        senderRepository.getStatusSender(senderId)
            .subscribeOn(Schedulers.io())
            .subscribe({ status ->
                if (status == 0 || status == 3) {
                    // Для отправителя со статусом 0 или 3 уведомление не показывается
                } else {
                    NotificationUtils.showNotification(senderId, context, message, senderName, mimeType)
                }
            }, { error -> Log.e(TAG, "Ошибка получения статуса отправителя из БД", error) })
    }

    /**
     * A sender not yet stored goes through getInfo, which also shows the notification; a stored
     * sender only gets the insert plus the last-message update.
     */
    private fun processSender(context: Context, notificationInfo: NotificationInfo) {
        if (!senderRepository.senderExistsById(notificationInfo.senderId!!))
            getInfo(context, notificationInfo.senderId, notificationInfo)
        else
            insertNotificationAndUpdateSenderLastMessage(notificationInfo)
    }

    /**
     * If fetching the sender info fails, the notification is still stored without its sender; a
     * later message from that sender fetches the info again.
     */
    private fun getInfo(context: Context, id: Long?, notificationInfo: NotificationInfo) {
        // On success, the sender and the notification are stored together and then shown. On
        // failure, only the notification is stored and nothing is shown.
        senderRepository.getSenderInfo(id)
            .subscribeOn(Schedulers.io())
            .subscribe({ senderInfo ->
                insertSenderAndNotification(senderInfo, notificationInfo)
                showNotification(notificationInfo.senderId!!, context, notificationInfo.content!!, notificationInfo.mimeType!!)
            }, { insertNotificationAndUpdateSenderLastMessage(notificationInfo) })
    }

    private fun insertNotificationAndUpdateSenderLastMessage(notificationInfo: NotificationInfo) {
        senderRepository.insertNotificationAndUpdateSenderLastMessage(notificationInfo)
    }

    private fun insertSenderAndNotification(sender: SenderInfo, notificationInfo: NotificationInfo) {
        senderRepository.insertSenderAndNotification(sender, notificationInfo)
    }

    /**
     * The confirmation is fire-and-forget: both success and error are ignored, and its outcome
     * does not affect broadcasting or display.
     */
    private fun confirmNotification(clientId: Long, msgId: Long?, sign: String) {
        notificationRepository.confirmNotification(clientId, msgId, sign)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }
}
