/*
 * Declares one string constant holding a custom permission name.
 */
package com.beldavan.hyperdome;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.beldavan.hyperdome.permission.C2D_MESSAGE";
    }
}
