package com.solberen.lab.core;

import java.util.HashMap;

/**
 * Named one-shot flags shared by the managers: popV reads a flag's value and clears it.
 */
public class KFlags {
    private static final HashMap<String, Object> values = new HashMap<String, Object>();

    public static synchronized Object popV(String key) {
        return values.remove(key);
    }
}
