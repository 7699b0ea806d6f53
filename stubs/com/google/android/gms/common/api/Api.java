/*
 * Stand-in for Google Play services' Api (play-services-base), which needs Google Play services
 * on a device: names an API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

/**
 * An API of Play services, such as LocationServices.API.
 */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
