package com.pribelix.android.sdk;

/**
 * Callback for the library's asynchronous calls, run on the main thread. Override the form the
 * call answers with: a split test result or a tag value.
 */
public abstract class OLAndroidAsyncResponseHandler {

    /**
     * @param response the split test variant, or the original text when the test failed
     */
    public void onSuccess(OLSplitTestReturnObject response) {
    }

    /**
     * @param value the value of the requested tag, or null when it could not be fetched
     */
    public void onSuccess(String value) {
    }
}
