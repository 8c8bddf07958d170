// Stand-in for the User Messaging Platform consent SDK (ad service, see README): a consent or privacy form.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
