/*
 * Mirrors RegistrationApi's three calls, with the same parameters and the same Single or
 * Completable return types.
 */
package com.melrinia.vestochka.data.repository.datasource.registration

import com.melrinia.vestochka.data.model.PushToken
import com.melrinia.vestochka.data.model.RegConf
import io.reactivex.Completable
import io.reactivex.Single

interface IRegistrationDataSource {
    fun clientRegistration(phone: String): Single<String>
    fun updateClientTokens(clientId: Long, body: List<PushToken>): Completable
    fun clientRegistrationConf(phone: String, body: RegConf): Single<Long>
}
