// Stand-in for the ads/consent SDK, which is not available here.
// Written for this project from its callers in MainActivity; only what the app uses.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus status);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
