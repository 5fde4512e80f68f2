package com.pribelix.android.sdk.rich.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pribelix.android.sdk.internal.log.Logger;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An async task which retrieves images from associated rich card image URLs, using the memory
 * cache when the image is already cached and downloading it otherwise.
 */
class CardImageRetriever extends AsyncTask<String, Void, Bitmap> {

	/* The handler to call back to once image retrieved */
	private ImageHandler imageHandler;

	/**
	 * Called on the UI thread with null when the URL is empty, the request fails or is not
	 * successful, or the body cannot be decoded.
	 */
	interface ImageHandler {

		public void onReceivedImage(Bitmap bmp);
	}

	public CardImageRetriever(ImageHandler imageHandler) {
		super();
		this.imageHandler = imageHandler;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bmp;
		// Only the first URL is used.
		String url = params[0];

		if (url == null || "".equals(url)) {
			bmp = null;
		} else {
			bmp = ImageCache.getBitmapFromMemCache(url);
			if (bmp == null) {
				OkHttpClient client = new OkHttpClient();
				client.setRetryOnConnectionFailure(true);
				// Only the read timeout is changed; the connect timeout keeps the client default.
				client.setReadTimeout(10, TimeUnit.SECONDS);
				Request request = new Request.Builder().url(url).build();
				try {
					// Return the received image
					Response response = client.newCall(request).execute();
					if (response.isSuccessful()) {
						bmp = BitmapFactory.decodeStream(response.body().byteStream());
						if (bmp != null) {
							// Only decoded bitmaps are cached, so a failed URL is tried again next
							// time.
							ImageCache.addBitmapToMemoryCache(url, bmp);
						}
					} else {
						bmp = null;
					}
					response.body().close();
				} catch (IOException e) {
					Logger.e("OLAL-Lib", "Failed to retrieve image: " + e.getMessage(), e);
					bmp = null;
				}
			}
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		this.imageHandler.onReceivedImage(bmp);
	}
}
