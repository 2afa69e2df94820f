package com.quarador.intercomapp;

/**
 * String IDs for items defined in the AndroidManifest file.
 */
public final class Manifest {

    /**
     * Permissions for the manifest.
     */
    public static final class permission {

        /**
         * Permissions ID for C2DM
         */
        public static final String C2D_MESSAGE = "com.quarador.intercomapp.permission.C2D_MESSAGE";
    }
}
