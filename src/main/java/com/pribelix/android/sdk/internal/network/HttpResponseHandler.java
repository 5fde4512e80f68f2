package com.pribelix.android.sdk.internal.network;

import java.io.IOException;

/**
 * Receives the outcome of an HttpClient call on the main thread.
 */
public interface HttpResponseHandler {

	/**
	 * The request got no HTTP response.
	 */
	void onFailure(IOException e);

	/**
	 * The server answered with a status code outside 2xx.
	 */
	void onError(String responseData, int code);

	/**
	 * The server answered with a 2xx status code.
	 */
	void onResponse(String responseData);
}
