package com.melmelio.smart.control.common;

public final class R {
}
