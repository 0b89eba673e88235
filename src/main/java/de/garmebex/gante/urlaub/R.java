package de.garmebex.gante.urlaub;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int garmebex_background = 0x7f010000;
        public static int garmebex_blue = 0x7f010001;
        public static int garmebex_blue_dark = 0x7f010002;
        public static int white = 0x7f010003;
    }

    public static final class drawable {
        private drawable() { }

        public static int garmebex_brand_unified = 0x7f020000;
        public static int garmebex_gante_banner = 0x7f020001;
        public static int garmebex_gante_banner_flat = 0x7f020002;
        public static int garmebex_gante_logo = 0x7f020003;
        public static int garmebex_gante_pdf_banner_original = 0x7f020004;
        public static int ic_app_icon = 0x7f020005;
        public static int ic_garmebex_app_rounded = 0x7f020006;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 0x7f030000;
    }

    public static final class string {
        private string() { }

        public static int app_name = 0x7f040000;
    }

    public static final class style {
        private style() { }

        public static int Theme_GarmebexUrlaub = 0x7f050000;
    }
}
