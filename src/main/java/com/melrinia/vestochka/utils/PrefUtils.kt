package com.melrinia.vestochka.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Все параметры хранятся в одном файле настроек.
 */
object PrefUtils {
    private const val PREFS_NAME = "vestochka_prefs"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveToPrefs(context: Context, key: String, value: Boolean) =
        prefs(context).edit().putBoolean(key, value).apply()

    fun saveToPrefs(context: Context, key: String, value: String?) =
        prefs(context).edit().putString(key, value).apply()

    fun saveToPrefs(context: Context, key: String, value: Long) =
        prefs(context).edit().putLong(key, value).apply()

    /**
     * Возвращает сохранённое значение того же типа, что и значение по умолчанию, или само значение
     * по умолчанию, если ключ не записан.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getFromPrefs(context: Context, key: String, defaultValue: T): T {
        val prefs = prefs(context)
        if (!prefs.contains(key)) return defaultValue
        return when (defaultValue) {
            is Boolean -> prefs.getBoolean(key, defaultValue)
            is Long -> prefs.getLong(key, defaultValue)
            else -> prefs.getString(key, defaultValue as String?)
        } as T
    }

    fun removeFromPrefs(context: Context, key: String) =
        prefs(context).edit().remove(key).apply()
}
