// Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services need an
// action of the user. The stand-in's ProviderInstaller never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
        super(msg);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
