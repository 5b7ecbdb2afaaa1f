// Stand-in for the Google Mobile Ads SDK's (legacy) RewardedVideoAdListener.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    /** The user has left the application (clicked the ad). */
    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoCompleted();

    void onRewarded(RewardItem item);

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
