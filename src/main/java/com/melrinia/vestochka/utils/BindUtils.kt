/*
 * Stores the client id locally and then binds the device's push token to it on the server, without
 * waiting for the answer.
 */
package com.melrinia.vestochka.utils

import android.content.Context
import android.util.Log
import com.melrinia.vestochka.data.repository.datasource.registration.RegistrationDataSource
import com.melrinia.vestochka.utils.helper.TAG
import io.reactivex.schedulers.Schedulers

object BindUtils {

    /**
     * Сохраняет идентификатор клиента и привязывает push-токен устройства к этому клиенту на
     * сервере (в фоне). Возвращает "true" или "false", как KeyUtils.deleteKeys.
     */
    fun setClientId(context: Context, clientId: String): String {
        // A non-numeric clientId throws NumberFormatException here, outside the try, so the caller
        // gets the exception rather than "false".
        val id = clientId.toLong()
        PrefUtils.saveToPrefs(context, "CLIENT_ID", id)
        // "true" only means the request was started; a later server error only reaches the error
        // log.
        return try {
            RegistrationDataSource(context)
                .updateClientTokens(id, listOf(KeyUtils.getInitialPushTokens(context, true)))
                .subscribeOn(Schedulers.io())
                .subscribe({ Log.d(TAG, "Push-токен привязан к клиенту $id") }, { Log.e(TAG, "Ошибка привязки push-токена", it) })
            "true"
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, "$ex")
            "false"
        }
    }
}
