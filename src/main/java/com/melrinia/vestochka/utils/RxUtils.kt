/*
 * Provides Rx transformers that retry failed Singles and Completables on a fixed delay schedule,
 * and one that subscribes on the IO scheduler and delivers on the main thread. Each retry
 * transformer zips every upstream error with the next entry of errorTimeouts. retryDelay sleeps
 * before the value lets retryWhen resubscribe, or it rethrows at the negative entry and ends the
 * chain with that error.
 */
package com.melrinia.vestochka.utils

import android.util.Log

import com.melrinia.vestochka.data.api.ApiCreator
import com.melrinia.vestochka.utils.helper.TAG

import io.reactivex.CompletableTransformer
import io.reactivex.Flowable
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.SocketTimeoutException

object RxUtils {
    // Delays in seconds between retries; a negative value stops retrying
    private val errorTimeouts : List<Long> = listOf(3, 5, 5, 5, 5, 5, 5, 5, 10, -1)

    /**
     * Thread.sleep blocks whichever thread delivers the error for the whole delay.
     */
    private fun retryDelay(t : Throwable, delay : Long) {
        if (delay < 0) {
            throw t
        } else {
            Log.e(TAG, "Ошибка при повторном запросе", t)
            if (t is SocketTimeoutException) {
                // Only socket timeouts call ApiCreator.clearConnectionPool before the next
                // attempt.
                ApiCreator.clearConnectionPool()
            }
            Thread.sleep(delay * 1000)
        }
    }

    /**
     * The zip pairs the n-th error with the n-th delay, so the schedule restarts for every new
     * subscription.
     */
    fun applyCompletableRetry() : CompletableTransformer {
        return CompletableTransformer {upstream ->
            upstream.retryWhen {source -> source.zipWith(Flowable.fromIterable(errorTimeouts),  { t : Throwable, delay : Long ->
                retryDelay(t, delay)
            })} }
    }

    fun <T : Any> applyRetry() : SingleTransformer<T, T> {
        return SingleTransformer{upstream ->
            upstream.retryWhen {source -> source.zipWith(Flowable.fromIterable(errorTimeouts),  { t : Throwable, delay : Long ->
                retryDelay(t, delay)
            })} }
    }

    /**
     * subscribeOn moves the upstream work onto the IO scheduler, and observeOn delivers the result
     * on the main thread.
     */
    fun <T : Any> applySchedulers() : SingleTransformer<T, T> {
        return SingleTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }
}
