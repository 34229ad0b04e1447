package com.evvalor.android.loglib;

@SuppressWarnings("RedundantConstructor")
public final class R {
    // R is a bag of constants
    private R() {
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131689506;
    }
}
