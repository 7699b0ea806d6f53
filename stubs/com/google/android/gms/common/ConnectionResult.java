/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base), which needs Google
 * Play services on a device: why a GoogleApiClient could not connect.
 */
package com.google.android.gms.common;

/**
 * The outcome of a failed connection.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
