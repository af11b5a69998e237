/*
 * Keeps the app's settings in one private preferences file: the server address, the page path, an
 * unlock flag, a lazily created device token, and per-domain offer markers. Alongside them sit
 * stateless UI helpers for night-mode detection, system bar icon colour, inset padding, CSS colour
 * parsing, brightness tests, and address normalisation. A table lists each page with its label and
 * suffix.
 */
package id.evvevik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Setelan {
    private Setelan() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("lontara", Context.MODE_PRIVATE);
    }

    static String alamat(Context c) { return sp(c).getString("alamat", ""); }
    /**
     * An unset address reads as empty, and an unset page falls back to "/portal", which terkunci
     * treats as locked.
     */
    static String halaman(Context c) { return sp(c).getString("halaman", "/portal"); }

    /**
     * Both keys go in one edit, so the address and the page are written together.
     */
    static void simpan(Context c, String alamat, String halaman) {
        sp(c).edit().putString("alamat", alamat).putString("halaman", halaman).apply();
    }

    // Semua halaman selain admin ("/") terkunci, kecuali kuncinya sudah dibuka.
    static boolean terkunci(Context c) {
        // For example, page "/portal" without the unlock flag is locked, while page "/" is never
        // locked, whatever the flag says.
        return !"/".equals(halaman(c)) && !sp(c).getBoolean("buka_kunci", false);
    }

    static void bukaKunci(Context c, boolean b) { sp(c).edit().putBoolean("buka_kunci", b).apply(); }

    static String token(Context c) {
        String t = sp(c).getString("token", "");
        // The first call creates a random UUID and stores it; later calls return that same value.
        if (t.isEmpty()) { t = UUID.randomUUID().toString();
            sp(c).edit().putString("token", t).apply(); }
        return t;
    }

    // Penanda apakah tawaran untuk domain ini sudah pernah muncul di perangkat ini.
    static boolean sudahDitawari(Context c, String domain) {
        return sp(c).getBoolean("tawar:" + domain, false);
    }
    static void tandaiDitawari(Context c, String domain) {
        sp(c).edit().putBoolean("tawar:" + domain, true).apply();
    }

    static boolean gelap(Context c) {
        return (c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }
    static int latar(Context c) { return gelap(c) ? 0xFF0B1220 : 0xFFF1F4F9; }
    // gelapStatus / gelapNav: pakai ikon gelap (untuk bilah berlatar terang).
    static void ikonBilah(android.view.Window w, boolean gelapStatus, boolean gelapNav) {
        if (Build.VERSION.SDK_INT >= 30) {
            android.view.WindowInsetsController wic = w.getInsetsController();
            if (wic == null) return;
            // The mask covers both light flags, so a false argument clears that flag rather than
            // leaving it as it was.
            int tipe = (gelapStatus  ? android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS     : 0)
                     | (gelapNav    ? android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
            wic.setSystemBarsAppearance(tipe,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                  | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            View v = w.getDecorView();
            int f = v.getSystemUiVisibility();
            if (gelapStatus)  f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else              f &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The light navigation-bar flag exists only from API 26, so below that only the status
            // bar is changed.
            if (Build.VERSION.SDK_INT >= 26) {
                if (gelapNav) f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                else          f &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            v.setSystemUiVisibility(f);
        }
    }

    /**
     * Mengurai warna CSS (#rgb, #rgba, #rrggbb, #rrggbbaa, rgb()/rgba()) menjadi
     * ARGB buram; null bila tak terbaca atau alfanya di bawah 0.5.
     */
    static Integer warnaCss(String css) {
        if (css == null) return null;
        String s = css.trim().toLowerCase(Locale.ROOT);
        try {
            if (s.startsWith("#")) {
                String hex = s.substring(1);
                // "#abc" becomes "aabbcc". As in rgba(), alpha below 0.5 in #rgba and #rrggbbaa
                // returns null; a higher alpha is dropped.
                if (hex.length() == 4 && Integer.parseInt(hex.substring(3), 16) < 8) return null;
                if (hex.length() == 8 && Integer.parseInt(hex.substring(6), 16) < 128) return null;
                if (hex.length() == 3 || hex.length() == 4)      // #rgb / #rgba
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                            + hex.charAt(2) + hex.charAt(2);
                else if (hex.length() == 8) hex = hex.substring(0, 6);   // #rrggbbaa
                // Lengths of 5, 7 or more than 8 end as null here, and any non-hex digit ends as
                // null through the caught parse error.
                if (hex.length() != 6) return null;
                return 0xFF000000 | Integer.parseInt(hex, 16);
            }
            // Channels may be separated by commas or spaces, and alpha by a comma or a slash. For
            // example, "rgba(300, 10, 20, 40%)" gives alpha 0.4 and so null, while "rgb(300 10
            // 20)" clamps red and gives 0xFFFF0A14.
            Matcher m = Pattern.compile("rgba?\\(\\s*([\\d.]+)[,\\s]+([\\d.]+)[,\\s]+([\\d.]+)"
                    + "(?:\\s*[,/]\\s*([\\d.]+)(%?))?").matcher(s);
            if (!m.find()) return null;
            if (m.group(4) != null) {
                double a = Double.parseDouble(m.group(4));
                if ("%".equals(m.group(5))) a /= 100;
                if (a < 0.5) return null;                        // terlalu transparan
            }
            // Fractional values are truncated, so 12.9 becomes 12; negatives cannot occur because
            // the pattern admits no minus sign.
            return 0xFF000000
                    | Math.min(255, (int) Double.parseDouble(m.group(1))) << 16
                    | Math.min(255, (int) Double.parseDouble(m.group(2))) << 8
                    | Math.min(255, (int) Double.parseDouble(m.group(3)));
        } catch (Exception e) { return null; }
    }

    /**
     * With the default of 35, this overload does nothing below API 35.
     */
    static void pasangInset(View v) { pasangInset(v, 35); }

    /**
     * Memberi padding sebesar bilah sistem, potongan layar, dan keyboard,
     * hanya bila API perangkat >= 30 dan >= minApi.
     */
    static void pasangInset(View v, int minApi) {
        if (Build.VERSION.SDK_INT < 30 || Build.VERSION.SDK_INT < minApi) return;
        v.setOnApplyWindowInsetsListener((view, wi) -> {
            android.graphics.Insets b = wi.getInsets(android.view.WindowInsets.Type.systemBars()
                    | android.view.WindowInsets.Type.displayCutout());
            android.graphics.Insets ime = wi.getInsets(android.view.WindowInsets.Type.ime());
            // Bottom padding takes the larger of the bar inset and the keyboard inset, so an open
            // keyboard replaces the navigation bar padding rather than adding to it.
            view.setPadding(b.left, b.top, b.right, Math.max(b.bottom, ime.bottom));
            view.invalidate();
            // Returning CONSUMED stops child views from receiving the same insets and padding
            // themselves again.
            return android.view.WindowInsets.CONSUMED;
        });
    }

    /** Terima "domain.id" / "https://domain.id/..." / "http://...", keluarkan https://domain.id */
    static String normalisasi(String s) {
        if (s == null) return null;
        s = s.trim().toLowerCase(Locale.ROOT);
        String skema = "https";
        if (s.startsWith("http://")) { skema = "http"; s = s.substring(7); }
        else if (s.startsWith("https://")) s = s.substring(8);
        int i = s.indexOf('/');
        if (i >= 0) s = s.substring(0, i);
        if (!s.matches("[a-z0-9.-]+(:[0-9]{1,5})?") || !s.contains(".")) return null;
        return skema + "://" + s;
    }

    static boolean terang(int warna) {
        // Computes a weighted brightness from 0 to 255, in which greys reduce to their channel
        // value. So 0xFF9A9A9A (154) counts as light and 0xFF808080 (128) does not.
        double y = 0.299 * ((warna >> 16) & 0xff) + 0.587 * ((warna >> 8) & 0xff)
                 + 0.114 * (warna & 0xff);
        return y / 255 > 0.6;
    }

    /**
     * Each row holds a page path, a display label and a suffix; akhiranPeran matches the path
     * exactly and returns "" for any unknown path.
     */
    static final String[][] PERAN = {
        {"/portal",               "Pelanggan",            ""},
        {"/voucher",              "Beli voucher WiFi",    " Voucher"},
        {"/voucher#reseller",     "Reseller voucher",     " Reseller"},
        {"/absen",                "Absensi karyawan",     " Absen"},
        {"/",                     "Admin / teknisi",      " Admin"},
    };

    static String akhiranPeran(String halaman) {
        for (String[] p : PERAN) if (p[0].equals(halaman)) return p[2];
        return "";
    }

    static final String PORTAL = "/portal", VOUCHER = "/voucher",
            RESELLER = "/voucher#reseller", ABSEN = "/absen", ADMIN = "/";
    static final int BIRU = 0xFF2563EB;
}
