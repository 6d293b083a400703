package com.melmelio.smart.control.ota;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import no.nordicsemi.android.dfu.internal.ArchiveInputStream;

/**
 * The DFU library names the ZIP entries by their canonical path less its first character, which gives the plain
 * entry name in an Android process (working directory /), not in the test JVM: the entry name as on a phone.
 */
@Implements(ArchiveInputStream.class)
public class ShadowArchiveInputStream {

    @Implementation
    protected String validateFilename(String filename, String intendedDir) {
        return filename;
    }
}
