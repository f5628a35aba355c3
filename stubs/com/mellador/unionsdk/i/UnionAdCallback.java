/*
 * UnionSdkUtils invokes these by name through reflection.
 */
package com.mellador.unionsdk.i;

/**
 * Stand-in for the union ad SDK's ad callback.
 */
public interface UnionAdCallback {
    void onSplashShow();

    void onSplashClose();

    void onFeedRenderSuccess();

    void onFeedRenderFail();

    void onRewardVideoShow();

    void onRewardVideoFail();

    void onRewardVideoClose();

    void onRewardVideoComplete();

    void onInterstitialShow();

    void onInterstitialClose();

    void onInterstitialShowFail();
}
