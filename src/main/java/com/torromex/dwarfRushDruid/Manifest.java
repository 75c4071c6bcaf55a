/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.torromex.dwarfRushDruid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.torromex.dwarfRushDruid.permission.C2D_MESSAGE";
    }
}
