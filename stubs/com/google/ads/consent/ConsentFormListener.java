// Stand-in for the ads/consent SDK, which is not available here.
// Written for this project from its callers in MainActivity; only what the app uses.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    // The user picked an option and the form closed.
    public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }

    // The form has loaded and can be shown.
    public void onConsentFormLoaded() {
    }

    // The form is showing.
    public void onConsentFormOpened() {
    }
}
