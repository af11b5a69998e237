/*
 * Builds a setup screen in code where the user enters a partner dashboard domain and picks a role
 * entry path. It then checks the domain over the network on a background thread before saving it
 * and opening MainActivity. Both fields are prefilled from the launching intent's extras when
 * present, otherwise from what Setelan already stores. cek reads the input and the checked radio
 * button's tag, then hands the address to periksa. periksa accepts the domain if its web manifest
 * or its login page looks right, using ambil to fetch at most 64 KiB of each response.
 */
package id.evvevik.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SetupActivity extends Activity {

    /**
     * Holds one button per Setelan.PERAN entry, in that order; each button's tag is the entry's
     * first element, and cek reads it back as the path to save.
     */
    private final List<RadioButton> pilihan = new ArrayList<>();
    private EditText domain;
    private Button lanjut;
    private ProgressBar putar;
    private TextView pesan;

    /** Extra dari tautan setup mitra */
    static final String ISI_DOMAIN = "isi_domain";
    /**
     * Its value is compared with each PERAN entry's first element to preselect a role, and takes
     * priority over the stored page.
     */
    static final String ISI_HALAMAN = "isi_halaman";

    @Override
    protected void onCreate(Bundle simpan) {
        super.onCreate(simpan);
        boolean gelap = Setelan.gelap(this);
        int latar = gelap ? 0xFF0B1220 : 0xFFFFFFFF;
        int warnaTeks = gelap ? 0xFF94A3B8 : 0xFF475569;
        getWindow().setStatusBarColor(latar);
        getWindow().setNavigationBarColor(latar);

        float kepadatan = getResources().getDisplayMetrics().density;
        // Converts 24 dp to pixels, e.g. a density of 2.0 gives 48 px on the sides and 96 px at
        // the top.
        int tepi = (int) (24 * kepadatan);

        LinearLayout tata = new LinearLayout(this);
        tata.setOrientation(LinearLayout.VERTICAL);
        tata.setPadding(tepi, tepi * 2, tepi, tepi);

        ImageView ikon = new ImageView(this);
        ikon.setImageResource(R.mipmap.ic_launcher);
        int ukuranIkon = (int) (72 * kepadatan);
        tata.addView(ikon, new LinearLayout.LayoutParams(ukuranIkon, ukuranIkon));

        TextView judul = teks("Lontara", 26, gelap ? 0xFFF1F5F9 : 0xFF000000);
        judul.setTypeface(Typeface.DEFAULT_BOLD);
        judul.setPadding(0, (int) (12 * kepadatan), 0, (int) (4 * kepadatan));
        tata.addView(judul);

        tata.addView(teks("Masukkan domain mitra (alamat dashboard) Anda.", 15, warnaTeks));

        String isiDomain = getIntent().getStringExtra(ISI_DOMAIN);
        String isiHalaman = getIntent().getStringExtra(ISI_HALAMAN);
        if (isiDomain != null) {
            TextView catatan = teks("Alamat sudah diisi dari tautan mitra Anda. "
                    + "Periksa, lalu ketuk Lanjut.", 14,
                    gelap ? 0xFF60A5FA : Setelan.BIRU);
            catatan.setPadding(0, (int) (10 * kepadatan), 0, 0);
            tata.addView(catatan);
        }

        domain = new EditText(this);
        domain.setHint("contoh: dashboard.mitra.example");
        domain.setSingleLine(true);
        domain.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        domain.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Pressing Go only starts a check while the button is enabled, so it cannot overlap a
        // running one; returning true consumes the action in every case.
        domain.setOnEditorActionListener((v, aksi, ev) -> {
            if (lanjut.isEnabled()) cek();
            return true;
        });
        LinearLayout.LayoutParams paramDomain = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramDomain.topMargin = (int) (20 * kepadatan);
        tata.addView(domain, paramDomain);

        TextView labelMasuk = teks("Masuk sebagai", 14, warnaTeks);
        labelMasuk.setPadding(0, (int) (16 * kepadatan), 0, 0);
        tata.addView(labelMasuk);

        RadioGroup kelompok = new RadioGroup(this);
        String halamanAktif = isiHalaman != null ? isiHalaman : Setelan.halaman(this);
        for (String[] pilih : Setelan.PERAN) {
            RadioButton tombol = new RadioButton(this);
            tombol.setText(pilih[1]);
            tombol.setTag(pilih[0]);
            tombol.setId(View.generateViewId());
            kelompok.addView(tombol);
            // Only an exact match is checked; if nothing matches, the fallback below checks the
            // first role.
            if (pilih[0].equals(halamanAktif)) tombol.setChecked(true);
            pilihan.add(tombol);
        }
        // Relies on PERAN being non-empty, since get(0) would throw on an empty list.
        if (kelompok.getCheckedRadioButtonId() == -1) pilihan.get(0).setChecked(true);
        tata.addView(kelompok);

        lanjut = new Button(this);
        lanjut.setText("Lanjut");
        lanjut.setTextColor(0xFFFFFFFF);
        lanjut.setBackgroundTintList(ColorStateList.valueOf(Setelan.BIRU));
        lanjut.setOnClickListener(v -> cek());
        LinearLayout.LayoutParams paramTombol = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramTombol.topMargin = (int) (16 * kepadatan);
        tata.addView(lanjut, paramTombol);

        putar = new ProgressBar(this);
        putar.setVisibility(View.GONE);
        LinearLayout.LayoutParams paramPutar = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramPutar.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        paramPutar.topMargin = (int) (12 * kepadatan);
        tata.addView(putar, paramPutar);

        pesan = teks("", 14, 0xFFDC2626);
        pesan.setPadding(0, (int) (12 * kepadatan), 0, 0);
        tata.addView(pesan);

        ScrollView gulung = new ScrollView(this);
        gulung.setBackgroundColor(latar);
        gulung.setFillViewport(true);
        gulung.addView(tata);
        Setelan.pasangInset(gulung);
        setContentView(gulung);
        Setelan.ikonBilah(getWindow(), !gelap, !gelap);

        // domain dari tautan setup didahulukan, lalu domain tersimpan
        String isi = isiDomain != null ? isiDomain : Setelan.alamat(this);
        if (!isi.isEmpty()) domain.setText(isi.replaceFirst("^https://", ""));
    }

    private TextView teks(String isi, int ukuranSp, int warna) {
        TextView t = new TextView(this);
        t.setText(isi);
        t.setTextSize(ukuranSp);
        t.setTextColor(warna);
        return t;
    }

    /** Periksa domain di latar belakang: HTTPS sehat + memang dashboard LONTARA */
    private void cek() {
        // A null result means the text could not be turned into an address, and nothing is sent
        // over the network.
        String alamat = Setelan.normalisasi(domain.getText().toString());
        if (alamat == null) {
            pesan.setText("Tulis domain dengan benar, contoh: dashboard.mitra.example");
            return;
        }
        // Used only if no button is checked; otherwise the checked button's tag replaces it.
        String pintuPilih = "/portal";
        for (RadioButton tombol : pilihan) {
            if (tombol.isChecked()) pintuPilih = (String) tombol.getTag();
        }
        // Copied into a final variable so the lambda below can capture it.
        final String pintu = pintuPilih;
        pesan.setText("");
        // Disabling the button stops a second tap, or the Go key, which checks it, from starting a
        // parallel check. Both completion paths re-enable it.
        lanjut.setEnabled(false);
        putar.setVisibility(View.VISIBLE);
        // The network requests run off the main thread, because Android rejects network access on
        // the UI thread.
        new Thread(() -> {
            String err = periksa(alamat);
            // Views may only be touched on the UI thread, so the result is applied there.
            runOnUiThread(() -> {
                lanjut.setEnabled(true);
                putar.setVisibility(View.GONE);
                if (err != null) {
                    pesan.setText(err);
                    return;
                }
                Setelan.simpan(SetupActivity.this, alamat, pintu);
                // finish() removes the setup screen, so Back from MainActivity does not return to
                // it; CLEAR_TOP drops any activities above an existing MainActivity.
                startActivity(new Intent(SetupActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            });
        }).start();
    }

    /** Cek manifest PWA, lalu halaman login. Null bila domain adalah
     *  dashboard Lontara, selain itu pesan galat. */
    static String periksa(String alamat) {
        // The login page is fetched only when the manifest is missing, not 200, or lacks
        // "start_url". Non-200 answers from both requests fall through to the "not a dashboard"
        // message rather than an exception.
        try {
            String manifest = ambil(alamat + "/manifest/portal.webmanifest");
            if (manifest != null && manifest.contains("start_url")) return null;
            String halamanLogin = ambil(alamat + "/login");
            if (halamanLogin != null && halamanLogin.contains("name=\"password\""))
                return null;
            return "Domain bisa dihubungi, tetapi bukan dashboard Lontara. "
                    + "Periksa lagi domainnya.";
        } catch (javax.net.ssl.SSLException e) {
            // Catches are ordered from most specific to least, so TLS and DNS failures get their
            // own messages before the generic one.
            return "Sertifikat HTTPS domain ini bermasalah, atau HP terlalu lama "
                    + "(Android 7.0 ke bawah).";
        } catch (java.net.UnknownHostException e) {
            return "Domain tidak ditemukan. Periksa penulisan domain dan koneksi internet.";
        } catch (Exception e) {
            // This also covers a malformed URL, which new URL in ambil rejects with an exception.
            return "Tidak bisa terhubung ke domain: " + e.getMessage();
        }
    }

    /** Ambil isi URL sebagai teks, null bila respons bukan 200 */
    private static String ambil(String alamat) throws Exception {
        // Each request waits up to 10 s to connect and 10 s per read, and periksa may make two
        // requests in a row.
        HttpURLConnection koneksi = (HttpURLConnection) new URL(alamat).openConnection();
        try {
            koneksi.setConnectTimeout(10000);
            koneksi.setReadTimeout(10000);
            // Any status other than 200, such as 404 or 500, yields null and the body is never
            // read.
            if (koneksi.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream aliran = koneksi.getInputStream()) {
                // Reads at most 65536 bytes, so a marker that appears only after the first 64 KiB
                // of the body is not found.
                byte[] sebagian = new byte[65536];
                int terbaca = 0;
                int sekian;
                // Stops when the buffer is full or when read returns -1 at end of stream.
                while (terbaca < sebagian.length
                        && (sekian = aliran.read(
                        sebagian, terbaca, sebagian.length - terbaca)) > 0)
                    terbaca += sekian;
                // Always decodes as UTF-8, whatever charset the server declares.
                return new String(sebagian, 0, terbaca, "UTF-8");
            }
        } finally {
            // Runs after every return or exception, including the early null return, so the
            // connection is always released.
            koneksi.disconnect();
        }
    }
}
