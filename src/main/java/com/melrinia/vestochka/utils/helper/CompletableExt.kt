/*
 * Extends Completable with retry behaviour by composing it with the Completable retry transformer
 * that RxUtils provides.
 */
package com.melrinia.vestochka.utils.helper

import com.melrinia.vestochka.utils.RxUtils
import io.reactivex.Completable

fun Completable.addRetry(): Completable = compose(RxUtils.applyCompletableRetry())
