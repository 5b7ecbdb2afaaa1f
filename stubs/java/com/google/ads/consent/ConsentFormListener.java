// Stand-in for the Consent SDK's ConsentFormListener, with the short names its callers use; every
// callback is empty unless overridden.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /** The form has loaded. */
    public void a() {
    }

    /** The form has opened. */
    public void b() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
