/*
 * Keeps one string encrypted on the device under an Android keystore RSA key that needs
 * fingerprint authentication to use, and offers encrypt, decrypt, availability, deleteStored and
 * closeDialog to JavaScript. initialize builds the cipher, key pair generator, keystore and system
 * managers once, and only on API 23 and later; below that they stay null and the checks report
 * unavailable. encrypt uses the public key and writes Base64 text to the default shared
 * preferences. decrypt prepares the private-key cipher, shows FingerprintDialogFragment, and
 * finishes inside its AuthCallback once a scan succeeds. One cipher instance serves both paths,
 * and plugin codes 0 to 4 and 8 share the error channel with the dialog's codes 5 to 7.
 */
package com.melrinia.cordova.plugin.fingerprint;

import android.annotation.TargetApi;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintCrypto extends CordovaPlugin {

    /**
     * Alias of the single key entry. encrypt creates it on demand, while an invalidated-key
     * failure and deleteStored remove it.
     */
    private static final String KEY_ALIAS = "KEY_ALIAS";
    /**
     * initCipher compares this with the exception's simple class name, so the check needs no
     * reference to the keystore exception class.
     */
    private static final String KEY_EXCEPTION_NAME = "KeyPermanentlyInvalidatedException";
    /**
     * Preference key for the Base64 ciphertext; its presence is what availability reports as
     * hasEncodedData.
     */
    private static final String SHARED_PREFS_KEY = "F_SEC_DATA";

    // fingerprint plugin error
    private static final int FINGERPRINT_NOT_AVAILABLE = 0;
    /**
     * These codes are sent as plain ints through callbackContext.error. FingerprintDialogFragment
     * sends 5, 6 and 7 on the same channel, so new codes must avoid those values.
     */
    private static final int NO_ENCODED_DATA = 1;
    private static final int INVALID_ARGUMENT = 2;
    private static final int CIPHER_ERR = 3;
    private static final int KEY_STORE_ERR = 4;
    private static final int UNKNOWN_ERR = 8;

    private KeyPairGenerator keyPairGenerator;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private SharedPreferences sharedPreferences;
    private KeyStore keyStore;
    private Cipher cipher;
    private FingerprintDialogFragment dialog;
    private static final String KEY_STORE = "AndroidKeyStore";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        // Each factory helper wraps a missing provider or algorithm in a RuntimeException, so
        // initialize fails at this point.
        cipher = createCipher();
        Context context = cordova.getActivity().getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        keyPairGenerator = createKeyPairGenerator();
        keyStore = getKeystore();
        fingerprintManager = context.getSystemService(FingerprintManager.class);
        keyguardManager = context.getSystemService(KeyguardManager.class);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        if ("decrypt".equals(action)) {
            // encrypt and decrypt run on Cordova's thread pool. Anything they throw, including a
            // RuntimeException from initCipher or a JSONException from missing options, is
            // reported here as UNKNOWN_ERR.
            cordova.getThreadPool().execute(() -> {
                try {
                    decrypt(args, callbackContext);
                } catch (Exception e) {
                    callbackContext.error(UNKNOWN_ERR);
                }
            });
            return true;
        }

        if ("encrypt".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    encrypt(args.getString(0), callbackContext);
                } catch (Exception e) {
                    callbackContext.error(UNKNOWN_ERR);
                }
            });
            return true;
        }

        // availability, deleteStored and closeDialog run on the calling thread; closeDialog sends
        // no callback result at all.
        if ("availability".equals(action)) {
            isFingerprintAvailable(callbackContext);
            return true;
        }

        if ("deleteStored".equals(action)) {
            deleteStored(callbackContext);
            return true;
        }

        if ("closeDialog".equals(action)) {
            closeDialog();
            return true;
        }

        return false;
    }

    private void isFingerprintAvailable(CallbackContext callbackContext) throws JSONException {
        JSONObject result = new JSONObject();

        // check fingerprint hardware and enrolled fingerprints
        boolean isHardwareDetected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                fingerprintManager != null && fingerprintManager.isHardwareDetected();
        result.put("isHardwareDetected", isHardwareDetected);
        result.put("hasEnrolledFingerprints", isFingerprintAvailable());

        // check storedEncodedData
        boolean hasEncodedData = sharedPreferences != null &&
                sharedPreferences.getString(SHARED_PREFS_KEY, null) != null;
        result.put("hasEncodedData", hasEncodedData);

        callbackContext.success(result);
    }

    /**
     * All four conditions must hold. The API check comes first, so the managers, which are null
     * below API 23, are never touched there.
     */
    private boolean isFingerprintAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                fingerprintManager != null &&
                fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints() &&
                keyguardManager.isKeyguardSecure();
    }

    private Cipher createCipher() {
        try {
            return Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
    }

    private KeyPairGenerator createKeyPairGenerator() {
        try {
            return KeyPairGenerator.getInstance("RSA", KEY_STORE);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to get an instance of KeyPairGenerator", e);
        }
    }

    private KeyStore getKeystore() {
        try {
            return KeyStore.getInstance(KEY_STORE);
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
    }

    /**
     * Returns true once the cipher is ready for the given mode. Returns false when decrypting with
     * no key, or after an invalidated key has been deleted; any other failure becomes a
     * RuntimeException.
     */
    private boolean initCipher(int mode) {
        try {
            // The AndroidKeyStore must be loaded before entries are read; null means no stream and
            // no password.
            keyStore.load(null);
            if (mode == Cipher.ENCRYPT_MODE) {
                Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
                // Reuses the stored public key when both the alias and its certificate exist.
                // Otherwise createKeyPair stores a new pair under KEY_ALIAS and its public half is
                // used.
                Key key = keyStore.containsAlias(KEY_ALIAS) && certificate != null ?
                        certificate.getPublicKey() : createKeyPair().getPublic();

                // rebuild the public key from its encoded form outside the keystore provider
                X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(key.getEncoded());
                PublicKey publicKey = KeyFactory.getInstance(key.getAlgorithm())
                        .generatePublic(x509EncodedKeySpec);

                // The else branch initializes decryption without parameters, so any change to
                // these OAEP settings must still match what decryption uses for data already
                // stored.
                OAEPParameterSpec oaepParameterSpec = new OAEPParameterSpec("SHA-256",
                        "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParameterSpec);
            } else {
                if (!keyStore.containsAlias(KEY_ALIAS)) return false;
                Key key = keyStore.getKey(KEY_ALIAS, null);
                cipher.init(mode, key);
            }
            return true;
        } catch (Exception e) {
            try {
                // an invalidated key is deleted so that a new one can be created
                if (!e.getClass().getSimpleName().equals(KEY_EXCEPTION_NAME)) {
                    throw e;
                }
                keyStore.deleteEntry(KEY_ALIAS);
                return false;
            } catch (Exception cause) {
                throw new RuntimeException("Failed to initialize Cipher", cause);
            }
        }
    }

    /**
     * The pair is stored in the AndroidKeyStore under KEY_ALIAS as part of generation. Using its
     * private key requires user authentication, and it allows OAEP with SHA-256 or SHA-512
     * digests.
     */
    private KeyPair createKeyPair() {
        try {
            keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            .setUserAuthenticationRequired(true)
                            .build());
            return keyPairGenerator.generateKeyPair();
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Failed to generate key pair", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void encrypt(String data, CallbackContext callbackContext) throws JSONException {
        if (!isFingerprintAvailable()) {
            callbackContext.error(FINGERPRINT_NOT_AVAILABLE);
            return;
        }

        // The checks run in order, so an unavailable sensor is reported before an empty or missing
        // string.
        if (data == null || data.length() == 0) {
            callbackContext.error(INVALID_ARGUMENT);
            return;
        }

        try {
            if (!initCipher(Cipher.ENCRYPT_MODE)) {
                callbackContext.error(CIPHER_ERR);
                return;
            }

            // getBytes here and new String in decrypt both use the platform default charset, which
            // keeps the round trip symmetric. The Base64 text replaces any value stored earlier.
            byte[] encodedBytes = cipher.doFinal(data.getBytes());
            String encoded = Base64.encodeToString(encodedBytes, Base64.NO_WRAP);
            sharedPreferences.edit().putString(SHARED_PREFS_KEY, encoded).apply();

            callbackContext.success();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to encrypt data", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void decrypt(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (!isFingerprintAvailable()) {
            callbackContext.error(FINGERPRINT_NOT_AVAILABLE);
            return;
        }

        // Captured before the dialog opens; the success handler decodes this value, not whatever
        // is in preferences when the finger is scanned.
        String encoded = sharedPreferences.getString(SHARED_PREFS_KEY, null);

        if (encoded == null) {
            callbackContext.error(NO_ENCODED_DATA);
            return;
        }

        // The first argument must be an object holding title, cancelBtnName and description; a
        // missing key throws JSONException, which the pool task reports as UNKNOWN_ERR.
        JSONObject options = (JSONObject) args.get(0);

        if (!initCipher(Cipher.DECRYPT_MODE)) {
            callbackContext.error(CIPHER_ERR);
            return;
        }

        // The key requires user authentication, so the doFinal in success depends on the scan
        // having authorized this cipher through the CryptoObject.
        FingerprintDialogFragment.DialogParams dialogParams = new FingerprintDialogFragment.DialogParams(
                fingerprintManager, new FingerprintManager.CryptoObject(cipher));
        dialogParams.setTitle(options.getString("title"));
        dialogParams.setCancelBtnTitle(options.getString("cancelBtnName"));
        dialogParams.setDescription(options.getString("description"));
        dialogParams.setAuthCallback(new FingerprintDialogFragment.AuthCallback() {
            @Override
            public void success(FingerprintManager.AuthenticationResult result) {
                try {
                    byte[] encodedBytes = Base64.decode(encoded, Base64.NO_WRAP);
                    byte[] decodedBytes = cipher.doFinal(encodedBytes);
                    String decodeData = new String(decodedBytes);
                    callbackContext.success(decodeData);
                } catch (GeneralSecurityException e) {
                    callbackContext.error(UNKNOWN_ERR);
                }
            }

            @Override
            public void error(int errCode) {
                callbackContext.error(errCode);
            }
        });

        // The fragment transaction must run on the UI thread, while decrypt itself runs on the
        // pool. commitAllowingStateLoss lets the dialog be added even after the activity has saved
        // its state, and the field lets closeDialog reach it.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new FingerprintDialogFragment();
                dialog.setParams(dialogParams);
                dialog.setPackageName(cordova.getActivity().getApplicationContext().getPackageName());

                FragmentTransaction fragmentTransaction =
                        cordova.getActivity().getFragmentManager().beginTransaction();
                fragmentTransaction.add(dialog, FingerprintDialogFragment.class.getSimpleName());
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }

    private void deleteStored(CallbackContext callbackContext) throws JSONException {
        // Below API 23 nothing is stored and there is no key to delete.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callbackContext.success();
            return;
        }
        // Preferences are cleared first, so a keystore failure below still leaves no stored data
        // while reporting KEY_STORE_ERR.
        sharedPreferences.edit().remove(SHARED_PREFS_KEY).apply();

        try {
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS);
            }
        } catch (GeneralSecurityException | IOException e) {
            callbackContext.error(KEY_STORE_ERR);
            return;
        }

        callbackContext.success();
    }

    /**
     * Dismisses the most recently shown dialog, if any; nothing is sent to the pending decrypt
     * callback from here.
     */
    private void closeDialog() {
        if (dialog != null) dialog.dismiss();
    }

}
