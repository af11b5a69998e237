/*
 * Robolectric tests of MainActivity covering link routing, bar colouring, back navigation and the
 * menu, shortcut pinning from brand data, and saved logins. buka saves an address and page, builds
 * the activity and returns the shadow of its WebView. Tests then fire WebViewClient callbacks and
 * script results by hand. Tests that start a ServerDasbor with files from stubs/dasbor stop it in
 * finally.
 */
package id.evvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import id.evvevik.tiruan.KeystoreTiruan;
import id.evvevik.tiruan.ServerDasbor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ALAMAT = "https://mitra.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity layar;
    private WebView web;

    /**
     * Replaces layar and web on every call, so a second call in the same test switches to the new
     * activity.
     */
    private ShadowWebView buka(String alamat, String halaman) {
        Setelan.simpan(app, alamat, halaman);
        layar = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = Layar.semua(layar.getWindow().getDecorView(), WebView.class).get(0);
        return shadowOf(web);
    }

    /** Baris menu yang tampil: teks dengan ikon. */
    private static List<TextView> baris() {
        // Only TextViews with a left drawable count as menu rows, which leaves out any other text
        // in the dialog window.
        return Layar.semua(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)
                .stream().filter(t -> t.getCompoundDrawables()[0] != null).collect(Collectors.toList());
    }

    private static String teks(List<TextView> baris) {
        return baris.stream().map(t -> t.getText().toString()).collect(Collectors.joining(","));
    }

    @Test
    public void memuatDasborDanMengirimHostLainKeSistem() {
        // The role page is appended to the address, and the user agent ends with the device token.
        ShadowWebView sw = buka(ALAMAT, "/voucher");
        assertEquals(ALAMAT + "/voucher", sw.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(Setelan.token(app)));
        WebViewClient klien = sw.getWebViewClient();
        // A same-host URL returns false and starts nothing. Each outside URL returns true and is
        // passed to ACTION_VIEW with its exact text as data.
        assertFalse(klien.shouldOverrideUrlLoading(web, ALAMAT + "/absen"));
        assertNull(shadowOf(layar).getNextStartedActivity());
        for (String luar : new String[]{"https://wa.me/62812", "tel:0812", "http://lain.example/"}) {
            assertTrue(klien.shouldOverrideUrlLoading(web, luar));
            assertEquals(luar, shadowOf(layar).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void warnaBilahDariThemeColorAtauLatar() {
        ShadowWebView sw = buka(ALAMAT, "/portal");
        // Firing onPageFinished by hand runs the theme-color probe, and its callback is then fed
        // JSON-quoted results.
        sw.getWebViewClient().onPageFinished(web, ALAMAT + "/portal");
        assertTrue(sw.getLastEvaluatedJavascript().contains("theme-color"));
        // SDK 35 menggambar isi di belakang bilah: warnanya adalah latar akar tampilan.
        ViewGroup isi = layar.findViewById(android.R.id.content);
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"#0f766e\"");
        // The root FrameLayout is the first child of the content view. A quoted hex colour sets it
        // to that colour with full alpha, and an unparsable CSS variable falls back to latar.
        assertEquals(0xFF0F766E, ((ColorDrawable) isi.getChildAt(0).getBackground()).getColor());
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"var(--warna)\"");
        assertEquals(Setelan.latar(app), ((ColorDrawable) isi.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void kembaliMenelusuriRiwayatLaluMembukaMenu() {
        // Page / is the path of the Admin role, so that row carries the check mark.
        ShadowWebView sw = buka(ALAMAT, "/");
        // With two history entries the first back calls goBack once, and the second back opens the
        // menu.
        sw.pushEntryToHistory(ALAMAT + "/");
        sw.pushEntryToHistory(ALAMAT + "/portal");
        layar.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        layar.onBackPressed();
        // When unlocked, all five roles appear in PERAN order, followed by domain change and the
        // three basic rows.
        List<TextView> admin = baris();
        assertEquals("Pelanggan,Beli voucher WiFi,Reseller voucher,Absensi karyawan,Admin / teknisi,"
                + "Ganti domain,Muat ulang,Pasang ikon,Keluar", teks(admin));
        // Hanya peran aktif yang bertanda ik_cek.
        for (TextView t : admin)
            assertEquals(t.getText().equals("Admin / teknisi"), t.getCompoundDrawables()[2] != null);
        // Index 4 is the Admin row; its right drawable must come from ik_cek.
        assertEquals(R.drawable.ik_cek, shadowOf(admin.get(4).getCompoundDrawables()[2]).getCreatedFromResId());

        // Index 3 is Absensi karyawan. Choosing it saves /absen, keeps the phone unlocked and
        // loads the new page in the same WebView.
        admin.get(3).performClick();
        assertEquals("/absen", Setelan.halaman(app));
        assertFalse(Setelan.terkunci(app));
        assertEquals(ALAMAT + "/absen", sw.getLastLoadedUrl());
    }

    @Test
    public void peranTerkunciHanyaMenuDasar() {
        // After saving /portal, terkunci is true, so only the three basic rows show; index 2 is
        // Keluar.
        buka(ALAMAT, "/portal");
        layar.onBackPressed();
        assertEquals("Muat ulang,Pasang ikon,Keluar", teks(baris()));
        baris().get(2).performClick();
        assertTrue(layar.isFinishing());
    }

    /**
     * Native graphics mode gives bitmaps real pixels, so the icon's centre colour can be read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ikonLayarUtamaDitawarkanSekaliDariMerek() throws Exception {
        ShortcutManager sm = app.getSystemService(ShortcutManager.class);
        ServerDasbor server = new ServerDasbor(Paths.get("stubs/dasbor"), 0);
        try {
            ShadowWebView sw = buka(server.alamat(), "/voucher");
            // The first finished page shows the offer. Pressing Pasang pins the shortcut from a
            // background thread, so the test runs the main looper until a pinned shortcut appears.
            sw.getWebViewClient().onPageFinished(web, server.alamat() + "/voucher");
            AlertDialog tawaran = (AlertDialog) ShadowDialog.getLatestDialog();
            tawaran.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Layar.tunggu(() -> !sm.getPinnedShortcuts().isEmpty());
            ShortcutInfo ikon = sm.getPinnedShortcuts().get(0);
            // The label is the brand name from the stub plus the Voucher suffix, and the icon is
            // an adaptive bitmap.
            assertEquals("Mitra Contoh Voucher", ikon.getShortLabel().toString());
            assertEquals(Icon.TYPE_ADAPTIVE_BITMAP, ikon.getIcon().getType());
            // Tengah ikon: warna favicon merek (jingga), bukan latar putih.
            android.graphics.Bitmap b = ikon.getIcon().getBitmap();
            assertEquals(0xFFEA580C, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));

            // Halaman berikutnya, juga di layar baru untuk domain yang sama: tidak ditawarkan lagi.
            sw.getWebViewClient().onPageFinished(web, server.alamat() + "/absen");
            buka(server.alamat(), "/voucher").getWebViewClient().onPageFinished(web, server.alamat() + "/");
            assertSame(tawaran, ShadowDialog.getLatestDialog());
        } finally { server.berhenti(); }
    }

    @Test
    public void merekBerjenjangDanIkonCadangan() throws Exception {
        // Three servers test the brand fallback. The full stub gives its name, an info-only copy
        // gives the api/info name without a logo, and an empty server gives the host name.
        Path hanyaInfo = Files.createTempDirectory("info");
        Files.createDirectories(hanyaInfo.resolve("voucher/api"));
        Files.copy(Paths.get("stubs/dasbor/voucher/api/info"), hanyaInfo.resolve("voucher/api/info"));
        ServerDasbor info = new ServerDasbor(hanyaInfo, 0);
        ServerDasbor kosong = new ServerDasbor(Files.createTempDirectory("kosong"), 0);
        ServerDasbor lengkap = new ServerDasbor(Paths.get("stubs/dasbor"), 0);
        try {
            assertEquals("Mitra Contoh", Merek.ambil(lengkap.alamat()).nama);
            Merek m = Merek.ambil(info.alamat());
            assertEquals("PT Mitra Contoh", m.nama);
            assertNull(m.logo);
            assertEquals(android.net.Uri.parse(kosong.alamat()).getHost(), Merek.ambil(kosong.alamat()).nama);

            // Tanpa logo, ikon yang disematkan adalah ic_maskable.
            buka(kosong.alamat(), "/");
            layar.onBackPressed();
            // Index 7 is Pasang ikon in the unlocked menu. The empty server has no logo, so
            // ic_maskable is pinned, and page / adds the Admin suffix.
            baris().get(7).performClick();
            ShortcutManager sm = app.getSystemService(ShortcutManager.class);
            Layar.tunggu(() -> !sm.getPinnedShortcuts().isEmpty());
            ShortcutInfo ikon = sm.getPinnedShortcuts().get(0);
            assertEquals(Merek.ambil(kosong.alamat()).nama + " Admin", ikon.getShortLabel().toString());
            assertEquals(R.mipmap.ic_maskable, ikon.getIcon().getResId());
        } finally { info.berhenti(); kosong.berhenti(); lengkap.berhenti(); }
    }

    @Test
    public void loginDisimpanTerenkripsiDanDiisiLagi() {
        KeystoreTiruan.pasang();
        ShadowWebView sw = buka(ALAMAT, "/portal");
        sw.getWebViewClient().onPageFinished(web, ALAMAT + "/login");
        ((MainActivity.Masuk) sw.getJavascriptInterface("LontaraMasuk")).simpan("budi", "rahasia-1");
        // Two stored entries, with neither the plain user name nor the password anywhere in the
        // map, show the values are kept encrypted.
        SharedPreferences sp = app.getSharedPreferences("lontara-login", 0);
        assertEquals(2, sp.getAll().size());
        assertFalse(sp.getAll().toString().contains("rahasia-1"));
        assertFalse(sp.getAll().toString().contains("budi"));

        // The next /login load injects the saved values as JS string literals, while a non-login
        // page gets a different script that lacks the password.
        sw.getWebViewClient().onPageFinished(web, ALAMAT + "/login");
        String js = sw.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("n=\"budi\"") && js.contains("k=\"rahasia-1\""));
        sw.getWebViewClient().onPageFinished(web, ALAMAT + "/portal");
        assertNotSame(js, sw.getLastEvaluatedJavascript());
        assertFalse(sw.getLastEvaluatedJavascript().contains("rahasia-1"));

        // Entri yang tak terbaca kembali null dan dibuang.
        sp.edit().putString("rusak", "12:AAAA").commit();
        assertNull(Kunci.buka(app, "rusak"));
        assertFalse(sp.contains("rusak"));
    }
}
