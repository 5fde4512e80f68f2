package com.pribelix.android.sdk.rich.view;

/**
 * Told by a RichCardBannerFragment, once, around the first banner it shows.
 */
public interface RichCardBannerHandler {

	void willDisplayBanner();

	void bannerDidDisplay();
}
