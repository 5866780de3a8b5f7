/*
 * Bridges JavaScript actions from a Cordova WebView to native push-notification features: key
 * pairs, push tokens kept in shared preferences, a stored-notification repository,
 * battery-optimization whitelisting and manufacturer auto-start screens. initialize starts a
 * push-processing service to register a push key and builds the repository, so it must run before
 * execute. execute matches each action string and answers through the Cordova callback, moving key
 * generation and repository work onto the Cordova thread pool. Incoming pushes reach the page
 * through the static sendNotificationPayload, gated by static flags that registerNotification and
 * deregisterNotification toggle.
 */
package com.melrinia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.melrinia.vestochka.data.db.entity.Notification;
import com.melrinia.vestochka.data.repository.datasource.notification.NotificationDataSource;
import com.melrinia.vestochka.data.repository.notification.INotificationRepository;
import com.melrinia.vestochka.data.repository.notification.NotificationRepository;
import com.melrinia.vestochka.firebase.PushProcessingIntentService;
import com.melrinia.vestochka.utils.AutoStartSetting;
import com.melrinia.vestochka.utils.BindUtils;
import com.melrinia.vestochka.utils.DozeUtils;
import com.melrinia.vestochka.utils.FormatUtils;
import com.melrinia.vestochka.utils.IntentUtils;
import com.melrinia.vestochka.utils.KeyUtils;
import com.melrinia.vestochka.utils.NotificationUtils;
import com.melrinia.vestochka.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VestochkaPlugin extends CordovaPlugin {
    public static final String TAG = "VestochkaPlugin";
    /**
     * Kept static so the static sendNotificationPayload can reach the view without a plugin
     * instance; initialize assigns it.
     */
    private static CordovaWebView gWebView;
    /**
     * Name of the page-side JavaScript function that receives each payload as its single string
     * argument.
     */
    private static String notificationCallBack = "vestochkaplugin.onNotificationReceived";
    /**
     * True only between a registerNotification and the next deregisterNotification; while false,
     * payloads are held in lastPush instead of being sent.
     */
    private static Boolean notificationCallBackReady = false;
    /**
     * Holds one undelivered payload, so a second push arriving before registration replaces the
     * first.
     */
    private static String lastPush = null;

    /**
     * Replaced on every execute call; the one-argument handleError replies through it.
     */
    private CallbackContext currentContext;
    private Context context;
    /**
     * Built in initialize; every repository action in execute depends on it.
     */
    private INotificationRepository notificationRepository;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        gWebView = webView;
        Log.d(TAG, "Init Vestochka plugin context");
        // Application context, so the stored context outlives the activity; preferences, services
        // and activity launches all use it.
        this.context = cordova.getActivity().getApplicationContext();
        // Asks the push-processing service to run its register-push-key operation each time the
        // plugin initializes.
        final Intent serviceIntent = new Intent(this.context, PushProcessingIntentService.class);
        serviceIntent.putExtra(PushProcessingIntentService.PUSH_OPERATION_TYPE_EXTRA, PushProcessingIntentService.REGISTER_PUSH_KEY_INTENT);
        this.context.startService(serviceIntent);
        notificationRepository = new NotificationRepository(new NotificationDataSource(context), context);
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Recorded first so the invalid-action branch below can report through it.
        currentContext = callbackContext;
        try {
            if ("generateKeyPair".equals(action)) {
                // Key generation runs off the bridge thread; any exception becomes an error reply,
                // and String.valueOf turns a null message into "null".
                cordova.getThreadPool()
                        .execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    callbackContext.success(KeyUtils.INSTANCE.generateKey(context));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callbackContext.error(String.valueOf(e.getMessage()));
                                }
                            }
                        });
            } else if ("deleteKeys".equals(action)) {
                // These key and token actions run synchronously on the calling thread.
                callbackContext.success(KeyUtils.INSTANCE.deleteKeys(context));
            } else if ("getPublicKeyString".equals(action)) {
                callbackContext.success(KeyUtils.INSTANCE.getPublicKeyAsString(context));
            } else if ("getPushToken".equals(action)) {
                callbackContext.success(KeyUtils.INSTANCE.getInitialPushTokensStr(context));
            } else if ("storePushToken".equals(action)) {
                // A missing first argument makes args.getString throw, which the outer catch
                // reports as "N/A".
                storePushToken(callbackContext, args.getString(0));
            } else if ("getOldPushToken".equals(action)) {
                getOldPushToken(callbackContext);
            } else if ("setClientId".equals(action)) {
                callbackContext.success(BindUtils.INSTANCE.setClientId(context, args.getString(0)));
            } else if ("log".equals(action)) {
                // Replies with success and does nothing with the arguments.
                callbackContext.success();
            } else if ("removeNotification".equals(action)) {
                cordova.getThreadPool()
                        .execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The id arrives as a string in the first argument and is
                                    // parsed to a long before the repository call.
                                    notificationRepository.removeNotification(Long.parseLong(args.getString(0)));
                                    callbackContext.success();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } else if ("removeAllNotifications".equals(action)) {
                cordova.getThreadPool()
                        .execute(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the repository on a worker thread, then replies with
                                // success.
                                notificationRepository.removeAllNotifications();
                                callbackContext.success();
                            }
                        });
            } else if ("getNotifications".equals(action)) {
                cordova.getThreadPool()
                        .execute(new Runnable() {
                            @Override
                            public void run() {
                                // blockingGet waits for the list on the worker thread, then
                                // transformNotifications converts it to a JSON array for the
                                // reply.
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, transformNotifications(notificationRepository.getNotificationList().blockingGet())));
                            }
                        });
            } else if ("registerNotification".equals(action)) {
                // The flag is set before the flush is posted, so the held payload passed to
                // sendNotificationPayload is sent to the view rather than stored again.
                notificationCallBackReady = true;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (lastPush != null) sendNotificationPayload(lastPush);
                        // Cleared after the flush so the same push is not delivered twice on a
                        // later registration.
                        lastPush = null;
                        callbackContext.success();
                    }
                });
            } else if ("deregisterNotification".equals(action)) {
                // After this, new payloads are stored in lastPush until the next
                // registerNotification.
                notificationCallBackReady = false;
                callbackContext.success();
            } else if ("getSharedDirPath".equals(action)) {
                // Replies with success and no path.
                callbackContext.success();
            } else if ("checkDozeMode".equals(action)) {
                checkDozeMode(callbackContext);
            } else if ("enableDozeMode".equals(action)) {
                enableDozeMode(callbackContext);
            } else if ("checkAutoStartBrand".equals(action)) {
                checkAutoStartBrand(callbackContext);
            } else if ("showAutoStartSettings".equals(action)) {
                showAutoStartSettings(callbackContext);
            } else if ("isNotificationEnable".equals(action)) {
                isNotificationEnable(callbackContext);
            } else if ("hasBeenRequested".equals(action)) {
                hasBeenRequested(callbackContext, args);
            } else if ("isHasNotification".equals(action)) {
                isHasNotification(callbackContext);
            } else if ("readNotifications".equals(action)) {
                readNotifications(callbackContext);
            } else if ("isStartByVsk".equals(action)) {
                // Returns the "vskPush" extra of the intent that launched the activity, which is
                // null when the extra is absent.
                callbackContext.success(cordova.getActivity().getIntent().getStringExtra("vskPush"));
            } else {
                // Returning false after the error reply tells Cordova the action was not handled.
                handleError("Invalid action");
                return false;
            }
        } catch (Exception e) {
            // Any exception thrown while dispatching, including a missing argument, produces the
            // same "N/A" error and a false result.
            callbackContext.error("N/A");
            return false;
        }
        return true;
    }

    /**
     * Static so code outside the plugin can set the unread flag that isHasNotification reads; a
     * preference failure is only logged.
     */
    public static void setNotificationFlag(boolean flag, Context context) {
        try {
            PrefUtils.INSTANCE.saveToPrefs(context, "KEY_NOTIFICATION_FLAG", flag);
        } catch (Exception e) {
            Log.d(TAG, "\tERROR setNotificationFlag.  " + e.getMessage());
        }
    }


    /**
     * Called statically from outside the plugin. When no callback is registered or there is no
     * WebView, the payload is held for registerNotification.
     */
    public static void sendNotificationPayload(String payload) {
        try {
            // The payload is passed as a quoted JS string literal
            String url = "javascript:" + notificationCallBack + "(" + JSONObject.quote(payload) + ")";
            // Both a registered callback and a stored WebView are needed; otherwise the payload
            // waits in lastPush.
            if (notificationCallBackReady && gWebView != null) {
                Log.d(TAG, "\tSent PUSH to view: " + url);
                gWebView.sendJavascript(url);
            } else {
                lastPush = payload;
                Log.d(TAG, "\tView not ready. SAVED NOTIFICATION:");
            }
        } catch (Exception e) {
            Log.d(TAG, "\tERROR sendPushToView. SAVED NOTIFICATION: " + e.getMessage());
        }
    }

    private void isHasNotification(CallbackContext callbackContext) {
        // Defaults to false when the flag was never saved; the reply is the string "true" or
        // "false".
        boolean hasNotifications = PrefUtils.INSTANCE.getFromPrefs(context, "KEY_NOTIFICATION_FLAG", false);
        callbackContext.success(String.valueOf(hasNotifications));
    }

    private void readNotifications(CallbackContext callbackContext) {
        // Marks notifications as read by clearing the flag that isHasNotification reports.
        setNotificationFlag(false, context);
        callbackContext.success();
    }

    private void storePushToken(CallbackContext callbackContext, String token) {
        // Stores the token under the key that getOldPushToken reads back, which yields an empty
        // string if nothing was stored.
        PrefUtils.INSTANCE.saveToPrefs(context, "KEY_OLD_PUSH_TOKEN", token);
        callbackContext.success();
    }

    private void getOldPushToken(CallbackContext callbackContext) {
        String token = PrefUtils.INSTANCE.getFromPrefs(context, "KEY_OLD_PUSH_TOKEN", "");
        callbackContext.success(token);
    }

    private void checkDozeMode(CallbackContext callbackContext) {
        boolean isWhiteList = DozeUtils.INSTANCE.checkWhiteList(context);
        // Records that the doze check was made, so hasBeenRequested can report KEY_AUTOSTART_DOZE
        // as true afterwards.
        PrefUtils.INSTANCE.saveToPrefs(context, "KEY_AUTOSTART_DOZE", true);
        callbackContext.success(String.valueOf(isWhiteList));
    }

    private void enableDozeMode(CallbackContext callbackContext) {
        Intent intent = DozeUtils.INSTANCE.getDozeEnableIntent(context);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentUtils.INSTANCE.safeStartActivity(context, intent);
        // Replies "true" once the start has been attempted, without reporting whether a screen
        // actually opened.
        callbackContext.success("true");
    }

    private void checkAutoStartBrand(CallbackContext callbackContext) {
        // Records that the brand check was made, for hasBeenRequested.
        PrefUtils.INSTANCE.saveToPrefs(context, "KEY_AUTOSTART_SETTINGS", true);
        // The manufacturer is lowercased before the lookup, and a null manufacturer becomes an
        // empty string.
        String brand = (Build.MANUFACTURER != null) ? Build.MANUFACTURER.toLowerCase() : "";
        AutoStartSetting setting = AutoStartSetting.Companion.getByBrand(brand);
        // True only when a brand-specific auto-start setting is known for this device.
        boolean isBrand = setting != null;
        callbackContext.success(String.valueOf(isBrand));
    }

    private void showAutoStartSettings(CallbackContext callbackContext) {
        String brand = (Build.MANUFACTURER != null) ? Build.MANUFACTURER.toLowerCase() : "";
        AutoStartSetting setting = AutoStartSetting.Companion.getByBrand(brand);
        if (setting != null) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(setting.getPckg(), setting.getClss()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Checking for a resolving activity first turns an absent settings screen into a
                // "no_activities" error instead of a failed launch.
                if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        .isEmpty()) {
                    callbackContext.error("no_activities");
                } else {
                    context.startActivity(intent);
                    callbackContext.success("true");
                }
            } catch (Exception e) {
                Log.d(TAG, "Error");
                // Any failure while building or starting the intent returns an error with an empty
                // message.
                callbackContext.error("");
            }
        } else {
            callbackContext.error("no_activities");
        }
    }

    private void isNotificationEnable(CallbackContext callbackContext) {
        boolean notificationsOn = NotificationUtils.INSTANCE.isNotificationEnabled(context);
        callbackContext.success(String.valueOf(notificationsOn));
    }

    /**
     * Only the two flag keys are answered and other keys are skipped, e.g.
     * ["KEY_AUTOSTART_DOZE","X"] gives {"KEY_AUTOSTART_DOZE":false} before checkDozeMode has ever
     * run.
     */
    private void hasBeenRequested(CallbackContext callbackContext, JSONArray args) throws JSONException {
        JSONObject vals = new JSONObject();
        for (int i = 0; i < args.length(); i++) {
            String key = args.getString(i);
            if ("KEY_AUTOSTART_DOZE".equals(key) || "KEY_AUTOSTART_SETTINGS".equals(key)) {
                vals.put(key, PrefUtils.INSTANCE.getFromPrefs(context, key, false));
            }
        }
        callbackContext.success(vals);
    }

    /**
     * Each notification becomes a map with keys id, date, content, senderId, status and mime,
     * where content is decoded through KeyUtils and the date is formatted for display.
     */
    private JSONArray transformNotifications(final List<Notification> notifications) {
        final List<Map<String, Object>> list = new ArrayList<>();
        for (Notification notification : notifications) {
            final Map<String, Object> map = new HashMap<>();
            map.put("id", notification.getId());
            map.put("date", formatDate(notification.getDate()));
            map.put("content", KeyUtils.INSTANCE.decodeMessage(notification.getContent()));
            map.put("senderId", notification.getSenderId());
            map.put("status", notification.getStatus());
            map.put("mime", notification.getMimeType());
            list.add(map);
        }
        return new JSONArray(list);
    }

    private String formatDate(Long msDate) {
        // The millisecond timestamp is unboxed here, so the stored date must be non-null.
        final Date date = new Date(msDate);
        // Joins the relative date and the relative time with one space.
        return FormatUtils.INSTANCE.formatDateRelative(context, date) + " " + FormatUtils.INSTANCE.formatTimeRelative(context, date);
    }

    /**
     * Replies through the callback of the most recent execute call.
     */
    private void handleError(String msg) {
        handleError(msg, currentContext);
    }

    private void handleError(String msg, CallbackContext callbackContext) {
        // A failure while logging or replying is logged instead of propagating to the caller.
        try {
            Log.e(TAG, msg);
            callbackContext.error(msg);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }
}
