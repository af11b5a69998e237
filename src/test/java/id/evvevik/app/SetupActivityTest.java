/*
 * Robolectric tests of SetupActivity's form. Each test types a domain, picks a role by label, taps
 * Lanjut and waits for the background check to finish. A real dashboard stub saves the address and
 * role page and opens MainActivity. Bad text, a live server that is not a dashboard, and an
 * unknown host leave the address empty.
 */
package id.evvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.nio.file.Files;
import java.nio.file.Paths;

import id.evvevik.tiruan.ServerDasbor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Ketik domain, pilih peran, ketuk Lanjut; kembalikan teks layar setelah pemeriksaan. */
    private String setup(String domain, String peran, SetupActivity a) throws Exception {
        // Lanjut stays disabled while the check runs, so its return to enabled marks the end of
        // the check; the same activity can then be reused for another attempt.
        View akar = a.getWindow().getDecorView();
        Layar.semua(akar, EditText.class).get(0).setText(domain);
        for (RadioButton b : Layar.semua(akar, RadioButton.class))
            if (b.getText().equals(peran)) b.performClick();
        Button lanjut = Layar.semua(akar, Button.class).stream()
                .filter(b -> b.getText().equals("Lanjut")).findFirst().get();
        lanjut.performClick();
        Layar.tunggu(lanjut::isEnabled);
        return Layar.teks(akar);
    }

    @Test
    public void dasborMenyimpanDomainDanPeranLaluMembukaMain() throws Exception {
        ServerDasbor server = new ServerDasbor(Paths.get("stubs/dasbor"), 0);
        try {
            SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
            // The saved address equals the server's own, and Absensi karyawan maps to /absen.
            setup(server.alamat(), "Absensi karyawan", a);
            assertEquals(server.alamat(), Setelan.alamat(app));
            assertEquals("/absen", Setelan.halaman(app));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(a.isFinishing());
        } finally { server.berhenti(); }
    }

    @Test
    public void domainSalahDanBukanDasborTidakDisimpan() throws Exception {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Malformed text gives the format error, and the following live but empty server gives the
        // not-a-dashboard error.
        assertTrue(setup("bukan domain", "Admin / teknisi", a).contains("Tulis domain dengan benar"));
        // Server yang hidup tetapi bukan dashboard: tak ada manifest maupun halaman login.
        ServerDasbor kosong = new ServerDasbor(Files.createTempDirectory("kosong"), 0);
        try {
            assertTrue(setup(kosong.alamat(), "Admin / teknisi", a).contains("bukan dashboard Lontara"));
        } finally { kosong.berhenti(); }
        assertEquals("", Setelan.alamat(app));
        // periksa can be called directly, and a .invalid host never resolves, so the message
        // starts with Domain tidak ditemukan.
        assertTrue(SetupActivity.periksa("https://tidak-ada.invalid").startsWith("Domain tidak ditemukan"));
    }
}
