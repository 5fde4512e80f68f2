package com.pribelix.interstitials;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribelix.android.sdk.OlAndroidLibrary;

public class OLWebViewFragment extends Fragment {

	final String TAG = getClass().getName();

	private WebView mWebView;
	private String mAppKey;
	private boolean loadingFinished;

	private String mPackageName;
	private FragmentManager mFragmentManager;
	private boolean mIsFragmentAddAttempted;
	private ViewGroup mViewGroup;

	void preloadWebView(final Context context, LayoutInflater inflater,
			ViewGroup viewGroup, String htmlContent, final String phash,
			FragmentManager fm, String appKey, String packageName) {

		mAppKey = appKey;
		mPackageName = packageName;

		int webviewFragmentId = OLInterstitialActivity.getResourceIdByName(
				context, packageName, "layout", "ol_webview_fragment");

		mWebView = (WebView) inflater.inflate(webviewFragmentId, viewGroup,
				false);

		mViewGroup = viewGroup;

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String urlNewString) {

				boolean isOverrideUrl;

				OlAndroidLibrary.getInstance(context).registerAppEvent(
						"Click", urlNewString, phash);

				// Returning true cancels the navigation, so any redirect during the initial load
				// is blocked even though its click event was already registered.
				if (loadingFinished) {

					if (urlNewString.startsWith("pribelix://")) {
						isOverrideUrl = true;
						handleUserInteraction(urlNewString);
					} else {
						isOverrideUrl = false;
					}

				} else {
					isOverrideUrl = true;
				}

				return isOverrideUrl;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				Log.e(TAG,
						"Error occurred when loading interstitial content: "
								+ description);
			}

		});

		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// The flag is set even when the add throws, so repeated reports of progress 100
				// trigger at most one add.
				if (newProgress == 100 && !mIsFragmentAddAttempted) {
					try {
						int id = OLInterstitialActivity.getResourceIdByName(
								context, mPackageName, "id",
								"fragment_container");
						// mFragmentManager is assigned before loadDataWithBaseURL, so it is
						// already set when this callback fires.
						mFragmentManager
								.beginTransaction()
								.add(id, OLWebViewFragment.this)
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
								.commit();
					} catch (Exception e) {
						Log.w(TAG,
								"Error occured when trying to add the webview for display.");
					}
					mIsFragmentAddAttempted = true;
				}
			}
		});

		mFragmentManager = fm;
		// The asset base URL lets relative links in the HTML resolve to the app's bundled assets.
		mWebView.loadDataWithBaseURL("file:///android_asset/", htmlContent,
				"text/html", "UTF-8", null);

	}

	// Handles "pribelix://" URLs intercepted in shouldOverrideUrlLoading.
	void handleUserInteraction(String url) {

		// The interstitial should be closed if this user event occurs. The visitor has finished the purchase.
		if (url.endsWith("in-app.purchase")) {
			getActivity().finish();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Adds 100-pixel padding on every side of the container around the WebView.
		container.setPadding(100, 100, 100, 100);
		return mWebView;
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Loading counts as finished when the fragment resumes after being added, not at the
		// moment the page completed.
		loadingFinished();
	}

	void loadingFinished() {
		int dismissInterstitialImageId = OLInterstitialActivity
				.getResourceIdByName(getActivity().getApplicationContext(),
						mPackageName, "id", "dismissInterstitialImage");

		View dismissButton = getActivity().findViewById(
				dismissInterstitialImageId);
		dismissButton.setVisibility(View.VISIBLE);
		// Keeps the button drawn above the WebView in the same layout.
		dismissButton.bringToFront();

		loadingFinished = true;
	}

	public boolean isLoadingFinished() {
		return loadingFinished;
	}
}
