/*
 * Starts an activity only when some installed activity can handle the intent, and silently ignores
 * any error, so callers get no signal of failure.
 */
package com.melrinia.vestochka.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object IntentUtils {
    fun safeStartActivity(context: Context, intent: Intent) {
        try {
            val apps = context.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            if (apps.size > 0) context.startActivity(intent)
        } catch (e: Throwable) {
        }
    }
}
