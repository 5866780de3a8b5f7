/*
 * Maps a phone brand to the package and activity of that vendor's autostart settings screen, so a
 * caller can look up the entry for the current device and open that screen by component name.
 */
package com.melrinia.vestochka.utils

import java.util.Locale

enum class AutoStartSetting(
    val brand: String, val pckg: String, val clss: String
) {
    Xiaomi(
        "xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"
    ),
    Oppo(
        "oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"
    ),
    Vivo(
        "vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
    ),
    Letv(
        "letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"
    ),
    Honor(
        "honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"
    );

    companion object {

        /**
         * Compares brands case-insensitively and returns null when no entry matches, e.g. "XIAOMI"
         * finds Xiaomi while an unlisted brand yields null.
         */
        fun getByBrand(brand: String) = AutoStartSetting.values().find { it.brand.lowercase(Locale.getDefault()) == brand.lowercase(Locale.getDefault())
        }
    }
}
