package com.brivotix.emri.vcare;

/**
 * Holds the custom permission name for receiving C2DM messages.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission necessary to receive C2DM messages
         */
        public static final String C2D_MESSAGE = "com.brivotix.emri.vcare.permission.C2D_MESSAGE";
    }
}
