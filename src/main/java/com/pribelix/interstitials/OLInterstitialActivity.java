/*
 * Shows a full-screen interstitial. On first creation it reads the htmlContent and pHash extras
 * and hands them to an OLWebViewFragment, which preloads the page and adds itself to
 * fragment_container once loading completes. The dismiss image is hidden on every resume until the
 * fragment reveals it. Closing is allowed only after loading has finished, and it records a
 * "Close" event with the phash. Resume and pause are reported to the library.
 */
package com.pribelix.interstitials;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.pribelix.android.sdk.OlAndroidLibrary;

public class OLInterstitialActivity extends FragmentActivity {

	OLWebViewFragment mWebViewFragment;
	String mPhash;
	String mAppKey;
	String mPackageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPackageName = this.getPackageName();

		mAppKey = OlAndroidLibrary.getInstance(getApplicationContext())
				.getAppKey();

		int interstitialActivityId = getResourceIdByName(
				getApplicationContext(), mPackageName, "layout",
				"ol_interstitial_activity");

		setContentView(interstitialActivityId);

		if (savedInstanceState == null) {
			String htmlContent = null;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				htmlContent = extras.getString("htmlContent");
				mPhash = extras.getString("pHash");
			}

			mWebViewFragment = new OLWebViewFragment();

			int fragmentContainerId = getResourceIdByName(
					getApplicationContext(), mPackageName, "id",
					"fragment_container");

			ViewGroup fragmentContainer = findViewById(fragmentContainerId);

			mWebViewFragment.preloadWebView(getApplicationContext(),
					getLayoutInflater(), fragmentContainer, htmlContent,
					mPhash, getSupportFragmentManager(), mAppKey, mPackageName);
		}
	}

	public void dismissInterstitial(View v) {

		// Taps are ignored until the fragment's onResume has marked loading finished.
		if (mWebViewFragment.isLoadingFinished()) {
			finish();
			OlAndroidLibrary.getInstance(this).registerAppEvent("Close", "",
					mPhash);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		int dismissId = getResourceIdByName(getApplicationContext(),
				mPackageName, "id", "dismissInterstitialImage");
		// OLWebViewFragment.loadingFinished makes the image visible again once the fragment
		// resumes.
		findViewById(dismissId).setVisibility(View.INVISIBLE);

		OlAndroidLibrary.getInstance(this).registerResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		OlAndroidLibrary.getInstance(this).registerPause(this);

	}

	/**
	 * Looks resources up by name and type in the given package; getIdentifier returns 0 when no
	 * such resource exists.
	 */
	public static int getResourceIdByName(Context context, String packageName,
			String defType, String name) {
		Resources resources = context.getResources();
		return resources.getIdentifier(name, defType, packageName);
	}

}
