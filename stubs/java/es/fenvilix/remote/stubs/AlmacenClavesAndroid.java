/*
 * STAND-IN for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider
 * named "AndroidKeyStore" with a KeyStore over an in-memory map and an AES KeyGenerator that
 * stores the key it makes under the spec's keystore alias. It lives for the JVM, as the
 * keystore lives for the phone. Loaded by the system class loader through
 * -Djava.security.properties=stubs/keystore.security, so it reads the alias by reflection.
 */
package es.fenvilix.remote.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AlmacenClavesAndroid extends Provider {

    static final Map<String, Key> CLAVES = new ConcurrentHashMap<>();

    public AlmacenClavesAndroid() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", GeneradorAes.class.getName());
    }

    public static final class Almacen extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return CLAVES.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { CLAVES.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { CLAVES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CLAVES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return CLAVES.containsKey(alias); }
        @Override public int engineSize() { return CLAVES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CLAVES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * This stub accepts store and load and ignores their streams. Android's keystore throws on
         * store and rejects a non-null load stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class GeneradorAes extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom azar = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { if (random != null) azar = random; }
        @Override protected void engineInit(int keysize, SecureRandom random) { bits = keysize; engineInit(random); }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                // KeyGenParameterSpec lives in the app's sandbox class loader: read it by reflection.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int tam = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (tam > 0) bits = tam;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a KeyGenParameterSpec: " + params, e);
            }
            engineInit(random);
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            azar.nextBytes(bytes);
            // Keys from the real AndroidKeyStore keep their material on the device, and their
            // getEncoded gives null. This stub's SecretKeySpec hands out its bytes.
            SecretKey clave = new SecretKeySpec(bytes, "AES");
            if (alias != null) CLAVES.put(alias, clave);
            return clave;
        }
    }
}
