/*
 * Holds this package's C2D_MESSAGE permission name as a constant.
 */
package com.solberen.doamobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solberen.doamobile.permission.C2D_MESSAGE";
    }
}
