/*
 * Declares the message server's notification endpoints as Retrofit calls, which
 * ApiCreator.createMessageApi turns into a working proxy.
 */
package com.melrinia.vestochka.data.api

import com.melrinia.vestochka.data.model.NotificationInfo
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.HashMap

interface NotificationsApi {

    /**
     * Retrofit leaves a null msgId out of the query string instead of sending it empty.
     */
    @GET("notification")
    fun getNotification(
        @Query("clientId") clientId: Long,
        @Query("msgId") msgId: Long?,
        @Query("token") signedMessageToken: String
    ): Single<NotificationInfo>

    @POST("notification/confirm")
    fun confirmNotification(
        @Query("clientId") clientId: Long,
        @Query("msgId") msgId: Long?,
        @Query("sign") sign: String
    ): Completable

    @POST("notification/complain")
    fun complainNotification(
        @Query("senderId") senderId: Long,
        @Query("recipientId") recipientId: Long,
        @Query("notificationId") notificationId: Long,
        @Query("reason") reason: String,
        @Query("sign") sign: String
    ): Completable

    /**
     * Gson fills the map from a JSON object and converts each key to Long; a non-2xx answer makes
     * the Single fail with an HttpException.
     */
    @GET("notification/bad")
    fun getBadNotifications(
        @Query("clientId") clientId: Long,
        @Query("timestamp") timestamp: Long,
        @Query("sign") sign: String
    ): Single<HashMap<Long, String>>
}
