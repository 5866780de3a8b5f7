/*
 * Checks whether the app is exempt from battery optimization and builds the system intent that
 * asks the user to exempt it.
 */
package com.melrinia.vestochka.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object DozeUtils {
    /**
     * Проверка нахождение приложения в белом списке в отсутствии оптимизации.
     */
    fun checkWhiteList(context: Context): Boolean {
        // Before Android 6.0 there is no Doze or battery optimization, so the app counts as
        // already exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        val pm: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Получение интента для отключения оптимизации.
     */
    fun getDozeEnableIntent(context: Context): Intent {
        // This action takes a package: URI naming the app to exempt.
        val uri = Uri.parse("package:${context.packageName}")
        return Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri)
    }
}
