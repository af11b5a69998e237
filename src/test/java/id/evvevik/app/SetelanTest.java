/*
 * Plain JUnit checks of Setelan's Android-free helpers: domain normalisation, CSS colour parsing,
 * light-colour detection and role label suffixes, each with inputs it accepts and rejects.
 */
package id.evvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Aturan Setelan yang dipakai setup dan layar utama; tanpa Android. */
public class SetelanTest {

    @Test
    public void normalisasiDomain() {
        // A bare host is trimmed, lowercased and given https, and any path or query is dropped; an
        // explicit http scheme and port are kept. localhost, a host with an underscore, and null
        // all give null.
        assertEquals("https://mitra.example", Setelan.normalisasi("  Mitra.Example "));
        assertEquals("https://mitra.example", Setelan.normalisasi("https://mitra.example/portal?x=1"));
        assertEquals("http://127.0.0.1:8080", Setelan.normalisasi("http://127.0.0.1:8080/"));
        assertNull(Setelan.normalisasi("localhost"));
        assertNull(Setelan.normalisasi("mitra_contoh.example"));
        assertNull(Setelan.normalisasi(null));
    }

    @Test
    public void warnaCss() {
        // Four-digit #ABCD gives 0xFFAABBCC, with each of the first three digits doubled, while
        // eight-digit #0f766e00 is rejected.
        assertEquals(Integer.valueOf(0xFFAABBCC), Setelan.warnaCss("#ABCD"));
        assertEquals(Integer.valueOf(0xFF0F766E), Setelan.warnaCss(" #0f766e "));
        assertNull(Setelan.warnaCss("#0f766e00"));
        // rgb channels above 255 clamp, so 300 becomes FF. rgba with 0.8 alpha still yields an
        // opaque colour, but a percent alpha is rejected.
        assertEquals(Integer.valueOf(0xFF0A141E), Setelan.warnaCss("rgb(10, 20, 30)"));
        assertEquals(Integer.valueOf(0xFFFF0000), Setelan.warnaCss("rgb(300 0 0)"));
        assertEquals(Integer.valueOf(0xFF0A141E), Setelan.warnaCss("rgba(10,20,30,0.8)"));
        assertNull(Setelan.warnaCss("rgba(10, 20, 30, 40%)"));
        assertNull(Setelan.warnaCss("#12345"));
        assertNull(Setelan.warnaCss("#ggg"));
        // Named colours are not parsed and give null.
        assertNull(Setelan.warnaCss("teal"));
        assertNull(Setelan.warnaCss(null));
    }

    @Test
    public void terangDanAkhiranPeran() {
        // A near-white background counts as light and a near-black one does not; role suffixes
        // start with a space, and unknown pages get none.
        assertTrue(Setelan.terang(0xFFF1F4F9));
        assertFalse(Setelan.terang(0xFF0B1220));
        assertEquals(" Reseller", Setelan.akhiranPeran(Setelan.RESELLER));
        assertEquals(" Voucher", Setelan.akhiranPeran("/voucher"));
        assertEquals("", Setelan.akhiranPeran("/lain"));
    }
}
