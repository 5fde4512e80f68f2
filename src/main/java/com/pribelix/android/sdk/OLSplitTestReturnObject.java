package com.pribelix.android.sdk;

/**
 * The result of a split test: the variant's phash, the text to show and its content.
 */
public class OLSplitTestReturnObject {

    private String phash;
    private String pushText;
    private String messageContent;

    public OLSplitTestReturnObject(String phash, String pushText, String messageContent) {
        this.phash = phash;
        this.pushText = pushText;
        this.messageContent = messageContent;
    }

    public String getPhash() {
        return phash;
    }

    public String getPushText() {
        return pushText;
    }
}
