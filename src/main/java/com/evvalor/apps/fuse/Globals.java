/*
 * Holds app-wide request codes, here the code for choosing a server.
 */
package com.evvalor.apps.fuse;

public class Globals {
    // request codes
    public static final int RC_CHOOSE_SERVER = 11001;
}
