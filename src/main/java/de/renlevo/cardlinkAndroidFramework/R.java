package de.renlevo.cardlinkAndroidFramework;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int nfc_tech_filter = 2132017156;

        private xml() {
        }
    }
}
