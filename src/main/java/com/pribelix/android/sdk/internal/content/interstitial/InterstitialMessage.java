package com.pribelix.android.sdk.internal.content.interstitial;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interstitial content the server returns for a placement: the HTML to show, the message
 * content and the phash that events on it are registered with.
 */
public class InterstitialMessage {

    private String htmlContent;
    private String messageContent;
    private String phash;

    /**
     * The HTML is required; a message without it throws JSONException.
     */
    public InterstitialMessage(JSONObject message) throws JSONException {
        htmlContent = message.getString("htmlcontent");
        messageContent = message.optString("messagecontent");
        phash = message.optString("phash");
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public String getPhash() {
        return phash;
    }
}
