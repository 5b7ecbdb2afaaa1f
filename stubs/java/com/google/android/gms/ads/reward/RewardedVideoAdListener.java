// Stand-in for the Google Mobile Ads SDK's (legacy) RewardedVideoAdListener, with the short names
// its callers use.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    /** The video ad has loaded. */
    void a();

    /** The video ad has opened. */
    void b();

    /** The video has started playing. */
    void c();

    /** The video ad has closed. */
    void d();

    /** The user has left the application (clicked the ad). */
    void e();

    /** The video has played to its end. */
    void f();

    void onRewarded(RewardItem item);

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
