/*
 * Supplies a fixed number per two-letter code and lists of a given length filled with null.
 */
package com.melmelio.smart.control.util;

import java.util.LinkedList;

public class GraphUtils {

    /**
     * Matches case-sensitively; any other code yields 0, and a null host throws
     * NullPointerException.
     */
    public static Float getDefaultKWHPrice(String host) {
        if (host.equals("fr")) {
            return 0.169f;
        } else if (host.equals("de")) {
            return 0.305f;
        } else if (host.equals("es")) {
            return 0.23f;
        } else if (host.equals("it")) {
            return 0.214f;
        } else if (host.equals("nl")) {
            return 0.156f;
        } else if (host.equals("en")) {
            return 0.177f;
        } else if (host.equals("ru")) {
            return 0.11f;
        } else if (host.equals("pt")) {
            return 0.229f;
        }

        return 0.0f;
    }

    /**
     * Slots start null so callers can set values by index; zero or negative length gives an empty
     * list.
     */
    public static LinkedList<Float> getSizedList(int length) {
        LinkedList<Float> floatList = new LinkedList<>();
        for (int i = 0; i < length; i++) {
            floatList.add(null);
        }

        return floatList;
    }
}
