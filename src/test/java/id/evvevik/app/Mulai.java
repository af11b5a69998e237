/*
 * Runs the app under Robolectric as a phone would launch it, for manual inspection rather than
 * assertions. It opens the launcher intent, or the intent: link in the mulai.tautan property. When
 * the first activity finishes at once, it follows that one hand-off. It then prints the visible
 * text and each WebView URL, and saves a drawing of the screen to target/mulai.png.
 */
package id.evvevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import id.evvevik.tiruan.KeystoreTiruan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Memulai aplikasi di Robolectric seperti HP: mvn -q test -Dtest=Mulai [-Dmulai.tautan=intent:...].
 * Mencetak teks layar (dan URL WebView) dan menyimpan gambarnya di target/mulai.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mulai {
    @Test
    public void mulai() throws Exception {
        KeystoreTiruan.pasang();
        Application app = RuntimeEnvironment.getApplication();
        // An empty property means a normal launcher start.
        String tautan = System.getProperty("mulai.tautan", "");
        Intent i = tautan.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : Layar.tautan(tautan);
        Activity a = Layar.buka(i);
        // Aktivitas yang langsung menyerahkan ke aktivitas lain (tanpa domain: ke setup) diikuti.
        Intent lanjut = shadowOf(a).getNextStartedActivity();
        // Only one hand-off is followed, such as MainActivity finishing into SetupActivity when no
        // domain is saved.
        if (a.isFinishing() && lanjut != null) a = Layar.buka(lanjut);

        View layar = a.getWindow().getDecorView();
        System.out.println("== " + a.getClass().getSimpleName());
        System.out.print(Layar.teks(layar));
        for (WebView w : Layar.semua(layar, WebView.class))
            System.out.println("WebView: " + shadowOf(w).getLastLoadedUrl());
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels.
        Bitmap gambar = Bitmap.createBitmap(layar.getWidth(), layar.getHeight(), Bitmap.Config.ARGB_8888);
        layar.draw(new Canvas(gambar));
        // FileOutputStream does not create directories, so target must already exist; PNG is
        // written at quality 100.
        try (OutputStream out = new FileOutputStream("target/mulai.png")) {
            gambar.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Gambar layar: target/mulai.png");
    }
}
