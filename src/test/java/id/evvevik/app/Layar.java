package id.evvevik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pembantu tes dan Mulai: membaca layar yang dibangun dalam kode. */
final class Layar {
    private Layar() {}

    /** Buka aktivitas yang dituju intent i, seperti sistem membukanya. */
    @SuppressWarnings("unchecked")
    static Activity buka(Intent i) throws Exception {
        Class<? extends Activity> kelas = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(kelas, i).setup().get();
    }

    /** Intent yang dibuka tautan web (intent:...) seperti peramban, dengan aktivitas tujuannya. */
    static Intent tautan(String uri) throws Exception {
        Intent i = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE);
        Context c = RuntimeEnvironment.getApplication();
        return i.setClassName(c, c.getPackageManager().resolveActivity(i, 0).activityInfo.name);
    }

    /** Semua view bertipe c yang tampil di bawah v, urut seperti di layar. */
    static <T extends View> List<T> semua(View v, Class<T> c) {
        List<T> hasil = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return hasil;
        if (c.isInstance(v)) hasil.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                hasil.addAll(semua(((ViewGroup) v).getChildAt(i), c));
        return hasil;
    }

    /** Teks yang tampil di bawah v, satu view per baris. */
    static String teks(View v) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : semua(v, TextView.class))
            if (t.getText().length() > 0) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** Jalankan antrean thread utama sampai ok terpenuhi (kerja latar), paling lama 15 detik. */
    static void tunggu(BooleanSupplier ok) throws InterruptedException {
        long batas = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            assertTrue("waktu habis", System.currentTimeMillis() < batas);
            Thread.sleep(20);
        }
    }
}
