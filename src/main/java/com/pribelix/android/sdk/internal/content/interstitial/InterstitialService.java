/*
 * Fetches interstitial HTML for a placement from the backend, preloads it in an offscreen WebView,
 * and starts the caller's activity Intent with the content once loading reaches 100%. The chain
 * runs usePlacement, then getInterstitial (HTTP POST), then displayInterstitial on the UI thread,
 * then loadInterstitialWebview. A 2.5 s timer watches the preload and reloads the WebView when it
 * stalls. The fields currentRetrys, preloadTimeout and preloadWebView are shared by the timer and
 * WebView callbacks, and each new attempt replaces them. Network, HTTP and parse failures are only
 * logged, so in those cases nothing is shown and the caller gets no callback.
 */
package com.pribelix.android.sdk.internal.content.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.CountDownTimer;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialService {

    /**
     * Number of timeout-driven reloads since the last displayInterstitial; createProgessTimeout
     * stops reloading once it reaches 5.
     */
    private int currentRetrys;

    // used to launch interstitial after app open
    private Intent mAppOpenInterstitial;

    /**
     * Watchdog for the current preload. It is replaced whenever a new timer is made, and progress
     * and error callbacks cancel it.
     */
    private CountDownTimer preloadTimeout;
    // The WebView of the latest attempt; earlier ones are destroyed and their reports ignored.
    private WebView preloadWebView;
    private Settings settings;
    private HttpClient httpClient;

    public InterstitialService(Settings settings, HttpClient httpClient) {
        this.settings = settings;
        this.httpClient = httpClient;
    }

    /**
     * setFlags replaces any flags already on the intent, leaving only NEW_TASK. The intent is kept
     * for appOpenInterstitialPlacement, and a later call overwrites it.
     */
    public void registerForAppOpen(Intent interstitialActivityIntent) {
        // set FLAG_ACTIVITY_NEW_TASK up front because we do not have context in activity
        interstitialActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mAppOpenInterstitial = interstitialActivityIntent;
    }

    /**
     * Does nothing until registerForAppOpen has stored an intent.
     */
    public void appOpenInterstitialPlacement(Activity activity) {
        if (mAppOpenInterstitial != null) {
            usePlacement(Placement.PLACEMENT_APP_OPEN, mAppOpenInterstitial, activity);
        }
    }

    /**
     * Returns at once; the display happens later, and only if the backend returns a non-empty
     * message. placement.toString() supplies the label, e.g. "App Open", that goes into the
     * request URL.
     */
    public void usePlacement(final Placement placement, final Intent interstitialIntent, final Activity activity) {
        Logger.v("OLAL-Lib", "usePlacement, trackingId: " + settings.getTrackingId() +
                ", placement: " + placement +
                ", appKey: " + settings.getAppKey());

        Logger.v("OLAL-Lib", "usePlacement: About to retrieve interstitial from backend..");
        getInterstitial(settings, placement.toString(), new InterstitialMessageHandler() {
            @Override
            public void onSuccess(InterstitialMessage message) {
                Logger.v("OLAL-Lib", "usePlacement: About to display interstitial..");
                displayInterstitial(activity, message, interstitialIntent);

            }
            @Override
            public void onFailure(Throwable e) {
                Logger.e("OLAL-Lib", "Failed to retrieve interstitial content from remote server: " + e.getMessage());
            }
        });
    }

    /**
     * Interval equals the duration, so the timer fires onFinish once after 2500 ms. Each expiry
     * under the limit adds one retry and reloads: with currentRetrys at 0 through 4 it reloads,
     * and at 5 it stops, giving at most five reloads after the first load, with nothing shown if
     * all stall.
     */
    CountDownTimer createProgessTimeout(final InterstitialMessage message, final Intent intent) {
        return new CountDownTimer(2500, 2500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                if(currentRetrys < 5) {
                    // Preloading timed out, retry loading the web view
                    Logger.v("OLAL-Lib", "Webview preloading timed out.");
                    currentRetrys = currentRetrys + 1;
                    loadInterstitialWebview(message, intent);
                }
            }
        };
    }

    /**
     * Runs on the activity's UI thread, so the WebView and the timer are created there.
     */
    private void displayInterstitial(final Activity activity, final InterstitialMessage message, final Intent intent) {
        Logger.v("OLAL-Lib", "displayInterstitial: Display interstitial on android UI Thread..");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Reset active retrys and create new timer to monitor content loading.
                currentRetrys = 0;
                Logger.v("OLAL-Lib", "Attempting to create interstitial preload timer.");
                // The timer starts before the first load, so a page that never reports progress
                // still triggers a retry.
                preloadTimeout = createProgessTimeout(message, intent);
                Logger.v("OLAL-Lib", "Created interstitial preload timer");
                preloadTimeout.start();
                Logger.v("OLAL-Lib", "Started interstitial preload monitor.");
                loadInterstitialWebview(message, intent);
            }
        });
    }

    void loadInterstitialWebview(final InterstitialMessage message, final Intent intent) {
        Logger.v("OLAL-Lib", "displayInterstitial: Get activity from context..");
        // The host activity comes from settings, not from displayInterstitial's argument, so
        // timer-driven reloads use whichever activity is current.
        final Activity activity = settings.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String htmlContent = message.getHtmlContent();
                Logger.v("OLAL-Lib", "displayInterstitial: HTML content: " + htmlContent);

                // The previous attempt's view is destroyed, so only one preload WebView exists at
                // a time.
                if (preloadWebView != null) {
                    preloadWebView.destroy();
                }
                WebView webView = preloadWebView = new WebView(activity);

                webView.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        Logger.v("OLAL-Lib", "displayInterstitial: Webview progress changed: " + progress);
                        // Callbacks from a view that a later attempt replaced are ignored, so they
                        // cannot cancel or restart the newer attempt's timer.
                        if (view != preloadWebView) {
                            return;
                        }

                        // Every progress report stops the watchdog. Below, it is either done or
                        // restarted fresh, so the 2.5 s window counts from the last progress
                        // report, not from the start of the load. For example, progress 40 at 2 s
                        // allows a further 2.5 s.
                        preloadTimeout.cancel();

                        // At 100 no new timer is created, so the retry cycle ends here.
                        if (progress == 100) {
                            Logger.v("OLAL-Lib", "displayInterstitial: Webview progress done: " + progress);

                            // pass assets from intent to activity on start
                            intent.putExtra("htmlContent", htmlContent);
                            intent.putExtra("messageContent", message.getMessageContent());
                            intent.putExtra("pHash", message.getPhash());
                            // reuse the activity if it is already on top
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            // The extras are set before launch so the started activity can read
                            // them on start. setFlags above replaces the NEW_TASK flag from
                            // registerForAppOpen with SINGLE_TOP alone.
                            Logger.v("OLAL-Lib", "displayInterstitial: Start webview activity to display preloaded content..");
                            activity.startActivity(intent);
                        }
                        else
                        {
                            //Continue Timeout
                            preloadTimeout = createProgessTimeout(message, intent);
                            preloadTimeout.start();
                        }
                    }
                });

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Logger.w("OLAL-Lib", "Received error in web view client" + description);
                        // Same stale-view guard as in onProgressChanged.
                        if (view != preloadWebView) {
                            return;
                        }

                        // halt timer - loading complete even if error
                        preloadTimeout.cancel();
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        Logger.w("OLAL-Lib", "Received ssl error in web view client" + error);
                    }
                });
                Logger.v("OLAL-Lib", "displayInterstitial: loadDataWithBaseURL: Preload html content in webview..");

                // The asset base URL lets relative references in the HTML resolve against the
                // app's bundled assets.
                webView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Builds the body from settings and the URL from appKey, trackingId and placement label, then
     * posts asynchronously. Only a response with a non-empty "message" reaches
     * messageHandler.onSuccess; onFailure, onError, empty messages and JSON errors are logged
     * without calling the handler.
     */
    private void getInterstitial(Settings settings, String placement, final InterstitialMessageHandler messageHandler) {

        try {
            PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
            JSONObject jsonPayload = payloadBuilder.constructGetInterstitialBodyContent();

            Logger.d("OLAL-Lib", "getInterstitial: Build interstitial url..");
            String getInterstitialUrl = PribelixEndpoints.getInterstitialUrl(settings.getAppKey(), settings.getTrackingId(), placement);
            Logger.d("OLAL-Lib", "Get interstitial, Request: " + getInterstitialUrl + " Payload: " + jsonPayload.toString());

            httpClient.httpPost(getInterstitialUrl, jsonPayload, new HttpResponseHandler() {
                @Override
                public void onFailure(IOException e) {
                    Logger.e("OLAL-Lib", "Get interstitial response failure: " + e);
                }

                @Override
                public void onError(String responseData, int code) {
                    Logger.e("OLAL-Lib", "Get interstitial response error code: " + code + ": " + responseData);
                }

                @Override
                public void onResponse(String responseData) {
                    try {
                        JSONObject response = new JSONObject(responseData);
                        // A response like {"message":""} counts as no interstitial. A non-object
                        // value passes this check but makes getJSONObject throw, which lands in
                        // the catch below.
                        if (response.has("message") && !"".equals(response.getString("message"))) {
                            Logger.d("OLAL-Lib", "Get interstitial returned success: " + response.toString());
                            InterstitialMessage message =
                                    new InterstitialMessage(response.getJSONObject("message"));
                            messageHandler.onSuccess(message);
                        }
                        else {
                            Logger.d("OLAL-Lib", "Get interstitial returned empty response.");
                        }
                    }
                    catch (JSONException ex) {
                        Logger.e("OLAL-Lib", "Get interstitial, error parsing json response: " + ex);
                    }
                }
            });
        }
        catch (JSONException e) {
            // Raised while building the request body, before any network call.
            Logger.e("OLAL-Lib", "Get interstitial, failed to construct request payload: " + e);
        }
        catch (UnsupportedEncodingException e) {
            Logger.e("OLAL-Lib", "OLInterstitial, failed to construct url: " + e);
        }

    }

}
