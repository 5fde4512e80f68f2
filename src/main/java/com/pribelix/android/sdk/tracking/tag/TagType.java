package com.pribelix.android.sdk.tracking.tag;

/**
 * Data type of a tag, sent as its lower case name.
 */
public enum TagType {
    STRING, NUMERIC, TIMESTAMP;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
