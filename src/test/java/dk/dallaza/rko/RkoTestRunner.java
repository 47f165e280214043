/*
 * Registers an in-memory JCA provider named "AndroidKeyStore" ahead of every other provider as
 * soon as the runner is built. Code running under Robolectric that asks for that keystore type, or
 * for an AES KeyGenerator without naming a provider, therefore gets these classes. Store and
 * AesGenerator share the static KEYS map, so a key that AesGenerator makes under the spec's alias
 * is the one Store.engineGetKey later returns. Keys live only as long as the JVM: engineStore and
 * engineLoad do nothing.
 */
package dk.dallaza.rko;

import java.lang.reflect.Method;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric with the one part of the device that it lacks and the app needs: the
 * "AndroidKeyStore" that EncryptedSharedPreferences (SecureCookiesStorage) keeps its master key in.
 * This stand-in keeps the keys in memory; it is installed before any test starts the application.
 */
public class RkoTestRunner extends RobolectricTestRunner {

    public RkoTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // A runner is built for each test class, so this can run several times in one JVM; the
        // name check installs the provider only once. Position 1 puts it ahead of every other
        // provider.
        if (Security.getProvider(AndroidKeyStore.NAME) == null) {
            Security.insertProviderAt(new AndroidKeyStore(), 1);
        }
    }

    /** Stand-in for the device's AndroidKeyStore: AES keys in memory, under the spec's alias. */
    public static final class AndroidKeyStore extends Provider {
        /**
         * NAME is both the provider name and the keystore type that callers pass to
         * KeyStore.getInstance.
         */
        static final String NAME = "AndroidKeyStore";
        /**
         * The map is static, so it is shared by all provider instances and outlives single tests.
         * ConcurrentHashMap rejects null keys and values.
         */
        static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

        public AndroidKeyStore() {
            super(NAME, "1.0", "In-memory stand-in for the device's AndroidKeyStore");
            // The JCA looks up these "Type.Algorithm" entries and creates the named classes by
            // reflection. That is why both nested classes are public and static, with their
            // implicit public no-argument constructors.
            put("KeyStore." + NAME, Store.class.getName());
            put("KeyGenerator.AES", AesGenerator.class.getName());
        }

        /**
         * Holds key entries only: certificate methods give null or false, password arguments are
         * ignored, and the creation date is always the moment of the call.
         */
        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return new Date(); }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            /**
             * Any stored alias is a key entry, since certificate entries cannot be stored.
             */
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(java.io.OutputStream stream, char[] password) { }
            @Override public void engineLoad(java.io.InputStream stream, char[] password) { }
        }

        public static final class AesGenerator extends KeyGeneratorSpi {
            /**
             * The alias stays null until the spec-based engineInit runs, and the size starts at
             * 256 bits.
             */
            private String alias;
            private int size = 256;

            @Override
            protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                // An android.security.keystore.KeyGenParameterSpec of Robolectric's class loader.
                try {
                    // A spec lacking either public method fails here, and the failure comes out as
                    // IllegalArgumentException.
                    Method getAlias = spec.getClass().getMethod("getKeystoreAlias");
                    Method getSize = spec.getClass().getMethod("getKeySize");
                    alias = (String) getAlias.invoke(spec);
                    // Sizes under 128 are raised to 128. For example, a spec giving 0 yields a
                    // 128-bit key, while one giving 256 keeps 256.
                    size = Math.max((Integer) getSize.invoke(spec), 128);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            /**
             * Initialising with only a random source keeps the previous alias and size.
             */
            @Override protected void engineInit(SecureRandom random) { }
            @Override protected void engineInit(int keySize, SecureRandom random) { size = keySize; }

            @Override
            protected SecretKey engineGenerateKey() {
                try {
                    // SunJCE is named explicitly because a plain "AES" request would resolve to
                    // this provider again, which sits first and serves KeyGenerator.AES.
                    KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                    generator.init(size);
                    SecretKey key = generator.generateKey();
                    // Storing the key under the spec's alias is what lets a later keystore lookup
                    // by that alias find it.
                    KEYS.put(alias, key);
                    return key;
                } catch (Exception e) {
                    // Any failure here, including a missing SunJCE provider, comes out as
                    // IllegalStateException.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
