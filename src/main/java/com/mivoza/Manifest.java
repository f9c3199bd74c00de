/*
 * Holds two permission name strings as compile-time constants, grouped in a nested permission
 * class.
 */
package com.mivoza;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String GetuiService="getui.permission.GetuiService";
        public static final java.lang.String MIPUSH_RECEIVE="com.mivoza.permission.MIPUSH_RECEIVE";
    }
}
