/*
 * Robolectric tests of app start-up. They cover a launch with no stored domain, opening a partner
 * intent: link, and the global uncaught-exception handler that hands off to CrashActivity. Each
 * test goes through the real manifest via the package manager and reads the built screens with
 * Layar.
 */
package id.evvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void peluncurTanpaDomainMembukaSetup() throws Exception {
        assertTrue(app instanceof App);
        // The launcher intent resolves to MainActivity, which, with no address saved, finishes at
        // once and starts SetupActivity.
        Intent peluncur = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Layar.buka(peluncur);
        assertTrue(a instanceof MainActivity && a.isFinishing());
        assertEquals(SetupActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tautanMitraMengisiSetup() throws Exception {
        // This intent: URI carries the domain and the URL-encoded page %2Fvoucher as S. string
        // extras. Layar.tautan resolves it as a browser would, so the test also checks that the
        // manifest routes browsable VIEW intents to SetupActivity.
        Intent i = Layar.tautan("intent:#Intent;action=android.intent.action.VIEW;"
                + "package=id.evvevik.app;S.isi_domain=mitra.example;S.isi_halaman=%2Fvoucher;end");
        assertEquals(SetupActivity.class.getName(), i.getComponent().getClassName());
        Activity s = Layar.buka(i);
        View akar = s.getWindow().getDecorView();
        assertEquals("mitra.example", Layar.semua(akar, EditText.class).get(0).getText().toString());
        // Only the button labelled with the /voucher role may be checked; every other role button
        // must be unchecked.
        for (RadioButton b : Layar.semua(akar, RadioButton.class))
            assertEquals(b.getText().equals("Beli voucher WiFi"), b.isChecked());
        assertTrue(Layar.teks(akar).contains("diisi dari tautan mitra"));
    }

    @Test
    public void galatTakTertangkapMembukaCrashActivity() throws Exception {
        // A saved address and page give the crash screen its domain line.
        Setelan.simpan(app, "https://mitra.example", "/absen");
        // CrashActivity is declared in its own process whose name ends in :crash.
        assertTrue(app.getPackageManager().getActivityInfo(
                new ComponentName(app, CrashActivity.class), 0).processName.endsWith(":crash"));
        SecurityManager lama = System.getSecurityManager();
        // Hanya tes ini yang menahan System.exit dari handler App.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(Permission p) {}
        });
        try {
            // Calls the installed default handler directly instead of letting an exception escape
            // a thread.
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("rusak uji"));
            fail("proses tidak diakhiri");
        } catch (SecurityException e) {
            // The message carries the exit status that App's handler passed to System.exit, here
            // 10.
            assertEquals("exit 10", e.getMessage());
        } finally {
            System.setSecurityManager(lama);
        }
        // The handler must have started CrashActivity before exiting; that intent is then used to
        // build the crash screen.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), i.getComponent().getClassName());
        CrashActivity c = Robolectric.buildActivity(CrashActivity.class, i).setup().get();
        String layar = Layar.teks(c.getWindow().getDecorView());
        // The screen must show the exception class and message, the app version line, and the
        // saved address joined with its page.
        assertTrue(layar, layar.contains("IllegalStateException: rusak uji")
                && layar.contains("Aplikasi 1.0") && layar.contains("Domain: https://mitra.example/absen"));
    }
}
