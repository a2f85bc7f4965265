package nl.cyvetra.vandaagdedag;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_logo_inset = 2130968576;
        public static int logo = 2130968577;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() { }
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int network_security_config = 2131492866;

        private xml() { }
    }
}
