/*
 * Exercises FingerprintCrypto against Robolectric's fingerprint and keyguard shadows. encrypt
 * stores a secret under an AndroidKeyStore key. decrypt shows FingerprintDialogFragment and
 * answers with the secret or a numeric error code. Host.call starts an action without waiting,
 * decryptWithDialog calls Host.idle until the dialog appears, and the test then drives the shadow
 * and reads the result with await.
 */
package com.melrinia.akibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.Button;
import android.widget.TextView;

import com.melrinia.cordova.plugin.fingerprint.FingerprintCrypto;
import com.melrinia.cordova.plugin.fingerprint.FingerprintDialogFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;

/** FingerprintCrypto as Cordova loads it, on a device with a fingerprint sensor and a secure lock screen. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private MainActivity activity;
    private FingerprintCrypto plugin;
    private KeyguardManager keyguard;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The sensor, one enrolled finger and a secure lock screen are all set before Host.start,
        // so the plugin starts on a fully capable device.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        keyguard = Host.app().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        activity = Host.start();
        plugin = Host.plugin(activity, "FingerprintCrypto");
    }

    /**
     * Fetched anew on each call from the application's FingerprintManager service.
     */
    private static ShadowFingerprintManager fingerprints() {
        return Shadow.extract(Host.app().getSystemService(FingerprintManager.class));
    }

    private JSONObject options() throws Exception {
        return new JSONObject().put("title", "Вход").put("description", "Приложите палец").put("cancelBtnName", "Отмена");
    }

    /** Starts decrypt and waits for the dialog to show. */
    private Host.Answer decryptWithDialog() throws Exception {
        Host.Answer answer = Host.call(plugin, "decrypt", options());
        // Polls for up to ten seconds, idling and sleeping 5 ms between tries, because the dialog
        // may appear only after Host.call has returned.
        long end = System.currentTimeMillis() + 10_000;
        while (dialog() == null && System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(5);
        }
        assertNotNull(dialog());
        return answer;
    }

    /**
     * The dialog is found by a tag equal to FingerprintDialogFragment's simple class name; null
     * means none is added.
     */
    private FingerprintDialogFragment dialog() {
        return (FingerprintDialogFragment) activity.getFragmentManager()
                .findFragmentByTag(FingerprintDialogFragment.class.getSimpleName());
    }

    /**
     * Error results carry the plugin's code as message text, so this asserts ERROR and parses the
     * code as an int.
     */
    private int errorCode(PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return Integer.parseInt(result.getMessage());
    }

    @Test
    public void availabilityReportsHardwareFingersLockScreenAndStoredData() throws Exception {
        JSONObject before = new JSONObject(Host.exec(plugin, "availability").getMessage());
        assertTrue(before.getBoolean("isHardwareDetected"));
        assertTrue(before.getBoolean("hasEnrolledFingerprints"));
        assertFalse(before.getBoolean("hasEncodedData"));

        Host.exec(plugin, "encrypt", "secret");
        // With the lock screen made insecure after encrypting, hasEnrolledFingerprints reads false
        // while the stored secret is still reported.
        shadowOf(keyguard).setIsKeyguardSecure(false);
        JSONObject after = new JSONObject(Host.exec(plugin, "availability").getMessage());
        assertFalse(after.getBoolean("hasEnrolledFingerprints"));
        assertTrue(after.getBoolean("hasEncodedData"));
    }

    @Test
    public void encryptStoresSecretAndRefusesEmptyDataOrNoFingerprint() throws Exception {
        // An empty string gives code 2 and a 191-character one gives code 8. The 8-character "pin
        // 4321" is stored, leaving a KEY_ALIAS key entry.
        assertEquals(2, errorCode(Host.exec(plugin, "encrypt", "")));
        assertEquals(PluginResult.Status.OK.ordinal(), Host.exec(plugin, "encrypt", "pin 4321").getStatus());
        assertEquals(8, errorCode(Host.exec(plugin, "encrypt", "x".repeat(191))));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertTrue(store.containsAlias("KEY_ALIAS"));

        // Without a secure lock screen, encrypt fails with code 0 even though a key already
        // exists.
        shadowOf(keyguard).setIsKeyguardSecure(false);
        assertEquals(0, errorCode(Host.exec(plugin, "encrypt", "other")));
    }

    @Test
    public void decryptShowsDialogAndAnswersFingerCancelAndLockout() throws Exception {
        // Before any secret is stored, decrypt fails with code 1. Once one is stored, options
        // lacking description and cancelBtnName fail with 8.
        assertEquals(1, errorCode(Host.exec(plugin, "decrypt", options())));
        Host.exec(plugin, "encrypt", "pin 4321");
        assertEquals(8, errorCode(Host.exec(plugin, "decrypt", new JSONObject().put("title", "Вход"))));

        Host.Answer finger = decryptWithDialog();
        // The dialog shows the description in its fingerprint_description view and the title as
        // the dialog title.
        TextView description = dialog().getView().findViewById(activity.getResources()
                .getIdentifier("fingerprint_description", "id", activity.getPackageName()));
        assertEquals("Приложите палец", description.getText().toString());
        assertEquals("Вход", ((ShadowDialog) Shadow.extract(dialog().getDialog())).getTitle().toString());
        // A successful scan resolves the pending call with the decrypted secret as its message.
        fingerprints().authenticationSucceeds();
        assertEquals("pin 4321", finger.await().getStrMessage());

        Host.Answer cancel = decryptWithDialog();
        Button button = dialog().getView().findViewById(activity.getResources()
                .getIdentifier("cancel_button", "id", activity.getPackageName()));
        assertEquals("Отмена", button.getText().toString());
        // Clicking the cancel button, which is labelled from cancelBtnName, ends the call with
        // code 5.
        button.performClick();
        assertEquals(5, errorCode(cancel.await()));

        Host.Answer lockout = decryptWithDialog();
        // The shadow keeps the active AuthenticationCallback in a static field. It is read by
        // reflection so that a lockout error can be delivered, which maps to code 7.
        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        assertEquals(7, errorCode(lockout.await()));
    }

    @Test
    public void decryptGoesOnAfterAppPausedAndResumedWithDialogShown() throws Exception {
        Host.exec(plugin, "encrypt", "pin 4321");
        Host.Answer answer = decryptWithDialog();
        FingerprintManager.AuthenticationCallback scan =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");

        // Pausing with the dialog up and then reporting FINGERPRINT_ERROR_CANCELED must not finish
        // the call; after resume, no result has been sent.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        scan.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Fingerprint operation canceled.");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "resume"));
        assertNull(answer.now());

        // A scan after resume still returns the secret to the original call.
        fingerprints().authenticationSucceeds();
        assertEquals("pin 4321", answer.await().getStrMessage());
    }

    @Test
    public void deleteStoredRemovesSecretAndKeyInLaterSession() throws Exception {
        Host.exec(plugin, "encrypt", "pin 4321");
        // A new activity and plugin instance stand for a later session, and the secret stored by
        // the old one is still there to delete.
        plugin = Host.plugin(Host.start(), "FingerprintCrypto");
        assertEquals(PluginResult.Status.OK.ordinal(), Host.exec(plugin, "deleteStored").getStatus());

        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // deleteStored also removes the KEY_ALIAS entry, and decrypt then fails with 1, as if
        // nothing had been stored.
        assertFalse(store.containsAlias("KEY_ALIAS"));
        assertEquals(1, errorCode(Host.exec(plugin, "decrypt", options())));
    }

    @Test
    public void closeDialogDismissesOpenDialog() throws Exception {
        Host.exec(plugin, "encrypt", "pin 4321");
        Host.Answer pending = decryptWithDialog();
        DialogFragment shown = dialog();
        assertTrue(shown.getDialog().isShowing());

        // closeDialog is handled, and after Host.idle the fragment is gone while the decrypt call
        // still has no result.
        assertTrue(Host.call(plugin, "closeDialog").handled);
        Host.idle();
        assertNull(dialog());
        assertNull(pending.now());
    }
}
