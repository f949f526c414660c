/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.pelmeria.natcam;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.welreno.tango.player.permission.C2D_MESSAGE";
    }
}
