/*
 * Stand-in for the device's Android key store, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore that holds RSA key pairs by alias and a KeyPairGenerator that
 * takes a KeyGenParameterSpec and stores the pair under its alias. As on a device, a second
 * provider placed first serves the OAEP cipher for the key store's keys, with the device's
 * defaults (SHA-256 digest, MGF1 with SHA-1), since the JDK's Cipher keeps the provider it chose
 * on its first init. Installed by the host setup before Cordova loads the fingerprint plug-in.
 */
package com.melrinia.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final String CIPHER_PROVIDER = "AndroidKeyStoreBCWorkaround";
    private static final String OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private final Map<String, KeyPair> entries = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(entries);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator(entries);
            }
        });
    }

    /** Installs an empty key store, as on a device that has none of the app's keys yet. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.removeProvider(CIPHER_PROVIDER);
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.insertProviderAt(new CipherProvider(), 1);
    }

    static final class CipherProvider extends Provider {
        CipherProvider() {
            super(CIPHER_PROVIDER, "1.0", "Ciphers for the key store's keys");
            putService(new Service(this, "Cipher", OAEP, OaepCipher.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new OaepCipher();
                }
            });
        }
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, KeyPair> entries;

        Store(Map<String, KeyPair> entries) {
            this.entries = entries;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = entries.get(alias);
            // Returns the software private key itself, so its getEncoded gives the key's bytes.
            // The device's key store instead returns a key that cannot be exported, and its
            // getEncoded gives null.
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = entries.get(alias);
            // The device's key store returns a self-signed X.509 certificate here. This one
            // carries only the public key: its getEncoded gives the key's encoding rather than a
            // certificate, and verify checks nothing.
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null in this stub, whereas the device's key store returns the date the entry
            // was created.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The device's key store imports private and secret keys through this call, but this
            // stub throws on every call.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // The device's key store stores trusted certificates here, but this stub throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        /**
         * Ignores both arguments, whereas the device's key store refuses a non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private final Map<String, KeyPair> entries;
        private KeyGenParameterSpec spec;

        Generator(Map<String, KeyPair> entries) {
            this.entries = entries;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            // Only the spec's alias and key size are used. Its purposes, paddings and
            // user-authentication requirement are ignored, so the private key works without a
            // fingerprint, whereas the device's key store refuses to use such a key until the user
            // has authenticated.
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = rsa.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The key store's self-signed certificate, reduced to the public key it carries. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "Certificate of " + publicKey.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    /** OAEP with a SHA-256 digest whose MGF1 defaults to SHA-1, done by the JDK's RSA cipher. */
    public static final class OaepCipher extends CipherSpi {
        private Cipher delegate;

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) {
            try {
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            try {
                delegate = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
                delegate.init(opmode, key, params != null ? params : new OAEPParameterSpec("SHA-256",
                        "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT), random);
            } catch (InvalidAlgorithmParameterException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            try {
                engineInit(opmode, key, params == null ? null
                        : params.getParameterSpec(OAEPParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return delegate.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws javax.crypto.ShortBufferException {
            return delegate.update(input, offset, len, output, outOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return delegate.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            return delegate.doFinal(input, offset, len, output, outOffset);
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return delegate.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return delegate == null ? null : delegate.getParameters();
        }
    }
}
