package africa.lemotdelafin.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int lmf_icon = 2131230846;

        private drawable() {
        }
    }
}
