/*
 * Fixed set of interstitial placements, each holding a display label; toString returns that label
 * and fromString maps a label back to its constant.
 */
package com.pribelix.android.sdk.content.interstitial;

/**
 * OLInterstitial placement names public interface
 */
public enum Placement {
    PLACEMENT_APP_OPEN("App Open"),
    PLACEMENT_FEEDBACK("Feedback"),
    PLACEMENT_PUSH_OPEN("Push Open"),
    PLACEMENT_STORE_LAUNCH("Store Launch"),
    PLACEMENT_1("Placement 1"),
    PLACEMENT_2("Placement 2"),
    PLACEMENT_3("Placement 3"),
    PLACEMENT_4("Placement 4"),
    PLACEMENT_5("Placement 5");

    private String placement;

    Placement(String placement) {
        this.placement = placement;
    }

    @Override
    public String toString() {
        return this.placement;
    }

    /**
     * Matches labels case-insensitively, so "app open" gives PLACEMENT_APP_OPEN; a null or unknown
     * label returns null instead of throwing.
     */
    public static Placement fromString(String value) {
        if (value != null) {
            for (Placement p : Placement.values()) {
                if (value.equalsIgnoreCase(p.placement)) {
                    return p;
                }
            }
        }
        return null;
    }

}
