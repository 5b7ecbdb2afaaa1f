// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: only its class object is used, as the key
// of an AdRequest's extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
