package com.pribelix.android.sdk.internal.content.interstitial;

/**
 * Receives the interstitial message fetched for a placement.
 */
public interface InterstitialMessageHandler {

    void onSuccess(InterstitialMessage message);

    void onFailure(Throwable e);
}
