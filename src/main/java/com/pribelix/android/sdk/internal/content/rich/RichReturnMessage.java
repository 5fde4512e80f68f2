package com.pribelix.android.sdk.internal.content.rich;

import com.pribelix.android.sdk.rich.RichMessage;

/**
 * SDK callback, called when a rich message is returned from the server.
 */
public interface RichReturnMessage {
    /**
     * Called with the message retrieved from the server.
     *
     * @param returnValue A message returned from the server.
     */
    void onSuccess(RichMessage returnValue);
}
