package id.evvevik.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ik_absen = 0x7f040006;
        public static int ik_admin = 0x7f040007;
        public static int ik_cek = 0x7f040008;
        public static int ik_domain = 0x7f040009;
        public static int ik_keluar = 0x7f04000a;
        public static int ik_muat = 0x7f04000b;
        public static int ik_pasang = 0x7f04000c;
        public static int ik_pelanggan = 0x7f04000d;
        public static int ik_reseller = 0x7f04000e;
        public static int ik_voucher = 0x7f04000f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_maskable = 0x7f080001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Tema = 0x7f0a0000;
    }
}
