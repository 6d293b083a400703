package com.melmelio.smart.gateware;

public final class R {
    public static final class raw {
        public static final int ca=0x7f0f0003;
        public static final int clientcert=0x7f0f0004;
        public static final int clientkey=0x7f0f0005;
        public static final int configpath=0x7f0f0006;
        public static final int gateware=0x7f0f0008;
    }

    public static final class string {
        public static final int app_name=0x7f100047;
    }
}
