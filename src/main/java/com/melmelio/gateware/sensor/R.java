package com.melmelio.gateware.sensor;

public final class R
{
    public static final class raw
    {
        public static final int configpath = 0x7f0f0006;
    }

    public static final class string
    {
        public static final int app_name = 0x7f100047;
    }
}
