/*
 * Holds one permission name constant, given as a fully qualified string.
 */
package com.calmeto.dts.gl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calmeto.dts.gl.permission.C2D_MESSAGE";
    }
}
