/*
 * Drives incoming push as the device would. A RemoteMessage carrying id and push_id is handed to a
 * freshly built PushListenerService, then whichever IntentServices it started are run; they fetch
 * the message from the server, confirm it, store it, broadcast NEW_NOTIFICATION and may post a
 * notification. Results are read from the server's records, the shadowed NotificationManager, the
 * application's broadcasts and the plug-in's own actions. A sender put into the local database
 * with storeSender gets a posted notification, while a sender not stored gets only the broadcast.
 * The web view test watches the JavaScript the plug-in runs, through Host.pageReady and
 * Host.lastJs.
 */
package com.melrinia.akibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.melrinia.VestochkaPlugin;
import com.melrinia.stubs.MessageServer;
import com.melrinia.vestochka.data.db.NotificationDb;
import com.melrinia.vestochka.data.db.entity.Sender;
import com.melrinia.vestochka.firebase.PushListenerService;
import com.melrinia.vestochka.firebase.PushProcessingIntentService;
import com.melrinia.vestochka.utils.KeyUtils;
import com.melrinia.vestochka.utils.PrefUtils;
import com.melrinia.vestochka.view.OpenApplicationActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Incoming push, from the push service to the store, the notification and the web view. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MessageServer server;
    private MainActivity activity;
    private VestochkaPlugin plugin;
    /**
     * Posted notifications are looked up in its shadow by id; the tests use the sender id cast to
     * int as that id.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
        activity = Host.start();
        plugin = Host.plugin(activity, "VestochkaPlugin");
        notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The push service delivers a message to the app's listener, and Android runs what it starts. */
    private void push(String id, String pushId) throws Exception {
        // A null id sends a message without one; push_id is always set and also makes up the
        // RemoteMessage's own id.
        Map<String, String> data = new HashMap<>();
        if (id != null) data.put("id", id);
        data.put("push_id", pushId);
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(new RemoteMessage(data, "fcm-" + pushId));
        // Runs the queued processing on a worker thread and idles the main looper, so every effect
        // is in place when push returns.
        Host.runStartedServices();
    }

    private void push(MessageServer.Message message) throws Exception {
        push(String.valueOf(message.id), message.pushId);
    }

    /** The test's input: a sender already in the store, with a status that lets notifications through. */
    private void storeSender(long id) throws Exception {
        // Goes through Host.offMain because Room rejects database work on the main thread, which
        // is the thread the test runs on.
        Host.offMain(() -> {
            NotificationDb.Companion.get(activity).notificationDao().insertSender(
                    new Sender(id, "Банк", null, 0L, "#112233", "bank.png", 1, 0, "text/plain"));
            return null;
        });
    }

    private List<Intent> newNotificationBroadcasts() {
        // Returns every broadcast sent so far, not only those since the last push, so counts and
        // indexes add up across pushes within a test: index 1 later is the second message's
        // broadcast.
        return shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> PushProcessingIntentService.NEW_NOTIFICATION.equals(i.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void messagesFromNewAndStoredSendersAreFetchedStoredAndShown() throws Exception {
        long clientId = Host.registerClient(activity, "+79000000011");
        long newSender = server.addSender("Новый", "#000000", "new.png", "Здравствуйте");
        long storedSender = server.addSender("Банк", "#112233", "bank.png", "Здравствуйте");
        storeSender(storedSender);

        MessageServer.Message first = server.publish(newSender, clientId, "Добро пожаловать", "text/plain", false);
        push(first);
        assertTrue(server.message(first.id).confirmed);
        // A sender not yet in the store still gets a broadcast to the app's own package, carrying
        // id and senderId, but no notification is posted.
        assertEquals(1, newNotificationBroadcasts().size());
        Intent broadcast = newNotificationBroadcasts().get(0);
        assertEquals(activity.getPackageName(), broadcast.getPackage());
        assertEquals(first.id, broadcast.getLongExtra("id", 0));
        assertEquals(newSender, broadcast.getLongExtra("senderId", 0));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // isHasNotification answers "false" because nothing was shown.
        assertEquals("false", Host.exec(plugin, "isHasNotification").getStrMessage());

        MessageServer.Message second = server.publish(storedSender, clientId, "Списано 100 ₽", "text/plain", true);
        push(second);
        assertTrue(server.message(second.id).confirmed);
        // The broadcast's content extra has to go through decodeMessage to give the plain text.
        assertEquals("Списано 100 ₽", KeyUtils.INSTANCE.decodeMessage(newNotificationBroadcasts().get(1).getStringExtra("content")));
        // Posted under the stored sender's id, titled with its stored name, on channel id_product,
        // with the push_ico drawable as the small icon.
        Notification shown = shadowOf(notifications).getNotification((int) storedSender);
        assertEquals("Банк", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Списано 100 ₽", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("id_product", shown.getChannelId());
        assertEquals(activity.getResources().getIdentifier("push_ico", "drawable", activity.getPackageName()),
                shown.getSmallIcon().getResId());
        assertEquals("true", Host.exec(plugin, "isHasNotification").getStrMessage());

        // getNotifications lists the later message first: the second at index 0 and the first at
        // 1, both with plain content.
        JSONArray stored = new JSONArray(Host.exec(plugin, "getNotifications").getMessage());
        assertEquals(2, stored.length());
        assertEquals(second.id, stored.getJSONObject(0).getLong("id"));
        assertEquals("Списано 100 ₽", stored.getJSONObject(0).getString("content"));
        assertEquals("Добро пожаловать", stored.getJSONObject(1).getString("content"));
        assertEquals(newSender, stored.getJSONObject(1).getLong("senderId"));
    }

    @Test
    public void shownNotificationGathersOnlyItsOwnSendersTexts() throws Exception {
        long clientId = Host.registerClient(activity, "+79000000014");
        long bank = server.addSender("Банк", "#112233", "bank.png", "Здравствуйте");
        long shop = server.addSender("Магазин", "#445566", "shop.png", "Привет");
        storeSender(bank);
        storeSender(shop);

        push(server.publish(bank, clientId, "Списано 100 ₽", "text/plain", false));
        push(server.publish(shop, clientId, "Скидка 10%", "text/plain", false));
        push(server.publish(shop, clientId, "Заказ готов", "text/plain", false));
        // Each sender keeps its own notification; the shop's text joins its two messages, the
        // later first, with a line break between, while the bank's holds only its own.
        assertEquals("Заказ готов\nСкидка 10%", shadowOf(notifications).getNotification((int) shop)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Списано 100 ₽", shadowOf(notifications).getNotification((int) bank)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The sender's info can't be had (the server no longer knows it): retried for 48 s, then the message is kept. */
    @Test
    public void messageIsStoredWhenItsSendersInfoCannotBeFetched() throws Exception {
        long clientId = Host.registerClient(activity, "+79000000015");
        long sender = server.addSender("Акция", "#778899", "ad.png", "Привет");
        MessageServer.Message message = server.publish(sender, clientId, "Последний день", "text/plain", false);
        // Removing the sender after publishing leaves the message itself still fetchable.
        server.removeSender(sender);

        push(message);
        // Even so, the message is confirmed and stored with its plain content.
        assertTrue(server.message(message.id).confirmed);
        JSONArray stored = new JSONArray(Host.exec(plugin, "getNotifications").getMessage());
        assertEquals(1, stored.length());
        assertEquals("Последний день", stored.getJSONObject(0).getString("content"));
    }

    @Test
    public void webViewGetsPayloadOnlyWhileRegisteredAndHeldOneSentOnce() throws Exception {
        // pageReady hands the view its JavaScript bridge; before registerNotification a payload is
        // only held, and String.valueOf turns a null result, when no script has run, into text.
        Host.pageReady(activity);
        VestochkaPlugin.sendNotificationPayload("held");
        assertFalse(String.valueOf(Host.lastJs(activity)).contains("held"));

        // Registering sends the held payload; later payloads then go straight to the page.
        Host.exec(plugin, "registerNotification");
        assertTrue(Host.lastJs(activity).contains("vestochkaplugin.onNotificationReceived(\"held\")"));
        VestochkaPlugin.sendNotificationPayload("live");
        assertTrue(Host.lastJs(activity).contains("vestochkaplugin.onNotificationReceived(\"live\")"));

        // After deregistering, a new payload is held again, and registering once more sends only
        // that one, so "held" is not sent a second time.
        Host.exec(plugin, "deregisterNotification");
        VestochkaPlugin.sendNotificationPayload("later");
        Host.exec(plugin, "registerNotification");
        String replay = Host.lastJs(activity);
        assertTrue(replay.contains("onNotificationReceived(\"later\")"));
        assertFalse(replay.contains("\"held\""));
    }

    @Test
    public void tapOnNotificationStartsAppByVestochka() throws Exception {
        // Before any tap the flag answers with a null message.
        assertNull(Host.exec(plugin, "isStartByVsk").getStrMessage());
        long clientId = Host.registerClient(activity, "+79000000012");
        long sender = server.addSender("Банк", "#112233", "bank.png", "Здравствуйте");
        storeSender(sender);
        push(server.publish(sender, clientId, "Привет", "text/plain", false));

        // Sending the notification's content intent starts OpenApplicationActivity, which finishes
        // at once after starting MainActivity.
        shadowOf(notifications).getNotification((int) sender).contentIntent.send();
        Intent open = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(OpenApplicationActivity.class.getName(), open.getComponent().getClassName());
        OpenApplicationActivity opener = Robolectric.buildActivity(OpenApplicationActivity.class, open).setup().get();
        assertTrue(opener.isFinishing());
        Intent main = shadowOf(opener).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // A fresh MainActivity built from the intent that the opener sent reports isStartByVsk as
        // "true".
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("true", Host.exec(Host.plugin(tapped, "VestochkaPlugin"), "isStartByVsk").getStrMessage());
    }

    @Test
    public void nothingIsFetchedWithoutIdPermissionOrClient() throws Exception {
        long clientId = Host.registerClient(activity, "+79000000013");
        long sender = server.addSender("Банк", "#112233", "bank.png", "Здравствуйте");
        MessageServer.Message message = server.publish(sender, clientId, "Привет", "text/plain", false);

        // Without an id the listener starts no service.
        push(null, message.pushId);
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        shadowOf(notifications).setNotificationsEnabled(false);
        // With notifications disabled a full message starts no service either; the listener is
        // called directly so the queue can be peeked instead of run.
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(
                new RemoteMessage(Map.of("id", String.valueOf(message.id), "push_id", message.pushId), "fcm"));
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        // Turned back on so that the last case fails only for want of a client id.
        shadowOf(notifications).setNotificationsEnabled(true);

        // With no client id stored, the message is neither confirmed on the server nor broadcast.
        PrefUtils.INSTANCE.removeFromPrefs(activity, "CLIENT_ID");
        push(message);
        assertFalse(server.message(message.id).confirmed);
        assertTrue(newNotificationBroadcasts().isEmpty());
    }
}
