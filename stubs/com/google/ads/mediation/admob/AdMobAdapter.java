// Stand-in for the ads/consent SDK, which is not available here.
// Written for this project from its callers in MainActivity; only what the app uses.
package com.google.ads.mediation.admob;

// Only used as the key for network extras (AdMobAdapter.class).
public class AdMobAdapter {
}
