/*
 * Wraps an Object array for message passing. Indexed getters convert each entry through toString()
 * and then parse it, and the no-argument getters read at curIndex and then advance it.
 */
package com.solberen.lab.core;

public class KMessageParams {
    protected Object[] list;
    protected int length;
    protected int curIndex;

    static KMessageParams Init(Object... objs) {
        return new KMessageParams(objs);
    }

    public KMessageParams(Object[] objs) {
        list = objs;
        length = list == null ? 0 : list.length;

        curIndex = 0;
    }

    public <T> T get(int index) {
        // The cast is unchecked, so a wrong type only fails where the caller assigns the result.
        return (T) getObject(index);
    }

    public Object getObject(int index) {
        return list[index];
    }

    public int getInt(int index) {
        // A null entry reaches parseInt as null and throws NumberFormatException.
        return Integer.parseInt(getString(index));
    }

    public long getLong(int index) {
        return Long.parseLong(getString(index));
    }

    public float getFloat(int index) {
        return Float.parseFloat(getString(index));
    }

    public double getDouble(int index) {
        return Double.parseDouble(getString(index));
    }

    public String getString(int index) {
        Object value = list[index];
        return value != null ? value.toString() : null;
    }

    public boolean getBoolean(int index) {
        String value = getString(index);
        // "TRUE" gives true; null or "1" gives false.
        return value != null && value.toLowerCase().equals("true");
    }

    public int getInt() {
        // Consecutive calls read index 0, then 1, and so on; the cursor is never reset.
        return getInt(curIndex++);
    }

    public long getLong() {
        return getLong(curIndex++);
    }

    public float getFloat() {
        return getFloat(curIndex++);
    }

    public double getDouble() {
        return getDouble(curIndex++);
    }

    public String getString() {
        return getString(curIndex++);
    }

    public boolean getBoolean() {
        return getBoolean(curIndex++);
    }
}
