/*
 * Runs the library's data-source and repository calls against the local MessageServer, then checks
 * what the server recorded after each call. Each test first runs Host.setUp and then Host.start.
 * That resets the key store, the cached singletons and the IO scheduler, so blockingGet and
 * blockingAwait return once the request has finished on the calling thread. Calls the server
 * checks carry a signature made with the device key through sign, so generateKeyPair (run directly
 * or by Host.registerClient) must come before any signed call. The last test needs no server; it
 * only round-trips models through a Parcel.
 */
package com.melrinia.akibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrinia.VestochkaPlugin;
import com.melrinia.stubs.MessageServer;
import com.melrinia.vestochka.data.mapper.Mapper;
import com.melrinia.vestochka.data.model.NotificationInfo;
import com.melrinia.vestochka.data.model.PushToken;
import com.melrinia.vestochka.data.model.RegConf;
import com.melrinia.vestochka.data.model.SenderInfo;
import com.melrinia.vestochka.data.repository.datasource.notification.NotificationDataSource;
import com.melrinia.vestochka.data.repository.datasource.registration.RegistrationDataSource;
import com.melrinia.vestochka.data.repository.datasource.sender.SenderDataSource;
import com.melrinia.vestochka.data.repository.notification.NotificationRepository;
import com.melrinia.vestochka.utils.KeyUtils;
import com.melrinia.vestochka.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import retrofit2.HttpException;

/** The data layer's calls against the message server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageServerJobsTest {
    /**
     * Host.setUp starts the server only on its first call and hands back that same instance later,
     * so records from earlier tests may still be there; each test therefore uses its own phone
     * number and only the ids it gets back.
     */
    private MessageServer server;
    private MainActivity activity;

    /**
     * Order matters: setUp installs the key store provider and clears the singletons before start
     * builds the activity and its plug-ins, and start also runs the IntentServices that the launch
     * queued.
     */
    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
        activity = Host.start();
    }

    /**
     * Signs the UTF-8 bytes of the text with the activity's key pair; the calls below sign
     * different values: the push id to fetch, the encrypted content to confirm, the message id to
     * complain, and the timestamp for queries and sender actions.
     */
    private String sign(String data) {
        return KeyUtils.INSTANCE.sign(activity, data.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void registrationGivesClientIdAndRefusesWrongCode() throws Exception {
        VestochkaPlugin plugin = Host.plugin(activity, "VestochkaPlugin");
        // The key pair has to exist before regConf reads the public key and before anything is
        // signed.
        Host.exec(plugin, "generateKeyPair");
        RegistrationDataSource registration = new RegistrationDataSource(activity);
        String phone = "+79000000001";
        // The first step returns a session id; the code meant for the phone is read straight from
        // the server through confirmationCode.
        String session = registration.clientRegistration(phone).blockingGet();

        // A wrong code surfaces from blockingGet as Retrofit's HttpException with status 403, and
        // the same session then still accepts the right code.
        HttpException wrong = assertThrows(HttpException.class, () ->
                registration.clientRegistrationConf(phone, Host.regConf(activity, session, "wrong")).blockingGet());
        assertEquals(403, wrong.code());

        long clientId = registration.clientRegistrationConf(phone, Host.regConf(activity, session, server.confirmationCode(phone))).blockingGet();
        assertEquals(phone, server.client(clientId).phone);
        // The app's public key string may carry line breaks, so they are stripped before comparing
        // it with the server's key re-encoded as plain Base64.
        assertEquals(KeyUtils.INSTANCE.getPublicKeyAsString(activity).replace("\n", ""),
                java.util.Base64.getEncoder().encodeToString(server.client(clientId).publicKey.getEncoded()));
    }

    @Test
    public void setClientIdKeepsIdAndBindsSignedPushToken() throws Exception {
        VestochkaPlugin plugin = Host.plugin(activity, "VestochkaPlugin");
        long clientId = Host.registerClient(activity, "+79000000002");
        // Clearing the tokens that registration recorded shows that the setClientId call below is
        // what sends the token.
        server.client(clientId).tokens = Collections.emptyList();

        assertEquals("true", Host.exec(plugin, "setClientId", String.valueOf(clientId)).getStrMessage());

        // The default 0 would come back if no id had been stored under CLIENT_ID.
        assertEquals(clientId, (long) PrefUtils.INSTANCE.getFromPrefs(activity, "CLIENT_ID", 0L));
        // Exactly one token must be on the server, equal to the app's initial push token string.
        assertEquals(Collections.singletonList(KeyUtils.INSTANCE.getInitialPushTokensStr(activity)), server.client(clientId).tokens);
    }

    @Test
    public void encryptedMessageArrivesDecryptedIsConfirmedAndComplainedAbout() throws Exception {
        long clientId = Host.registerClient(activity, "+79000000003");
        long senderId = server.addSender("Банк", "#112233", "logo.png", "Здравствуйте");
        // With the last argument true, message.content is what the app must report as encrypted
        // content, and the plain text comes back only after decodeMessage.
        MessageServer.Message message = server.publish(senderId, clientId, "Код 1234", "text/plain", true);
        NotificationRepository repository = new NotificationRepository(new NotificationDataSource(activity), activity);
        // Taken before the complaint, so that getBadNotifications below, asked for everything
        // since this time, includes it.
        long before = System.currentTimeMillis();

        NotificationInfo info = Mapper.INSTANCE.map(activity,
                repository.getNotification(clientId, message.id, sign(message.pushId)).blockingGet());
        assertEquals("Код 1234", KeyUtils.INSTANCE.decodeMessage(info.getContent()));
        assertEquals(message.content, info.getEncryptedContent());

        // The confirmation signs the encrypted content as received, not the plain text.
        repository.confirmNotification(clientId, message.id, sign(info.getEncryptedContent())).blockingAwait();
        assertTrue(server.message(message.id).confirmed);

        repository.complainNotification(senderId, clientId, message.id, "spam", sign(String.valueOf(message.id))).blockingAwait();
        Map<Long, String> bad = repository.getBadNotifications(clientId, before, sign(String.valueOf(before))).blockingGet();
        // The complaint comes back as a single entry keyed by message id, holding the reason that
        // was sent.
        assertEquals(Collections.singletonMap(message.id, "spam"), bad);
    }

    @Test
    public void senderInfoAndBlock() throws Exception {
        long clientId = Host.registerClient(activity, "+79000000004");
        long senderId = server.addSender("Магазин", "#445566", "shop.png", "Привет");
        SenderDataSource senders = new SenderDataSource(activity);

        SenderInfo info = senders.getSenderInfo(senderId).blockingGet();
        assertEquals("Магазин", info.getShortName());
        assertEquals("#445566", info.getColor());
        assertNotNull(info.getHelloMessage());

        long ts = System.currentTimeMillis();
        // The action value is the string "true"; the server keeps it per client and sender pair,
        // which senderAction(clientId, senderId) reads back.
        senders.senderAction(senderId, clientId, ts, "true", sign(String.valueOf(ts))).blockingAwait();
        assertEquals("true", server.senderAction(clientId, senderId));
    }

    /**
     * writeParcelable also records the class; setDataPosition(0) rewinds so the read starts at the
     * data rather than past its end; the parcel is recycled before returning, so only the read
     * copy survives.
     */
    private static <T extends Parcelable> T throughParcel(T value, Class<T> type) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        T back = parcel.readParcelable(type.getClassLoader(), type);
        parcel.recycle();
        return back;
    }

    /** The server's models, with the fields left unset that the flows leave unset, cross a Parcel whole. */
    @Test
    public void modelsCrossParcelWithUnsetFields() throws Exception {
        // Only some fields are set, so equality of the read-back copy also checks that the unset
        // ones come back unset.
        NotificationInfo info = new NotificationInfo();
        info.id(1L);
        info.senderId(2L);
        info.content("Привет");
        info.encryptedContent("UHJpdmV0");
        info.encrypt(false);
        info.mimeType("text/plain");
        assertEquals(info, throughParcel(info, NotificationInfo.class));

        SenderInfo sender = new SenderInfo();
        sender.shortName("Банк");
        assertEquals(sender, throughParcel(sender, SenderInfo.class));

        RegConf conf = new RegConf();
        conf.sessionId("session");
        // A nested list of PushToken items checks that parcelable children in a list survive the
        // round trip too.
        PushToken token = new PushToken();
        token.token("fcm");
        token.type(PushToken.TypeEnum.FIREBASE);
        conf.addPushTokensItem(token);
        assertEquals(conf, throughParcel(conf, RegConf.class));
    }
}
