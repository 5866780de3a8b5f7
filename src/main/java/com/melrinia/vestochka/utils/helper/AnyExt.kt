package com.melrinia.vestochka.utils.helper

/**
 * Возвращает тег.
 * */
val Any.TAG: String
    get() = if (javaClass.isAnonymousClass) javaClass.enclosingClass!!.simpleName else javaClass.simpleName
