/*
 * TIRUAN (stand-in): pengganti Android Keystore perangkat, untuk tes dan Mulai saja; aplikasi
 * tidak pernah mendaftarkannya. Penyedia java.security bernama "AndroidKeyStore" dengan hanya
 * panggilan KeyStore dan KeyGenerator AES yang dipakai Kunci; kunci disimpan di memori.
 */
package id.evvevik.tiruan;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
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

/**
 * Registers an in-memory provider under the name AndroidKeyStore, whose AES generator fills a
 * shared map that the key store then reads.
 */
public final class KeystoreTiruan extends Provider {
    private static final Map<String, SecretKey> KUNCI = new ConcurrentHashMap<>();

    private KeystoreTiruan() {
        super("AndroidKeyStore", "1.0", "Tiruan Android Keystore (memori)");
        put("KeyStore.AndroidKeyStore", Penyimpan.class.getName());
        put("KeyGenerator.AES", Pembuat.class.getName());
    }

    /** Daftarkan sekali; dipanggil oleh tes dan Mulai. */
    public static synchronized void pasang() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeystoreTiruan());
    }

    public static final class Penyimpan extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] sandi) {}
        @Override public boolean engineContainsAlias(String alias) { return KUNCI.containsKey(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KUNCI.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Key engineGetKey(String alias, char[] sandi) { return KUNCI.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] s, Certificate[] c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String a, Certificate c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KUNCI.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KUNCI.keySet()); }
        @Override public int engineSize() { return KUNCI.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KUNCI.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream out, char[] sandi) {}
    }

    public static final class Pembuat extends KeyGeneratorSpi {
        private KeyGenParameterSpec spek;

        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom acak) {
            // A spec of any other type fails here with ClassCastException, unlike Android, which
            // rejects it with InvalidAlgorithmParameterException.
            spek = (KeyGenParameterSpec) p;
        }
        @Override protected void engineInit(SecureRandom acak) { throw new IllegalStateException("butuh KeyGenParameterSpec"); }
        @Override protected void engineInit(int ukuran, SecureRandom acak) { throw new IllegalStateException("butuh KeyGenParameterSpec"); }
        /**
         * Only the key size and alias are used. Unlike Android, purposes, block modes and other
         * spec constraints are not enforced, and the key's material stays readable.
         */
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
                g.init(spek.getKeySize());
                SecretKey k = g.generateKey();
                KUNCI.put(spek.getKeystoreAlias(), k);
                return k;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
}
