/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.norvetro.classbook.app;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.norvetro.classbook.app.permission.C2D_MESSAGE";
    }
}
