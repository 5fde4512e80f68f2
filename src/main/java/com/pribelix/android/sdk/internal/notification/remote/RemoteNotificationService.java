/*
 * Registers or unregisters the device for push with the PribeLix server, and fetches a split-test
 * variant of a notification text. Each call reads shared state from Settings (device token,
 * previous token, phash, tracking id), builds a JSON body and posts it through HttpClient.
 * Registration and unregistration post without a response handler and only log exceptions. The
 * split-test call reports through the caller's handler: onSuccess gets either the server's variant
 * or a result carrying the original text.
 */
package com.pribelix.android.sdk.internal.notification.remote;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLSplitTestReturnObject;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationService {
    private Settings settings;
    private HttpClient httpClient;
    private SessionService sessionService;

    public RemoteNotificationService(Settings settings, HttpClient httpClient,
                                    SessionService sessionService) {
        super();
        this.settings = settings;
        this.httpClient = httpClient;
        this.sessionService = sessionService;
    }

    /**
     * Passes null for tags, so the register payload is built without a tag list.
     */
    public void registerDevice(String deviceToken) {
        registerDevice(deviceToken, null);
    }

    /**
     * Registers the device with PribeLix.
     * Call this to activate push communication to this device.
     **/
    public void registerDevice(String deviceToken, List<JSONObject> tags) {
        Logger.d("OLAL-Lib", "OlAndroidLibrary: Registering Device Token");
        // The token is saved in Settings before the payload is built and posted, so it stays
        // stored even when the post below throws.
        settings.setDeviceToken(deviceToken);

        String previousDeviceToken = settings.getPreviousDeviceToken();
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject payload = payloadBuilder.constructRegisterPayloadObject(deviceToken, previousDeviceToken, settings.getPhash(), tags);

        try {
            // No response handler is given, and any exception from the call is logged and
            // swallowed, so the caller never learns whether registration reached the server.
            httpClient.httpPost(PribelixEndpoints.pushUrl, payload);
        } catch (Exception e) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: Exception Caught", e);
        }
    }

    /**
     * Unregister the device from receiving any further push notifications sent
     * from the PribeLix server.
     * Call this when unregistering.
     *
     * @param deviceToken
     */
    public void unregisterUser(String deviceToken) {
        Logger.d("OLAL-Lib", "OlAndroidLibrary: UnRegister User called");

        // Same order as registration: store the token, read the previous one, then build the
        // payload with the phash. Both calls post to pushUrl, so only the payload tells the server
        // whether this is a register or an unregister.
        settings.setDeviceToken(deviceToken);

        String previousDeviceToken = settings.getPreviousDeviceToken();;
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject payload = payloadBuilder.constructUnRegisterPayloadObject(deviceToken, previousDeviceToken, settings.getPhash());

        try {
            httpClient.httpPost(PribelixEndpoints.pushUrl, payload);
        } catch (Exception e) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: Exception Caught", e);
        }
    }

    /**
     * Asks the PribeLix server for the split test variant of the notification text
     * and passes it to the response handler; on request failure, or when there is no variant, the
     * original text is passed.
     *
     * @param campaignToken
     * @param notificationMsgText
     */
    public void splitTestNotification(final String notificationMsgText, String campaignToken,
                                      final OLAndroidAsyncResponseHandler responseHandler) {
        Logger.d("OLAL-Lib", "OlAndroidLibrary: SplitTestNotification Send");
        // This outer try covers the text encoding and the JSON puts. If either fails, only a log
        // line is written and the handler is not called.
        try {
            // Requires Unicode processing
            String sendingText = URLEncoder.encode(notificationMsgText, "UTF-8")
                    .replace("+", "%20");

            JSONObject bodyContent = new JSONObject();
            // The text is sent percent-encoded. URLEncoder turns "Hi there!" into "Hi+there%21",
            // and the replace step gives "Hi%20there%21". A literal plus was already encoded as
            // "%2B", so the replace leaves it unchanged.
            bodyContent.put("pushtext", sendingText);
            bodyContent.put("campaigntoken", campaignToken);
            bodyContent.put("responsetype", "json");
            bodyContent.put("phash", settings.getPhash());
            bodyContent.put("trackingid", settings.getTrackingId());

            // Logs the whole body at verbose level, including the phash and tracking id.
            Logger.v("OLAL-Lib", "OlAndroidLibrary: SplitTestNotification content: " + bodyContent.toString());

            try {
                // The result comes back through the callbacks below, not as a return value.
                // notificationMsgText and responseHandler are final so the anonymous handler can
                // capture them.
                httpClient.httpPost(PribelixEndpoints.mdnABTestingUrl,
                        bodyContent, new HttpResponseHandler() {

                            @Override
                            public void onFailure(IOException e) {
                                Logger.w("OLAL-Lib", "OlAndroidLibrary: SplitTestNotification failure " + e);

                                showDefaultMessage();
                            }

                            @Override
                            public void onError(String responseData, int code) {
                                Logger.w("OLAL-Lib", "OlAndroidLibrary: SplitTestNotification error code " + code +
                                        ", content: " + responseData);

                                showDefaultMessage();
                            }

                            // Transport failures, error codes, empty answers and bad JSON all
                            // arrive here and reach the caller as onSuccess. The caller can tell
                            // the fallback from a variant only because the first field is null and
                            // both text fields hold the original message.
                            private void showDefaultMessage() {
                                OLSplitTestReturnObject defaultResult = new OLSplitTestReturnObject(null,
                                        notificationMsgText,
                                        notificationMsgText);
                                responseHandler.onSuccess(defaultResult);
                            }

                            @Override
                            public void onResponse(String responseData) {
                                Logger.d("OLAL-Lib", "OlAndroidLibrary: SplitTestNotification Success: "
                                        + responseData);

                                JSONObject response;
                                try {
                                    // A body that is not a JSON object throws JSONException, which
                                    // is caught below and leads to the fallback.
                                    response = new JSONObject(responseData);

                                    // An empty object means no variant, and the handler gets
                                    // the original text.
                                    if (response.toString().equals("{}")) {
                                        Logger.d("OLAL-Lib", "OlAndroidLibrary: SplitTestNotification did not return any results");
                                        showDefaultMessage();
                                    } else {
                                        // A missing key throws JSONException, which is logged,
                                        // and the handler gets the original text.
                                        OLSplitTestReturnObject variant = new OLSplitTestReturnObject(
                                                response.getString("phash"),
                                                response.getString("messagetext"),
                                                response.getString("messagecontent")
                                        );
                                        // The variant's three fields come straight from the
                                        // response keys phash, messagetext and messagecontent, in
                                        // that order.
                                        responseHandler.onSuccess(variant);
                                    }
                                } catch (JSONException ex) {
                                    Logger.e("OLAL-Lib", "OlAndroidLibrary: SplitTestNotification json error: "
                                            + ex.getMessage());
                                    showDefaultMessage();
                                }
                            }
                        });
            } catch (Exception e) {
                // A failure to start the request is logged, and the handler gets the original text.
                Logger.e("OLAL-Lib", "OlAndroidLibrary: Exception generated while making SplitTestNotification call to Pribelix.");
                // Builds the same fallback as showDefaultMessage inline, because that helper is
                // private to the anonymous handler and cannot be called from here.
                responseHandler.onSuccess(new OLSplitTestReturnObject(null, notificationMsgText, notificationMsgText));
            }

        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run. If it
            // does, the handler is never called.
            Logger.e("OLAL-Lib", "OlAndroidLibrary: UnsupportedEncodingException Exception in SplitTestNotification.");
        } catch (JSONException e) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: JSONException in SplitTestNotification.");
        }
    }
}
