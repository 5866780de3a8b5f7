/*
 * Declares the client registration endpoints for ApiCreator.createRegistrationApi to turn into a
 * proxy.
 */
package com.melrinia.vestochka.data.api

import com.melrinia.vestochka.data.model.PushToken
import com.melrinia.vestochka.data.model.RegConf
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface RegistrationApi {

    @POST("registration")
    fun clientRegistration(@Query("phone") phone: String): Single<String>

    @POST("registration/confirm")
    fun clientRegistrationConf(@Query("phone") phone: String, @Body body: RegConf): Single<Long>

    /**
     * The clientId fills the {clientId} path segment, and the token list goes as a JSON array
     * body.
     */
    @PUT("client/{clientId}/tokens")
    fun updateClientTokens(@Path("clientId") clientId: Long, @Body body: List<PushToken>): Completable
}
