/*
 * Encrypts short strings with one AES-256 GCM key held in the Android Keystore, and keeps the
 * results in a private preferences file named after the same alias. simpan encrypts and writes,
 * buka reads and decrypts, and hapus removes. The key is created on first use and reused after
 * that, so values written earlier stay readable as long as the key itself survives.
 */
package id.evvevik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Penyimpan rahasia ringan dengan Android Keystore (kunci AES-GCM).
 */
final class Kunci {
    private Kunci() {}

    private static final String ALIAS = "lontara-login";
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
    }

    private static SecretKey kunci() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Keystore must be loaded before containsAlias or getEntry is called; null means no
        // input stream and no password.
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            KeyStore.SecretKeyEntry e = (KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null);
            return e.getSecretKey();
        }
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return g.generateKey();
    }

    // Disimpan sebagai "<panjang IV>:<base64(IV + ciphertext)>".
    static void simpan(Context c, String nama, String nilai) {
        try {
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            ci.init(Cipher.ENCRYPT_MODE, kunci());
            // Initialising without parameters lets the provider pick a fresh IV on each call, so
            // the IV is stored in front of the ciphertext.
            byte[] iv = ci.getIV();
            // GCM appends its 16-byte tag; a 12-byte IV and "abc" give 19 ciphertext bytes and 31
            // bytes in total, stored as "12:" followed by their Base64.
            byte[] ct = ci.doFinal(nilai.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            sp(c).edit().putString(nama, iv.length + ":" +
                    Base64.encodeToString(out, Base64.NO_WRAP)).apply();
        } catch (Exception ignored) {}
    }

    static String buka(Context c, String nama) {
        String v = sp(c).getString(nama, null);
        if (v == null) return null;
        try {
            int pemisah = v.indexOf(':');
            int lenIv = Integer.parseInt(v.substring(0, pemisah));
            byte[] raw = Base64.decode(v.substring(pemisah + 1), Base64.NO_WRAP);
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length of 128 matches the encryption default. A missing ':' makes substring
            // throw, and a wrong key or altered bytes make doFinal throw; each case ends in the
            // catch below.
            ci.init(Cipher.DECRYPT_MODE, kunci(),
                    new GCMParameterSpec(128, raw, 0, lenIv));
            byte[] pt = ci.doFinal(raw, lenIv, raw.length - lenIv);
            return new String(pt, StandardCharsets.UTF_8);
        } catch (Exception e) {
            hapus(c, nama);   // kunci berubah / data rusak → buang
            return null;
        }
    }

    static void hapus(Context c, String nama) {
        sp(c).edit().remove(nama).apply();
    }
}
