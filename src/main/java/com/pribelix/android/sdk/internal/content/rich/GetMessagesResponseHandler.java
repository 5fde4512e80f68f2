package com.pribelix.android.sdk.internal.content.rich;

import java.util.List;

import org.json.JSONObject;

/**
 * SDK callback of the inbox state request: one {"id","read"} object per message the server lists,
 * null when the server reports no change.
 */
public interface GetMessagesResponseHandler {

    void onSuccess(List<JSONObject> responses);

    void onFailure(String error);
}
