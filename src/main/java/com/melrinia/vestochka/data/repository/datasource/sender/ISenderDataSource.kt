/*
 * Mirrors SenderApi's two calls, with the same nullable ids and Rx return types;
 * SenderInformationRepository delegates getSenderInfo to it.
 */
package com.melrinia.vestochka.data.repository.datasource.sender

import com.melrinia.vestochka.data.model.SenderInfo
import io.reactivex.Completable
import io.reactivex.Single

interface ISenderDataSource {
    fun getSenderInfo(id: Long?): Single<SenderInfo>
    fun senderAction(id: Long?, recipientId: Long?, ts: Long?, block: String, sign: String): Completable
}
