package id.evvevik.app;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class App extends Application {

    @Override public void onCreate() {
        super.onCreate();
        // Proses ":crash" (activity CrashActivity) tidak memasang handler ini.
        if (namaProses().endsWith(":crash")) return;
        // Tangkap kesalahan tak tertangkap dan tampilkan jejaknya di
        // CrashActivity, lalu matikan proses ini.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String jejak = sw.toString();
                // Intent punya batas ukuran; potong jejak yang kepanjangan.
                if (jejak.length() > 6000) jejak = jejak.substring(0, 6000);
                Intent i = new Intent(this, CrashActivity.class);
                i.putExtra("trace", jejak);
                // Dipanggil dari konteks aplikasi, bukan dari aktivitas.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            } catch (Throwable ignored) { /* jangan sampai gagal dua kali */ }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        });
    }

    private static String namaProses() {
        if (Build.VERSION.SDK_INT >= 28) return String.valueOf(Application.getProcessName());
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
            String s = br.readLine();
            return s == null ? "" : s.replace("\u0000", "").trim();
        } catch (Exception e) { return ""; }
    }
}
