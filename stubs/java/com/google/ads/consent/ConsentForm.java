// Stand-in for the Consent SDK's ConsentForm: a plain dialog that offers personalised or
// non-personalised ads and reports the choice to the listener. The caller stores the status.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /** Loads the form: it is ready at once, and the listener hears so on the main thread. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsentFormLoaded();
                }
            }
        });
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("Ads personalisation")
                .setMessage("Choose how ads are shown to you. Learn more in our privacy policy: " + privacyUrl)
                .setCancelable(false);
        if (personalizedOption) {
            dialog.setPositiveButton("Personalised ads", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (listener != null) {
                        listener.onConsentFormClosed(ConsentStatus.PERSONALIZED, false);
                    }
                }
            });
        }
        if (nonPersonalizedOption) {
            dialog.setNegativeButton("Non-personalised ads", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (listener != null) {
                        listener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false);
                    }
                }
            });
        }
        dialog.show();
        if (listener != null) {
            listener.onConsentFormOpened();
        }
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
