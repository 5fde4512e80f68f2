package com.pribelix.android.sdk.internal.content.rich;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.rich.RichMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the rich inbox which holds the rich messages sent to users.
 * Provides access to a set of methods to interact with the rich inbox
 * REST API.
 */
public class RichMessageService {

    private HttpClient httpClient;

    /**
     * All four calls go through this client. The service keeps no other state, so one instance can
     * serve any user or appkey passed in per call.
     */
    public RichMessageService(HttpClient client) {
        httpClient = client;
    }

    /**
     * Delete a rich message by marking it as deleted on the server.
     *
     * @param notification_id The Id for the specific rich message to be deleted.  (Int).
     * @param trackingId      Current user trackingId.
     * @param appkey          The appkey for the project.
     */
    public void deleteMessage(
            final int notification_id,
            String trackingId,
            String appkey
    ) {
        // The PUT result is not observed and nothing is reported back to the caller. If building
        // the payload throws, no request is sent.
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonPayload.put("notification_id", notification_id);
            jsonPayload.put("appkey", appkey);
            jsonPayload.put("tracking_id", trackingId);
            httpClient.httpPutWithPayload(PribelixEndpoints.richInboxMarkDeleteUrl, jsonPayload);
        } catch (JSONException je) {
            Logger.e("OLAL-Lib", "OLRichLibrary: JSON Error in DeleteMessage: " + je);
        }
    }

    /**
     * Update message read status. This will mark the rich message as read on the server.
     *
     * @param notification_id The id for the specific rich message to be updated  (Int).
     * @param trackingId      Current user trackingId.
     * @param appkey          The appkey for the project.
     */
    public void updateMessageReadStatus(
            final int notification_id,
            String trackingId,
            String appkey
    ) {
        // Same contract as deleteMessage: no result reaches the caller, and a payload error means
        // no PUT is sent.
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonPayload.put("notification_id", notification_id);
            jsonPayload.put("appkey", appkey);
            jsonPayload.put("tracking_id", trackingId);
            httpClient.httpPutWithPayload(PribelixEndpoints.richInboxMarkReadUrl, jsonPayload);
        } catch (JSONException je) {
            Logger.e("OLAL-Lib", "OLRichLibrary: JSON Error in UpdateMessageRead: " + je);
        }
    }

    /**
     * Get rich message inbox state. The locally stored hash is sent to the server; the rich messages
     * are passed to the response handler as a list, or null when the server reports no changes.
     *
     * @param tracking_id Current user trackingId.
     * @param appkey      The appkey for the project.
     * @param state_hash  The locally stored rich message hash.
     */
    public void richInboxGetState(
            final String tracking_id,
            final String appkey,
            final String state_hash,
            final GetMessagesResponseHandler responseHandler
    ) {

        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("tracking_id", tracking_id);
            jsonPayload.put("appkey", appkey);
            jsonPayload.put("state_hash", state_hash);

            Logger.d("OLAL-Lib", "OLRichLibrary: GetState JSON toString: " + jsonPayload.toString());

            httpClient.httpGet(PribelixEndpoints.richInboxCheckStateUrl, jsonPayload, new HttpResponseHandler() {
                @Override
                public void onFailure(IOException e) {
                    Logger.e("OLAL-Lib", "OLRichLibrary: GetState Failure " + e + ": " + e);
                    responseHandler.onFailure(
                            "Failure occured when fetching rich messages. Error: " + e.getMessage()
                    );
                }

                @Override
                public void onError(String responseData, int code) {
                    // A 304 is reported as success with null, not as a failure. Callers must tell
                    // null (no change) apart from an empty list (an inbox with no messages).
                    if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        Logger.d("OLAL-Lib", "No new rich content from server");
                        responseHandler.onSuccess(null);
                    } else {
                        Logger.e("OLAL-Lib", "OLRichLibrary: GetState Error, code: " + code + ", data: " + responseData);
                        responseHandler.onFailure(
                                "Error occured while fetching rich messages. HTTP error code: " + code + ", response: " + responseData
                        );
                    }
                }

                @Override
                public void onResponse(String responseData) {
                    Logger.d("OLAL-Lib", "OLRichLibrary: GetState Success: " + responseData);
                    // A body without a "notification" array, or one that fails to parse, is
                    // reported through onFailure.
                    try {
                        JSONObject response = new JSONObject(responseData);
                        ArrayList<JSONObject> rows = new ArrayList<>();

                        Logger.d("OLAL-Lib", "OLRichLibrary: Response String: " + response.getJSONArray("notification"));

                        JSONArray notifications = response.getJSONArray("notification");
                        Logger.d("OLAL-Lib", "OLRichLibrary: Array Length: " + notifications.length());
                        // Rows are added as they are, in server order. An empty array gives an
                        // empty list, never null.
                        for (int i = 0; i < notifications.length(); i++) {
                            JSONObject row = notifications.getJSONObject(i);
                            rows.add(row);
                        }
                        responseHandler.onSuccess(rows);
                    } catch (JSONException je) {
                        Logger.d("OLAL-Lib", "OLRichLibrary: GetState Success JSON Error: " + je);
                        responseHandler.onFailure("Error occured while parsing rich messages: " + je.getMessage());
                    }
                }
            });
        } catch (JSONException je) {
            Logger.e("OLAL-Lib", "OLRichLibrary: JSON Error in GetState: " + je);
        }
    }

    /**
     * Fetch a rich message from the server. The fetched rich message is passed to the response handler.
     *
     * @param notification_id The id for the specific rich message to be fetched.
     * @param trackingId      Current user trackingId.
     * @param appkey          The appkey for the project.
     */
    public void richMessageGet(
            final String notification_id,
            String trackingId,
            String appkey,
            final RichReturnMessage responseHandler
    ) {
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("tracking_id", trackingId);
            jsonPayload.put("appkey", appkey);
            // Here the id is sent as a JSON string, while the delete and read calls send it as a
            // JSON number.
            jsonPayload.put("notification_id", notification_id);

            Logger.d("OLAL-Lib", "OLRichLibrary: GetOne PayLoad: " + jsonPayload.toString());

            // Only a parsed message is reported. Transport failures and error codes are only
            // logged, and RichReturnMessage has no failure callback, so the caller hears nothing
            // on those paths.
            httpClient.httpGet(PribelixEndpoints.richInboxGetMessageUrl, jsonPayload, new HttpResponseHandler() {
                @Override
                public void onFailure(IOException e) {
                    Logger.e("OLAL-Lib", "OLRichLibrary: Get Rich Message Error: " + e);
                }

                @Override
                public void onError(String responseData, int code) {
                    Logger.e("OLAL-Lib", "OLRichLibrary: Get Rich Message Error, code:" + code + ": data: " + responseData);
                }

                @Override
                public void onResponse(String responseData) {
                    Logger.d("OLAL-Lib", "OLRichLibrary: GetOne Success: " + responseData);
                    try {
                        // If the body does not parse, or RichMessage rejects it with a
                        // JSONException, it is logged and the handler is not called.
                        JSONObject response = new JSONObject(responseData);
                        RichMessage message = new RichMessage(response);
                        responseHandler.onSuccess(message);
                    } catch (JSONException je) {
                        Logger.e("OLAL-Lib", "Json error in parsing get rich message response", je);
                    }
                }
            });
        } catch (JSONException je) {
            Logger.d("OLAL-Lib", "OLRichLibrary: JSON Error in Get One: " + je);
        }
    }
}
