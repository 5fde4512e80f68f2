package com.pribelix.android.sdk.internal.network;

import android.content.Context;
import android.os.Handler;

import com.pribelix.android.sdk.internal.log.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Responsible for http communication with servers.
 */
public final class HttpClient {
	private final static String METHOD_POST = "POST";
	private final static String METHOD_GET = "GET";
	private final static String METHOD_PUT = "PUT";
	private final static String METHOD_DELETE = "DELETE";
	private static final MediaType APPLICATION_FORM_URL_ENCODED = MediaType
			.parse("application/x-www-form-urlencoded; charset=utf-8");
	private static final MediaType APPLICATION_JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Looked up by reflection. When this class is absent, isRunningTest stays false and the test
	 * hooks never run.
	 */
	public static final String TEST_CONTEXT_CLASS_NAME = "com.pribelix.android.sdk.test.TestContext";
	/**
	 * In seconds, applied through setReadTimeout.
	 */
	private static final long READ_TIMEOUT = 10;

	private OkHttpClient httpClient;
	private static HttpClient instance;
	// TODO review this hack
	private boolean isRunningTest = false;
	private Context context;

	/**
	 * Private instance constructor
	 * 
	 * @param context
	 */
	private HttpClient(Context context) {
		this.context = context;

		httpClient = new OkHttpClient();
		httpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
		httpClient.setRetryOnConnectionFailure(true);
		checkIfTestMode(context);
	}

	/**
	 * Returns the instance of this <code>HTTPClient</code>
	 */
	public static HttpClient getInstance(Context context) {
		if (instance == null) {
			// The first caller's context is kept for the life of the process; contexts passed on
			// later calls are ignored.
			instance = new HttpClient(context);
		}
		return instance;
	}

	/**
	 * Flags test mode when the given context is the test context
	 * 
	 * @param context
	 * TODO review this hack again
	 */
	private void checkIfTestMode(Context context) {
		try {
			// ClassNotFoundException means there is no test context on the classpath, so the flag
			// stays false.
			Class<?> testContextClass = Class.forName(TEST_CONTEXT_CLASS_NAME);
			if (context != null && testContextClass.isInstance(context)) {
				this.isRunningTest = true;
			}

		} catch (ClassNotFoundException e) {
			// ignore
		}
	}

	/**
	 * Performs a POST http call with the payload then running the response
	 * through the response handler
	 * 
	 * @param url
	 * @param payload
	 */
	public void httpPostWithPayload(String url, JSONObject payload) {
		httpPost(true, url, payload, null);
	}

	/**
	 * Performs a POST http call with the payload then running the response
	 * through the response handler
	 * 
	 * @param url
	 * @param payload
	 * @param responseHandler
	 */
	public void httpPostWithPayload(String url, JSONObject payload, HttpResponseHandler responseHandler) {
		httpPost(true, url, payload, responseHandler);
	}

	/**
	 * Performs a POST http call then running the response through the response
	 * handler
	 * 
	 * @param url
	 * @param payload
	 */
	public void httpPost(String url, JSONObject payload) {
		httpPost(false, url, payload, null);
	}

	/**
	 * Performs a POST http call then running the response through the response
	 * handler
	 * 
	 * @param url
	 * @param payload
	 * @param responseHandler
	 */
	public void httpPost(String url, JSONObject payload, HttpResponseHandler responseHandler) {
		httpPost(false, url, payload, responseHandler);
	}

	/**
	 * POST HTTP call, sending the payload either as a url encoded form
	 * parameter or as a JSON body
	 * 
	 * @param payloadRequestParam
	 * @param url
	 * @param payload
	 * @param responseHandler
	 */
	private void httpPost(boolean payloadRequestParam, final String url, final JSONObject payload,
			final HttpResponseHandler responseHandler) {
		// payload must not be null, since it is serialized before anything else is checked.
		String dataStr = payload.toString();
		Logger.d("OLAL-Lib", "HTTP POST request [URL: " + url + ", Payload: " + dataStr + "]");

		RequestBody reqBody;

		// Form mode sends a single field, e.g. {"a":1} becomes payload=%7B%22a%22%3A1%7D.
		// Otherwise the raw JSON is the body.
		if (payloadRequestParam) {
			try {
				reqBody = RequestBody.create(APPLICATION_FORM_URL_ENCODED, "payload="
						+ URLEncoder.encode(dataStr, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support. If this path is taken
				// anyway, nothing is sent and the handler is never called.
				Logger.e("OLAL-Lib", "Failed to URL encode payload for HTTP POST call.");
				return;
			}
		} else {
			reqBody = RequestBody.create(APPLICATION_JSON, dataStr);
		}

		// Every request gets a fresh random uuid header, so retries through these methods carry
		// different values.
		Request request = new Request.Builder().url(url).post(reqBody).addHeader("uuid", UUID.randomUUID().toString())
				.build();

		Callback responseHandlerWrapped = buildCallbackWrapper(METHOD_POST, url, responseHandler);

		// TODO review this test hack
		if (isRunningTest) {
			// Runs before the call is enqueued. If the hook fails it throws, and the request is
			// never sent.
			testRequest(url, dataStr);
		}

		Call call = httpClient.newCall(request);
		// Asynchronous: this returns before any response, and the handler runs later on the main
		// thread.
		call.enqueue(responseHandlerWrapped);
	}

	/**
	 * Performs a GET http call and discards the response
	 * 
	 * @param url
	 */
	public void httpGet(String url) {
		httpGet(url, null, null);
	}

	/**
	 * Performs a GET http call and runs the response through the response
	 * handler
	 * 
	 * @param url
	 * @param responseHandler
	 */
	public void httpGet(String url, HttpResponseHandler responseHandler) {
		httpGet(url, null, responseHandler);
	}

	/**
	 * Performs a GET http call with url encoded JSON payload appended to the
	 * query parameters in the URL and runs the response through the response
	 * handler
	 * 
	 * @param url
	 * @param payload
	 * @param responseHandler
	 */
	// TODO respect Logger settings in Debug
	public void httpGet(String url, JSONObject payload, HttpResponseHandler responseHandler) {
		Logger.d("OLAL-Lib", "HTTP GET request [URL: " + url
				+ ((payload != null) ? (", Payload: " + payload.toString()) : "") + "]");
		if (payload != null) {
			try {
				// Appends with '?', so url is expected to have no query string yet.
				url = url + "?payload=" + URLEncoder.encode(payload.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.e("OLAL-Lib", "Failed to URL encode payload for HTTP GET call.");
				return;
			}
		}

		Request request = new Request.Builder().url(url).get().addHeader("uuid", UUID.randomUUID().toString()).build();

		// The wrapper receives the URL with the encoded payload, so response logs show the full
		// query.
		Callback responseHandlerWrapped = buildCallbackWrapper(METHOD_GET, url, responseHandler);

		// TODO review this test hack
		if (isRunningTest) {
			// GET sends no body, so the test hook records null data and the payload appears only
			// in the URL.
			testRequest(url, null);
		}

		Call call = httpClient.newCall(request);
		call.enqueue(responseHandlerWrapped);
	}

	/**
	 * Performs a PUT http call with the payload as a form parameter
	 * 
	 * @param url
	 * @param payload
	 * @param responseHandler
	 */
	public void httpPutWithPayload(String url, JSONObject payload, HttpResponseHandler responseHandler) {
		httpPut(true, url, payload, responseHandler);
	}

	/**
	 * Performs a PUT http call with the payload as a form parameter
	 * 
	 * @param url
	 * @param payload
	 */
	public void httpPutWithPayload(String url, JSONObject payload) {
		httpPut(true, url, payload, null);
	}

	/**
	 * Performs a PUT http call with a JSON body
	 * 
	 * @param url
	 * @param payload
	 * @param responseHandler
	 */
	public void httpPut(String url, JSONObject payload, HttpResponseHandler responseHandler) {
		httpPut(false, url, payload, responseHandler);
	}

	/**
	 * Performs a PUT http call with a JSON body
	 * 
	 * @param url
	 * @param payload
	 */
	public void httpPut(String url, JSONObject payload) {
		httpPut(false, url, payload, null);
	}

	/**
	 * PUT HTTP call
	 * 
	 * @param payloadRequestParam
	 * @param url
	 * @param payload
	 * @param responseHandler
	 */
	public void httpPut(boolean payloadRequestParam, final String url, final JSONObject payload,
			final HttpResponseHandler responseHandler) {

		// payload must not be null; the same form/JSON choice as POST applies.
		String dataStr = payload.toString();
		Logger.d("OLAL-Lib", "HTTP PUT request [URL: " + url + ", Payload: " + dataStr + "]");
		RequestBody reqBody;

		if (payloadRequestParam) {
			try {
				reqBody = RequestBody.create(APPLICATION_FORM_URL_ENCODED, "payload="
						+ URLEncoder.encode(dataStr, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Logger.e("OLAL-Lib", "Failed to URL encode payload for HTTP POST call.");
				return;
			}
		} else {
			reqBody = RequestBody.create(APPLICATION_JSON, dataStr);
		}

		Request request = new Request.Builder().url(url).put(reqBody).addHeader("uuid", UUID.randomUUID().toString())
				.build();

		Callback responseHandlerWrapped = buildCallbackWrapper(METHOD_PUT, url, responseHandler);

		// TODO review this test hack
		if (isRunningTest) {
			testRequest(url, dataStr);
		}

		Call call = httpClient.newCall(request);
		call.enqueue(responseHandlerWrapped);
	}

	/**
	 * Performs a DELETE http call and discards the response
	 * 
	 * @param url
	 */
	public void httpDelete(String url) {
		httpDelete(url, null);
	}

	/**
	 * Performs a DELETE http call and runs the response through the response
	 * handler
	 * 
	 * @param url
	 * @param responseHandler
	 */
	public void httpDelete(String url, HttpResponseHandler responseHandler) {
		Logger.d("OLAL-Lib", "HTTP DELETE request [URL: " + url + "]");

		Request request = new Request.Builder().url(url).delete().addHeader("uuid", UUID.randomUUID().toString())
				.build();

		// DELETE sends no body, so only the URL is logged and recorded.
		Callback responseHandlerWrapped = buildCallbackWrapper(METHOD_DELETE, url, responseHandler);

		// TODO review this test hack
		if (isRunningTest) {
			testRequest(url, null);
		}

		Call call = httpClient.newCall(request);
		call.enqueue(responseHandlerWrapped);
	}

	/**
	 * Wraps http callback in a handler that is run on the UI thread
	 */
	// TODO make Pribelix use response on the UI thread in listeners?
	private Callback buildCallbackWrapper(final String action, final String url,
			final HttpResponseHandler responseHandler) {
		// OkHttp invokes these callbacks on a background thread. Both outcomes are reposted to the
		// main looper of the stored context, so handlers may touch the UI.
		return new Callback() {
			// TODO review this hack
			// TODO respect Logger settings in Debug
			@Override
			public void onFailure(final Request request, final IOException e) {
				// Covers transport failures only (no HTTP response). Non-2xx responses arrive in
				// onResponse instead.
				Handler mainHandler = new Handler(context.getMainLooper());
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Logger.e("OLAL-Lib", "HTTP " + action + " response failure [URL: "
								+ request.urlString() + "] Error: + " + e.getMessage());
						if (responseHandler != null) {
							responseHandler.onFailure(e);
						}
					}
				});

			}

			// TODO review this hack
			// TODO further handle errors
			// TODO respect Logger settings in Debug
			@Override
			public void onResponse(final Response response) throws IOException {
				// Read here on the background thread because string() does I/O and the body can be
				// consumed only once. The posted Runnable uses this copy.
				final String responseBody = response.body().string();
				// Run callback on the UI thread
				Handler mainHandler = new Handler(context.getMainLooper());
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						// isSuccessful means a 2xx code. Other codes go to onError with the body
						// and code; 304 is logged as a warning and all others as errors.
						if (!response.isSuccessful()) {
							if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
								Logger.w("OLAL-Lib", "HTTP " + action + " unexepected response [Code: "
										+ response.code() + ", URL: " + url + ", Response: " + responseBody + "]");
							} else {
								Logger.e("OLAL-Lib", "HTTP " + action + " unexepected response [Code: "
										+ response.code() + ", URL: " + url + ", Response: " + responseBody + "]");
							}
							if (responseHandler != null) {
								responseHandler.onError(responseBody, response.code());
							}
						} else {
							// Only successful responses are recorded for the test context.
							if (isRunningTest) {
								testResponse(response.code(), responseBody);
							}
							Logger.d("OLAL-Lib", "HTTP " + action + " response success [URL: " + url
									+ ", Response: " + responseBody + "]");
							if (responseHandler != null) {
								responseHandler.onResponse(responseBody);
							}
						}
					}
				});

			}
		};
	}

	/**
	 * Invokes addServerRequest on the stored context, which is a TestContext whenever
	 * isRunningTest is set. Any reflection failure is rethrown unchecked.
	 */
	private void testRequest(String url, String data) {
		try {
			Class<?> testContextClass = Class.forName(TEST_CONTEXT_CLASS_NAME);
			Method method = testContextClass.getMethod("addServerRequest", String.class, String.class);
			method.invoke(context, url, data);
		} catch (Exception e) {
			throw new RuntimeException("Failed to add request to test context", e);
		}
	}

	private void testResponse(int code, String data) {
		try {
			Class<?> testContextClass = Class.forName(TEST_CONTEXT_CLASS_NAME);
			// Looks up the Integer.class signature; the int code is autoboxed on invoke.
			Method method = testContextClass.getMethod("addServerResponse", Integer.class, String.class);
			method.invoke(context, code, data);
		} catch (Exception e) {
			throw new RuntimeException("Failed to add response to test context", e);
		}
	}
}
