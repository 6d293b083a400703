package com.melmelio.core.model;

/**
 * Common interface for devices and groups.
 */
public interface Item {
    /**
     * In each implementation shown, exactly one of isGroup and isDevice returns true.
     */
    boolean isGroup();

    boolean isDevice();
}
