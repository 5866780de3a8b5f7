/*
 * Forwards client registration and push token updates to a RegistrationApi built once from the
 * injected Context, returning RxJava sources with logging side effects. Only the token update
 * passes through addRetry, so the two registration calls reach the subscriber without it.
 */
package com.melrinia.vestochka.data.repository.datasource.registration

import android.content.Context
import android.util.Log

import com.melrinia.vestochka.data.api.ApiCreator
import com.melrinia.vestochka.data.api.RegistrationApi
import com.melrinia.vestochka.data.model.PushToken
import com.melrinia.vestochka.data.model.RegConf
import com.melrinia.vestochka.utils.helper.TAG
import com.melrinia.vestochka.utils.helper.addRetry

import io.reactivex.Completable
import io.reactivex.Single

import javax.inject.Inject

class RegistrationDataSource @Inject constructor(context: Context): IRegistrationDataSource {

    private val api: RegistrationApi = ApiCreator.createRegistrationApi(context)

    /**
     * Nothing is sent until subscription, and doOnError logs the failure but still delivers it to
     * the subscriber.
     */
    override fun clientRegistration(phone: String): Single<String> =
            api.clientRegistration(phone)
            .doOnSuccess {
                Log.d(TAG, "clientRegistration - OnSuccess")
            }
            .doOnError {
                Log.e(TAG, "clientRegistration - OnError", it)
            }
    /**
     * Logging comes after addRetry, so it reports only what addRetry passes downstream.
     */
    override fun updateClientTokens(clientId: Long, body: List<PushToken>): Completable =
            api.updateClientTokens(clientId, body)
            .addRetry()
            .doOnComplete {
                Log.d(TAG, "updateClientTokens - OnSuccess")
            }
            .doOnError {
                Log.e(TAG, "updateClientTokens - OnError", it)
            }

    /**
     * Hands back the Long the api emits, unchanged.
     */
    override fun clientRegistrationConf(phone: String, body: RegConf): Single<Long> =
            api.clientRegistrationConf(phone, body)
            .doOnSuccess {
                Log.d(TAG, "clientRegistrationConf - OnSuccess")
            }
            .doOnError {
                Log.e(TAG, "clientRegistrationConf - OnError", it)
            }
}
