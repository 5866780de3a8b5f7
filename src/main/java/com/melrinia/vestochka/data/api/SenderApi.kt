/*
 * Declares the sender endpoints, which ApiCreator.createSenderApi builds. Retrofit leaves a null
 * id, recipientId or ts out of the query string rather than sending it empty.
 */
package com.melrinia.vestochka.data.api

import com.melrinia.vestochka.data.model.SenderInfo
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SenderApi {

    @GET("sender")
    fun getSenderInfo(@Query("id") id: Long?): Single<SenderInfo>

    @POST("sender/action")
    fun senderAction(
        @Query("id") id: Long?,
        @Query("recipientId") recipientId: Long?,
        @Query("ts") ts: Long?,
        @Query("block") block: String,
        @Query("sign") sign: String
    ): Completable
}
