package com.pribelix.android.sdk.rich;

import java.util.List;

/**
 * Callback of a rich inbox sync: the stored messages once synced, or the reason it failed.
 */
public interface RichMessagesResponseHandler {

	void onSuccess(List<RichMessage> richMessages);

	void onFailure(String error);
}
