/*
 * Forwards sender requests to a SenderApi built once from the injected Context and adds logging
 * side effects. Only the info fetch passes through addRetry.
 */
package com.melrinia.vestochka.data.repository.datasource.sender

import android.content.Context
import android.util.Log

import com.melrinia.vestochka.data.api.ApiCreator
import com.melrinia.vestochka.data.api.SenderApi
import com.melrinia.vestochka.data.model.SenderInfo
import com.melrinia.vestochka.utils.helper.TAG
import com.melrinia.vestochka.utils.helper.addRetry

import io.reactivex.Completable
import io.reactivex.Single

import javax.inject.Inject

class SenderDataSource @Inject constructor(context: Context): ISenderDataSource {

    private val api: SenderApi = ApiCreator.createSenderApi(context)

    /**
     * A null id is passed straight to the api, and the success log prints the whole SenderInfo
     * through its string form.
     */
    override fun getSenderInfo(id: Long?): Single<SenderInfo> =
        api.getSenderInfo(id)
            .addRetry()
            .doOnSuccess {
                Log.d(TAG, "getSenderInfo - OnSuccess: $it")
            }
            .doOnError {
                Log.e(TAG, "getSenderInfo - OnError", it)
            }

    /**
     * The nullable arguments and the block and sign strings reach the api unchanged, with no
     * addRetry.
     */
    override fun senderAction(id: Long?, recipientId: Long?, ts: Long?, block: String, sign: String): Completable =
        api.senderAction(id, recipientId, ts, block, sign)
            .doOnComplete {
                Log.d(TAG, "senderAction - doOnComplete")
            }
            .doOnError {
                Log.e(TAG, "senderAction - OnError", it)
            }
}
