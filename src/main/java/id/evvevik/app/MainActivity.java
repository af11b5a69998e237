/*
 * Shows the partner dashboard in a full-screen WebView built in code. onCreate reads the saved
 * address and hands off to SetupActivity when it is empty; otherwise it loads the address plus the
 * saved page. The WebViewClient keeps same-host http(s) links inside the WebView and sends every
 * other link to the system. After each page load it recolours the system bars from the page's
 * theme-color, prefills the login form on /login pages, and offers a home-screen shortcut once per
 * address. Back walks WebView history first, then opens a menu. Credentials go from the page's
 * submit handler through the Masuk bridge into Kunci, keyed by address.
 */
package id.evvevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Layar utama: dashboard mitra (Setelan.alamat + Setelan.halaman) dalam WebView. */
public class MainActivity extends Activity {

    /**
     * Root layout that holds the WebView with the progress bar on top. Its background is set to
     * the bar colour, so the area behind the system bars matches them.
     */
    private FrameLayout akar;
    private WebView web;
    private ProgressBar muat;
    /**
     * Saved base address, read once in onCreate. It prefixes every loaded URL, the /login check
     * and both credential keys, and its host decides which links stay in the app.
     */
    private String alamat;

    /** Ikon tiap peran, urut sama dengan Setelan.PERAN */
    private static final int[] IKON_PERAN = {R.drawable.ik_pelanggan, R.drawable.ik_voucher,
            R.drawable.ik_reseller, R.drawable.ik_absen, R.drawable.ik_admin};

    // Warna meta theme-color halaman, atau null bila tak ada.
    private static final String JS_WARNA = "(function(){var m=document.querySelector("
            + "'meta[name=\"theme-color\"]');return m?m.content:null})()";

    @Override
    protected void onCreate(Bundle simpan) {
        super.onCreate(simpan);
        alamat = Setelan.alamat(this);
        // Belum ada domain tersimpan: ke layar setup dulu.
        if (alamat.isEmpty()) {
            // finish plus return skips the rest of onCreate, so no WebView is built for an empty
            // address; AppTest relies on the activity already finishing.
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }
        // Density converts dp to pixels; for example, the 4 dp progress bar becomes 4 * 2.0 = 8 px
        // on a density-2 screen.
        float kepadatan = getResources().getDisplayMetrics().density;
        akar = new FrameLayout(this);

        web = new WebView(this);
        WebSettings ws = web.getSettings();
        // The theme-color probe, the login script and the bridge all need JavaScript; DOM storage
        // gives the page localStorage and sessionStorage.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Token perangkat membedakan pemasangan ini bagi dashboard.
        ws.setUserAgentString(ws.getUserAgentString() + " Lontara/" + Setelan.token(this));
        // Until the first paint, the page area uses the same latar colour that the bars start
        // with.
        web.setBackgroundColor(Setelan.latar(this));
        // Page scripts see Masuk under this name, and the injected login script calls its simpan
        // on form submit.
        web.addJavascriptInterface(new Masuk(), "LontaraMasuk");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                Uri u = Uri.parse(url);
                // Host dashboard tetap di sini; host dan skema lain (tel:, mailto:, wa.me) ke sistem.
                if (u.getScheme() != null && u.getScheme().startsWith("http")
                        && String.valueOf(u.getHost()).equals(Uri.parse(alamat).getHost()))
                    return false;
                // Any failure to start a viewer is swallowed, and the link is still reported as
                // handled, so the WebView never tries to load it.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch (Exception ignored) { /* tak ada aplikasi untuk tautan ini */ }
                return true;
            }

            // muat is created after this client is set but before loadUrl runs, so it already
            // exists when these callbacks fire.
            @Override public void onPageStarted(WebView v, String url, Bitmap ikon) {
                muat.setVisibility(View.VISIBLE);
            }

            @Override public void onPageFinished(WebView v, String url) {
                muat.setVisibility(View.GONE);
                // The script result comes JSON-encoded, such as "#0f766e" with its quotes;
                // removing the quotes leaves the bare value for warnaCss. A missing tag yields the
                // text null, and an unparsable value such as var(--warna) makes warnaCss return
                // null, so the bars fall back to latar.
                v.evaluateJavascript(JS_WARNA, hasil -> {
                    Integer w = Setelan.warnaCss(hasil == null ? null : hasil.replace("\"", ""));
                    warnaiBilah(w != null ? w : Setelan.latar(MainActivity.this));
                });
                // Runs only on pages under address + /login. jsMasuk re-reads the stored
                // credentials on every run, so values saved by the bridge show up in the next
                // injected script.
                if (url != null && url.startsWith(alamat + "/login")) v.evaluateJavascript(jsMasuk(), null);
                // The address is marked before the dialog is shown, so whatever the user answers,
                // the offer appears once per address, even in a new MainActivity.
                if (!Setelan.sudahDitawari(MainActivity.this, alamat)) {
                    Setelan.tandaiDitawari(MainActivity.this, alamat);
                    tawarkanIkon();
                }
            }
        });
        akar.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        muat = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        muat.setIndeterminate(true);
        muat.setIndeterminateTintList(ColorStateList.valueOf(Setelan.BIRU));
        muat.setVisibility(View.GONE);
        // Added after the WebView so it draws above it, full width and 4 dp tall at the top.
        akar.addView(muat, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int) (4 * kepadatan)));

        Setelan.pasangInset(akar);
        setContentView(akar);
        // The bars start in the latar colour until a finished page reports a theme-color.
        warnaiBilah(Setelan.latar(this));
        web.loadUrl(alamat + Setelan.halaman(this));
    }

    /** Bilah status dan navigasi (dan latar di belakangnya) diberi warna w. */
    private void warnaiBilah(int w) {
        getWindow().setStatusBarColor(w);
        getWindow().setNavigationBarColor(w);
        // Content is drawn behind the bars, so the root background is what shows there;
        // MainActivityTest reads this colour as the bar colour.
        akar.setBackgroundColor(w);
        // terang(w) sets the icon look for both bars; SetelanTest shows that 0xFFF1F4F9 counts as
        // light and 0xFF0B1220 does not.
        Setelan.ikonBilah(getWindow(), Setelan.terang(w), Setelan.terang(w));
    }

    @Override
    public void onBackPressed() {
        // History comes first, and the menu opens only once the WebView cannot go back.
        if (web.canGoBack()) web.goBack();
        else bukaMenu();
    }

    /**
     * The dialog is created before the rows so that each row can dismiss it. Rows sit in a
     * vertical list inside a ScrollView so that a long menu scrolls.
     */
    private void bukaMenu() {
        LinearLayout daftar = new LinearLayout(this);
        daftar.setOrientation(LinearLayout.VERTICAL);
        ScrollView gulung = new ScrollView(this);
        gulung.addView(daftar);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(gulung).create();
        // Ganti peran dan domain hanya bila HP ini tidak terkunci.
        if (!Setelan.terkunci(this)) {
            String halaman = Setelan.halaman(this);
            // Each Setelan.PERAN row is a page path followed by a label. IKON_PERAN is read with
            // the same index, so both arrays must keep the same length and order. The row whose
            // path equals the current page gets the check mark.
            for (int i = 0; i < Setelan.PERAN.length; i++) {
                String pintu = Setelan.PERAN[i][0];
                baris(daftar, dialog, Setelan.PERAN[i][1], IKON_PERAN[i], pintu.equals(halaman),
                        () -> pilihPeran(pintu));
            }
            baris(daftar, dialog, "Ganti domain", R.drawable.ik_domain, false,
                    () -> startActivity(new Intent(this, SetupActivity.class)));
        }
        // These three rows always appear, so a locked phone sees only Muat ulang, Pasang ikon and
        // Keluar.
        baris(daftar, dialog, "Muat ulang", R.drawable.ik_muat, false, web::reload);
        baris(daftar, dialog, "Pasang ikon", R.drawable.ik_pasang, false, this::pasangIkon);
        baris(daftar, dialog, "Keluar", R.drawable.ik_keluar, false, this::finishAndRemoveTask);
        dialog.show();
    }

    private void baris(LinearLayout daftar, AlertDialog dialog, String isi, int ikon,
                       boolean aktif, Runnable aksi) {
        // Spacing is 16 dp, with 1.5 times that on the sides; at density 2 that gives tepi = 32 px
        // and 48 px side padding.
        int tepi = (int) (16 * getResources().getDisplayMetrics().density);
        TextView t = new TextView(this);
        t.setText(isi);
        t.setTextSize(16);
        t.setPadding(tepi * 3 / 2, tepi, tepi * 3 / 2, tepi);
        t.setCompoundDrawablePadding(tepi);
        // The left drawable is the row icon, and the right drawable is the check mark for the
        // active role only; the tests find menu rows by their left drawable.
        t.setCompoundDrawablesWithIntrinsicBounds(ikon, 0, aktif ? R.drawable.ik_cek : 0, 0);
        t.setOnClickListener(v -> {
            // The menu is dismissed before the action runs, so an action that opens an activity or
            // reloads starts with the menu closed.
            dialog.dismiss();
            aksi.run();
        });
        daftar.addView(t);
    }

    private void pilihPeran(String halaman) {
        // Saves the new page under the same address, then loads it in the existing WebView instead
        // of restarting the activity.
        Setelan.simpan(this, alamat, halaman);
        // Tetap terbuka, agar menu bisa dipakai untuk kembali ke peran lain.
        Setelan.bukaKunci(this, true);
        web.loadUrl(alamat + halaman);
    }

    private void tawarkanIkon() {
        new AlertDialog.Builder(this)
                .setMessage("Pasang ikon dashboard ini di layar utama?")
                .setPositiveButton("Pasang", (d, w) -> pasangIkon())
                .setNegativeButton("Nanti", null)
                .show();
    }

    /** Sematkan ikon layar utama bernama merek + akhiran peran; merek diambil di latar. */
    private void pasangIkon() {
        // Pinned shortcuts need API 26; below that, this menu row does nothing.
        if (Build.VERSION.SDK_INT < 26) return;
        // The page and icon size are read on the UI thread before the worker starts; 108 dp is the
        // adaptive icon canvas size.
        String halaman = Setelan.halaman(this);
        int sisi = (int) (108 * getResources().getDisplayMetrics().density);
        // Merek.ambil contacts the dashboard (the tests serve it from a local server), so it runs
        // on its own thread, and the shortcut is built back on the UI thread.
        new Thread(() -> {
            Merek merek = Merek.ambil(alamat);
            // Logo 0.6 dari sisi muat di zona aman ikon adaptif.
            Icon ikon = merek.logo != null
                    ? Icon.createWithAdaptiveBitmap(Merek.persegi(merek.logo, sisi, 0.6f))
                    : Icon.createWithResource(this, R.mipmap.ic_maskable);
            runOnUiThread(() -> {
                // The id is "lontara" + page, so each role gets its own shortcut and pinning the
                // same role again reuses its id. The label appends the role suffix, such as "
                // Admin" for page /.
                ShortcutInfo info = new ShortcutInfo.Builder(this, "lontara" + halaman)
                        .setShortLabel(merek.nama + Setelan.akhiranPeran(halaman))
                        .setIcon(ikon)
                        .setIntent(new Intent(Intent.ACTION_MAIN, null, this, MainActivity.class))
                        .build();
                // The launcher is asked to pin the shortcut; with a null callback the app gets no
                // confirmation.
                getSystemService(ShortcutManager.class).requestPinShortcut(info, null);
            });
        }).start();
    }

    /** Isi login tersimpan ke formulir, dan simpan login yang dikirim lewat LontaraMasuk. */
    private String jsMasuk() {
        // The script takes the password field, its form, and the first text, email or untyped
        // input as the username. It fills them from Kunci values for this address and hooks submit
        // to send the current values back through the bridge. JSONObject.quote turns each value
        // into an escaped JS string literal; an empty string is falsy, so it leaves the field as
        // it is. Without a password field inside a form, the script does nothing.
        return "(function(){var s=document.querySelector('input[name=\"password\"]');"
                + "if(!s||!s.form)return;var f=s.form,p=f.querySelector("
                + "'input[type=\"text\"],input[type=\"email\"],input:not([type])'),"
                + "n=" + JSONObject.quote(Kunci.buka(this, alamat + "|pengguna"))
                + ",k=" + JSONObject.quote(Kunci.buka(this, alamat + "|sandi")) + ";"
                + "if(p&&n)p.value=n;if(k)s.value=k;f.addEventListener('submit',function(){"
                + "LontaraMasuk.simpan(p?p.value:'',s.value)})})()";
    }

    /** Diberikan ke halaman sebagai LontaraMasuk. */
    final class Masuk {
        /**
         * Called from page JavaScript on a WebView thread, not the UI thread. A submit with an
         * empty password saves nothing, so the earlier credentials stay. The address|pengguna and
         * address|sandi keys match the ones jsMasuk reads.
         */
        @JavascriptInterface
        public void simpan(String pengguna, String sandi) {
            if (sandi == null || sandi.isEmpty()) return;
            Kunci.simpan(MainActivity.this, alamat + "|pengguna", pengguna);
            Kunci.simpan(MainActivity.this, alamat + "|sandi", sandi);
        }
    }
}
