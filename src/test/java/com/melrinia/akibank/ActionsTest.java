/*
 * Drives VestochkaPlugin and DeviceInfo under Robolectric. Each test takes a MainActivity from
 * Host.start and calls actions by name through Host.exec or Host.call. It checks the string or
 * JSON answers against state it arranges through shadows, Settings, or rows written straight into
 * NotificationDb.
 */
package com.melrinia.akibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.melrinia.VestochkaPlugin;
import com.melrinia.cordova.plugin.deviceinfo.DeviceInfo;
import com.melrinia.vestochka.data.db.NotificationDb;
import com.melrinia.vestochka.data.db.entity.Notification;
import com.melrinia.vestochka.utils.KeyUtils;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/** VestochkaPlugin's other actions and DeviceInfo.getInfo, as the app's JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * One day in milliseconds, 86,400,000; the L suffix makes the later date arithmetic long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private MainActivity activity;
    private VestochkaPlugin plugin;

    /**
     * Host.setUp runs before Host.start, and then the plugin is fetched from the started activity
     * by its Cordova service name.
     */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        activity = Host.start();
        plugin = Host.plugin(activity, "VestochkaPlugin");
    }

    private String exec(String action, Object... args) throws Exception {
        return Host.exec(plugin, action, args).getStrMessage();
    }

    @Test
    public void keyPairIsGeneratedKeptAndDeleted() throws Exception {
        String publicKey = exec("generateKeyPair");
        assertEquals(publicKey, exec("getPublicKeyString"));
        // The MIME decoder skips line breaks, so the size check holds whether or not the key text
        // is wrapped.
        assertTrue(Base64.getMimeDecoder().decode(publicKey).length > 256);
        // Generating the key also sends a broadcast with KEY_GENERATE_ACTION whose KEY_GENERATED
        // extra is true.
        Intent generated = shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> KeyUtils.KEY_GENERATE_ACTION.equals(i.getAction())).findFirst().get();
        assertTrue(generated.getBooleanExtra(KeyUtils.KEY_GENERATED, false));
        assertFalse(KeyUtils.INSTANCE.sign(activity, new byte[]{1}).isEmpty());

        // After deleteKeys, both the public key string and a signature come back as "" rather than
        // as an error.
        assertEquals("true", exec("deleteKeys"));
        assertEquals("", exec("getPublicKeyString"));
        assertEquals("", KeyUtils.INSTANCE.sign(activity, new byte[]{1}));
    }

    @Test
    public void oldPushTokenIsStoredAndRead() throws Exception {
        assertEquals("", exec("getOldPushToken"));
        exec("storePushToken", "old-token");
        assertEquals("old-token", exec("getOldPushToken"));
    }

    @Test
    public void storedNotificationsAreListedWithRelativeDatesAndRemoved() throws Exception {
        long now = System.currentTimeMillis();
        // Three rows for sender 7 are written through the DAO inside Host.offMain, outside the
        // plugin.
        Host.offMain(() -> {
            for (int day = 0; day < 3; day++) {
                // Content is stored as Base64-encoded UTF-8, and the plugin's list shows it
                // decoded.
                String content = Base64.getEncoder().encodeToString(("Сообщение " + day).getBytes(StandardCharsets.UTF_8));
                // For day 0, 1 and 2, the row gets id 10, 11 and 12 and a date of now minus 0,
                // 216,000,000 and 432,000,000 ms, that is 0, 2.5 and 5 days.
                NotificationDb.Companion.get(activity).notificationDao().insertNotification(
                        new Notification(10 + day, 7, content, now - day * 5 * DAY / 2, Notification.NOT_READ, "text/plain"));
            }
            return null;
        });

        // The list comes newest first, so index 0 is id 10 from now and index 2 is id 12 from five
        // days back.
        JSONArray list = new JSONArray(Host.exec(plugin, "getNotifications").getMessage());
        assertEquals(3, list.length());
        JSONObject today = list.getJSONObject(0);
        assertEquals(10, today.getLong("id"));
        assertEquals("Сообщение 0", today.getString("content"));
        assertEquals(7, today.getLong("senderId"));
        assertEquals(Notification.NOT_READ, today.getInt("status"));
        assertEquals("text/plain", today.getString("mime"));
        // A date on the current day shows as "Сегодня" plus the locale's time format.
        assertEquals("Сегодня " + DateFormat.getTimeFormat(activity).format(new Date(now)), today.getString("date"));
        // Five days back shows the locale's date and time with no relative word.
        Date older = new Date(now - 5 * DAY);
        assertEquals(DateFormat.getDateFormat(activity).format(older) + " " + DateFormat.getTimeFormat(activity).format(older),
                list.getJSONObject(2).getString("date"));

        // Removing id 11 leaves ids 10 and 12, still newest first, so id 12 moves to index 1.
        exec("removeNotification", "11");
        list = new JSONArray(Host.exec(plugin, "getNotifications").getMessage());
        assertEquals(2, list.length());
        assertEquals(12, list.getJSONObject(1).getLong("id"));

        exec("removeAllNotifications");
        assertEquals(0, new JSONArray(Host.exec(plugin, "getNotifications").getMessage()).length());
    }

    @Test
    public void yesterdayIsNamed() throws Exception {
        // Exactly one day back is labelled "Вчера" plus the time.
        long yesterday = System.currentTimeMillis() - DAY;
        Host.offMain(() -> {
            NotificationDb.Companion.get(activity).notificationDao().insertNotification(
                    new Notification(1, 7, "Привет, мир!", yesterday, Notification.IS_READ, "text/html"));
            return null;
        });
        JSONObject item = new JSONArray(Host.exec(plugin, "getNotifications").getMessage()).getJSONObject(0);
        assertTrue(item.getString("date").startsWith("Вчера "));
        // This plain content with mime text/html comes back unchanged, unlike the Base64
        // text/plain rows of the previous test.
        assertEquals("Привет, мир!", item.getString("content"));
    }

    @Test
    public void notificationFlagIsSetByPushAndClearedOnRead() throws Exception {
        assertEquals("false", exec("isHasNotification"));
        // The flag is set through the plugin's static setNotificationFlag, not through an action,
        // and readNotifications then clears it.
        VestochkaPlugin.setNotificationFlag(true, activity);
        assertEquals("true", exec("isHasNotification"));
        exec("readNotifications");
        assertEquals("false", exec("isHasNotification"));
    }

    @Test
    public void dozeModeIsCheckedAndItsScreenStartedWhenOneTakesIt() throws Exception {
        // hasBeenRequested answers with a JSON object that maps the asked key to a boolean, false
        // while the app is not exempt from battery optimization.
        assertEquals("{\"KEY_AUTOSTART_DOZE\":false}", Host.exec(plugin, "hasBeenRequested", "KEY_AUTOSTART_DOZE", "x").getMessage());
        assertEquals("false", exec("checkDozeMode"));
        // Once the shadow PowerManager reports the package as ignoring battery optimizations,
        // checkDozeMode becomes true, and so does the KEY_AUTOSTART_DOZE flag.
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertEquals("true", exec("checkDozeMode"));
        assertEquals("{\"KEY_AUTOSTART_DOZE\":true}", Host.exec(plugin, "hasBeenRequested", "KEY_AUTOSTART_DOZE", "x").getMessage());

        // With nothing resolving the request intent, enableDozeMode still answers "true" but
        // starts no activity.
        assertEquals("true", exec("enableDozeMode"));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.net.Uri.parse("package:" + activity.getPackageName()));
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new android.content.pm.ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "com.android.settings.RequestIgnoreBatteryOptimizations";
        // Registering a screen for ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS with the package:
        // URI makes the same call start that intent, compared by action and data.
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(request, screen);
        exec("enableDozeMode");
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(request.getAction(), started.getAction());
        assertEquals(request.getData(), started.getData());
    }

    @Test
    public void autoStartSettingsOpenForListedMakerOnly() throws Exception {
        // A manufacturer on the plugin's list makes checkAutoStartBrand "true", but until its
        // auto-start activity exists, showAutoStartSettings fails with "no_activities".
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("true", exec("checkAutoStartBrand"));
        PluginResult missing = Host.exec(plugin, "showAutoStartSettings");
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertEquals("no_activities", missing.getStrMessage());

        ComponentName settings = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // With the component present, the plugin starts exactly that component and records
        // KEY_AUTOSTART_SETTINGS as requested.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(settings);
        assertEquals("true", exec("showAutoStartSettings"));
        assertEquals(settings, shadowOf(Host.app()).getNextStartedActivity().getComponent());
        assertEquals("{\"KEY_AUTOSTART_SETTINGS\":true}", Host.exec(plugin, "hasBeenRequested", "KEY_AUTOSTART_SETTINGS").getMessage());

        ShadowBuild.setManufacturer("Google");
        assertEquals("false", exec("checkAutoStartBrand"));
    }

    @Test
    public void notificationPermissionIsReported() throws Exception {
        assertEquals("true", exec("isNotificationEnable"));
        // Turning notifications off in the shadow NotificationManager flips the answer from its
        // default "true".
        shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals("false", exec("isNotificationEnable"));
    }

    @Test
    public void plainActionsAnswerOkAndUnknownIsInvalid() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), Host.exec(plugin, "log", "text").getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), Host.exec(plugin, "getSharedDirPath").getStatus());
        // For an unknown action, execute returns false, yet an ERROR result with "Invalid action"
        // has already been sent.
        Host.Answer unknown = Host.call(plugin, "noSuchAction");
        assertFalse(unknown.handled);
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.now().getStatus());
        assertEquals("Invalid action", unknown.now().getStrMessage());
    }

    @Test
    public void deviceInfoOnPhone() throws Exception {
        // ANDROID_ID and the secure bluetooth_address setting feed the uuid and mac_bluetooth
        // fields.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Settings.Secure.putString(activity.getContentResolver(), "bluetooth_address", "00:11:22:33:44:55");
        DeviceInfo deviceInfo = Host.plugin(activity, "DeviceInfo");

        JSONObject info = new JSONObject(Host.exec(deviceInfo, "getInfo").getMessage());
        assertEquals("a1b2c3", info.getString("uuid"));
        assertEquals("00:11:22:33:44:55", info.getString("mac_bluetooth"));
        // A default phone-sized configuration gives device_type 1. mac_wifi and carrier_ip only
        // need to exist, while wifi_ip must read 0.0.0.0.
        assertEquals(1, info.getInt("device_type"));
        assertTrue(info.has("mac_wifi") && info.has("carrier_ip"));
        assertEquals("0.0.0.0", info.getString("wifi_ip"));
        assertFalse(Host.call(deviceInfo, "other").handled);
    }

    /**
     * The xlarge screen qualifier makes the same call report device_type 0.
     */
    @Test
    @Config(qualifiers = "xlarge-xhdpi")
    public void deviceInfoOnTablet() throws Exception {
        JSONObject info = new JSONObject(Host.exec(Host.plugin(activity, "DeviceInfo"), "getInfo").getMessage());
        assertEquals(0, info.getInt("device_type"));
    }
}
