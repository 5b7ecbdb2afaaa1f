// Stand-in for the Consent SDK's ConsentInformation: the consent status is kept on the device, in
// SharedPreferences "consent" under "status" (UNKNOWN until set), and an update answers with it on
// the main thread. Nothing is asked of a server.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString("status", consentStatus.name()).apply();
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    /** Whether the request location is in the EEA or unknown: always true, as it is unknown here. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
