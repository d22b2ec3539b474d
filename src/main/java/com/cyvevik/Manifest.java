/*
 * Custom permission names kept as string constants, for code that checks or declares them.
 */
package com.cyvevik;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyvevik.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.cyvevik.permission.MAPS_RECEIVE";
    }
}
