/*
 * Builds the crash screen entirely in code, with no layout resource. A single scrollable,
 * selectable text view holds a notice, the app version, the Android release and API level, the
 * device maker and model, the stored address joined with the page path, and the stack trace from
 * the "trace" extra.
 */
package id.evvevik.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Menampilkan jejak kesalahan yang dikirim oleh handler di App, beserta
 * info versi aplikasi, perangkat, dan domain.
 */
public class CrashActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // This is null when the activity starts without the extra, and the text then shows a
        // placeholder instead of a trace.
        String trace = getIntent().getStringExtra("trace");
        String ver = "";
        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        TextView tv = new TextView(this);
        tv.setText("Aplikasi Lontara berhenti karena error.\n"
                + "Silakan screenshot layar ini dan kirim ke pengembang.\n\n"
                + "Aplikasi " + ver + " · Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ") · " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Domain: " + Setelan.alamat(this) + Setelan.halaman(this) + "\n\n"
                + (trace == null ? "(tidak ada detail)" : trace));
        tv.setTextIsSelectable(true);
        tv.setTextSize(12);
        tv.setTextColor(0xFF000000);
        // Converts 16 dp to pixels; for example, density 2.0 gives 32 px on the sides and 96 px at
        // the top.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad * 3, pad, pad);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFFFFFFFF);
        sv.addView(tv);
        setContentView(sv);
    }
}
