package com.melmelio.gateware.bridge;

public final class R {

    public static final class raw {
        public static final int configpath = 2131689478;
    }

    public static final class string {
        public static final int app_name = 2131755079;
    }

}
