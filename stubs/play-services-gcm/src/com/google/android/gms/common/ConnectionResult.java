// Stand-in for Google Play services (play-services-base), which no registry here serves.
// Holds only the status codes this app compares against.
package com.google.android.gms.common;

/** Status codes reported by {@link GooglePlayServicesUtil}. */
public class ConnectionResult {
    /** Play services are present and usable. */
    public static final int SUCCESS = 0;
    /** Play services are not installed. */
    public static final int SERVICE_MISSING = 1;
    /** The installed Play services are too old. */
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    /** Play services are installed but disabled. */
    public static final int SERVICE_DISABLED = 3;
}
