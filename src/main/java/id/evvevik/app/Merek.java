package id.evvevik.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Mengambil nama dan logo perusahaan dari domain itu sendiri, berjenjang.
 * Memakai jaringan: panggil di thread latar, bukan di thread UI.
 */
final class Merek {
    final String nama;   // selalu berisi sesuatu (minimal nama host)
    final Bitmap logo;   // null bila tak ada logo merek yang bisa dipakai

    private Merek(String nama, Bitmap logo) { this.nama = nama; this.logo = logo; }

    static Merek ambil(String alamat) {
        // 1) Nama merek: manifest situs web (bagian sebelum " · ").
        String nama = null;
        try {
            String m = teks(alamat + "/manifest/portal.webmanifest");
            String nm = new JSONObject(m).optString("name", "");
            // A missing "name" yields "", which falls through to step 2. For example, "Lontara ·
            // Portal" becomes "Lontara".
            nama = nm.split(" \u00b7 ")[0].trim();
        } catch (Exception ignored) {}
        // 2) Cadangan: "company" dari info publik voucher.
        if (nama == null || nama.isEmpty()) {
            try { nama = new JSONObject(teks(alamat + "/voucher/api/info")).optString("company", "").trim(); }
            catch (Exception ignored) {}
        }
        // 3) Terakhir: sekadar nama host.
        if (nama == null || nama.isEmpty()) nama = String.valueOf(Uri.parse(alamat).getHost());

        // Logo: favicon dulu, lalu logo terang; berhenti di gambar pertama yang terbaca.
        Bitmap logo = null;
        // Tries favicon.png, .webp, .jpg, then logo_light in the same order, for at most six
        // requests.
        ambilLogo:
        for (String f : new String[]{"favicon", "logo_light"})
            for (String ext : new String[]{"png", "webp", "jpg"}) {
                try {
                    byte[] b = data(alamat + "/brand/" + f + "." + ext);
                    // decodeByteArray returns null for bytes that are not an image, so the loop
                    // moves on.
                    if (b != null) logo = BitmapFactory.decodeByteArray(b, 0, b.length);
                } catch (Exception ignored) {}
                if (logo != null) break ambilLogo;
            }
        return new Merek(nama, logo);
    }

    /**
     * Menempatkan logo di tengah persegi berlatar putih berukuran side x side,
     * diskalakan agar muat dalam kotak selebar side * skalaLogo.
     */
    static Bitmap persegi(Bitmap src, int side, float skalaLogo) {
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(0xFFFFFFFF);
        float maks = side * skalaLogo;
        // For side 512 and skalaLogo 0.6, maks is 307.2. A 200×100 logo scales by 1.536 to
        // 307.2×153.6 and is centred.
        float skala = Math.min(maks / src.getWidth(), maks / src.getHeight());
        float w = src.getWidth() * skala, h = src.getHeight() * skala;
        c.drawBitmap(src, null, new RectF((side - w) / 2, (side - h) / 2,
                (side + w) / 2, (side + h) / 2), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private static String teks(String url) throws Exception {
        byte[] b = data(url); if (b == null) throw new IllegalStateException("tidak ada");
        return new String(b, "UTF-8");
    }

    // Isi respons HTTP 200, atau null bila status lain atau isinya melebihi 2 MB.
    private static byte[] data(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 8 s limits apply to connecting and to each read. A timeout throws rather than
            // returning null.
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // The check runs after the write, so up to one 16 KB buffer past 2 MB is read
                    // before giving up.
                    if (out.size() > 2 * 1024 * 1024) return null;   // batas wajar: logo, bukan unduhan besar
                }
                return out.toByteArray();
            }
        } finally { c.disconnect(); }
    }
}
