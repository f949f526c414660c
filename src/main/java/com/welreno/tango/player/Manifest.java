/*
 * Holds the app's own messaging permission name, nested like the platform's Manifest.permission.
 */
package com.welreno.tango.player;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.welreno.tango.player.permission.C2D_MESSAGE";
    }

}
