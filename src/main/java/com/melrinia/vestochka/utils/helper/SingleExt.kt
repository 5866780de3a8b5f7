/*
 * Extends Single with two one-call shortcuts that compose it with the scheduler and retry
 * transformers from RxUtils.
 */
package com.melrinia.vestochka.utils.helper

import com.melrinia.vestochka.utils.RxUtils
import io.reactivex.Single

fun <T : Any> Single<T>.subscribeOnIoToMain(): Single<T> = compose(RxUtils.applySchedulers())

fun <T : Any> Single<T>.addRetry(): Single<T> = compose(RxUtils.applyRetry())
