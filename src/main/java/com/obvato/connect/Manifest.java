/*
 * Holds the custom SERVICE_CONTROLLER permission name as a string constant.
 */
package com.obvato.connect;

public final class Manifest {
    public static final class permission {
        public static final String SERVICE_CONTROLLER = "com.obvato.connect.SERVICE_CONTROLLER";
    }
}
