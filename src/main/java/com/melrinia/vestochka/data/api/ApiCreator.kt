/*
 * Builds Retrofit proxies for the three server interfaces. Each create call makes a new Retrofit
 * with the base URL from the app's api_base_url string, Gson for bodies and the RxJava 2 adapter
 * so that methods return Single or Completable. All proxies share one lazily built OkHttp client,
 * and so one connection pool.
 */
package com.melrinia.vestochka.data.api

import android.content.Context
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Создаёт API сервера сообщений на одном общем OkHttp-клиенте. Адрес сервера берётся из строкового
 * ресурса api_base_url пакета приложения.
 */
object ApiCreator {

    /**
     * Created on first use by any create call or by clearConnectionPool; the 30-second connect and
     * read limits apply to every API made here.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun retrofit(context: Context): Retrofit {
        // If the resource is missing, getIdentifier gives 0 and getString throws
        // Resources.NotFoundException.
        val baseUrl = context.getString(
            context.resources.getIdentifier("api_base_url", "string", context.packageName)
        )
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    fun createMessageApi(context: Context): NotificationsApi =
        retrofit(context).create(NotificationsApi::class.java)

    fun createRegistrationApi(context: Context): RegistrationApi =
        retrofit(context).create(RegistrationApi::class.java)

    fun createSenderApi(context: Context): SenderApi =
        retrofit(context).create(SenderApi::class.java)

    /**
     * Закрывает соединения пула, чтобы следующий запрос открыл новые.
     */
    fun clearConnectionPool() = client.connectionPool().evictAll()
}
