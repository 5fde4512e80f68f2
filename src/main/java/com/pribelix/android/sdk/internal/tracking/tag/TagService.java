package com.pribelix.android.sdk.internal.tracking.tag;

import android.net.Uri;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.tracking.tag.TagType;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods to do with tracking tag.
 *
 */
public class TagService {

    private Settings settings;
    private HttpClient httpClient;
    private SessionService sessionService;

    public TagService(Settings settings, HttpClient httpClient, SessionService sessionService) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.sessionService = sessionService;
    }


    /**
     * Get Tag tracking value from the Pribelix platform.  Pass in tag and retrieve its value - if there is one assigned
     * @param key  key of tag required
     * @param responseHandler  handler to deal with Asynchronous response.  Returns a String value.
     */
    public void getTagValue(String key,OLAndroidAsyncResponseHandler responseHandler){
        Logger.d("OLAL-Lib", "OlAndroidLibrary: Get TagValue");
        try {
            // The key is percent-encoded so spaces, slashes and other reserved characters stay
            // inside one URL component, e.g. "my tag/1" becomes "my%20tag%2F1".
            String encodedKey = Uri.encode(key);
            String url = PribelixEndpoints.getTagUrl(settings.getAppKey(), settings.getTrackingId(), encodedKey);
            // Failures, error status codes and JSON errors are logged and reach the caller's
            // handler as a null value.
            httpClient.httpGet(url, new HttpResponseHandler() {
                @Override
                public void onFailure(final IOException e) {
                    Logger.e("OLAL-Lib", "OlAndroidLibrary: Get TagValue failure: " + e.getMessage());
                    responseHandler.onSuccess((String) null);
                }
                @Override
                public void onError(final String responseData, final int responseCode) {
                    Logger.e("OLAL-Lib", "OlAndroidLibrary: Get TagValue error code: " + responseCode + ", response: " + responseData);
                    responseHandler.onSuccess((String) null);
                }
                @Override
                public void onResponse(final String responseData) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(responseData);
                        // getString throws JSONException when the body has no "value" field. That
                        // case goes to the catch below, which passes a null value.
                        responseHandler.onSuccess(jsonObject.getString("value"));
                    } catch (JSONException e) {
                        Logger.e("OLAL-Lib", "OlAndroidLibrary: Get TagValue json error: " + e.getMessage());
                        responseHandler.onSuccess((String) null);
                    }
                }
            });
        }catch (Exception e){
            Logger.e("OLAL-Lib","OlAndroidLibrary: Exception generated while making Get TagValue call to Pribelix.");
        }
    }


    /**
     * Delete all tracking tags from the Pribelix platform.
     */
    public void deleteTagAll(){
        Logger.d("OLAL-Lib","OlAndroidLibrary: Get deleteAllTags");
        try {
            String URL = PribelixEndpoints.deleteTagUrl(settings.getAppKey(), settings.getTrackingId());
            Logger.v("OLAL-Lib", "OlAndroidLibrary: deleteAllTags URL " + URL);
            httpClient.httpDelete(URL);
        }catch (Exception e){
            Logger.e("OLAL-Lib","OlAndroidLibrary: Exception generated while making deleteAllTags call to Pribelix.");
        }
    }


    /**
     * Set tracking tags against this users (device and app combinations) against the Pribelix platform.
     *
     * @param key Key of the tag you wish to store.
     * @param value Value of the tag you wish to store.
     * @param tagType Data type of the tag
     */
    public void setTagValue(final String key, final String value, final TagType tagType){
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject payload = payloadBuilder.constructSetTagPayloadObject(key, value, tagType.toString(), settings
                .getPhash());
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.tagTrackingUpdateUrl,payload);
        } catch (Exception e) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP " +
                    "call to Pribelix.");
        }
    }


    /**
     * Allows multiple set tag calls to be made.
     *
     * @param tags list of JSON objects describing the tags
     */
    public void batchSetTag(final List<JSONObject> tags) {
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject payload = payloadBuilder.constructBatchSetTagPayloadObject(tags, settings.getPhash());
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.tagTrackingUpdateUrl, payload);
        } catch (Exception e) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP " +
                    "call to Pribelix.");
        }
    }

}
