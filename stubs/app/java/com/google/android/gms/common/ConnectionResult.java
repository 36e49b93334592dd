/*
 * Stand-in for Google Play services (not served as a jar): the result codes that the app's
 * Play services check reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
