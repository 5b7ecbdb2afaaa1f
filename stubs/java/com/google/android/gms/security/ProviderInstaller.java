// Stand-in for Google Play services' ProviderInstaller: this machine has no Play services, so
// installIfNeeded always reports them as not available.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException(1);
    }
}
