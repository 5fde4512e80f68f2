/*
 * Carries one rich inbox message, built either from server JSON or from a database row. The JSON
 * constructor delegates to the row constructor with local id 0 and zero times, then overwrites
 * expiry and creation time with the server's values directly, so only the row path converts
 * seconds. Every field is set in a constructor and afterwards only read through the getters.
 */
package com.pribelix.android.sdk.rich;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One rich inbox message. Times are in milliseconds here, as the server sends them; the database
 * keeps seconds.
 */
public class RichMessage {

	private int localDbId;
	private String subjectLine;
	private String contentHtml;
	private String ctaButtonText;
	private String ctaButtonUrl;
	private String cardImageUrl;
	private String cardBackgroundColour;
	private String cardForegroundColour;
	private int messageId;
	private String phash;
	private boolean readStatus;
	private long expiry;
	private long createdAt;

	/**
	 * Builds a message from the server's JSON; it has no local id until it is stored.
	 */
	public RichMessage(JSONObject json) throws JSONException {
		// getString and getInt throw JSONException when subject_line, either card colour or id is
		// absent. The optString keys become "" when absent, and a missing "read" gives 0, so the
		// message starts unread.
		this(0, json.getString("subject_line"), json.optString("content"), json.optString("button_label"),
				json.optString("button_url"), json.optString("card_image_url"), json.getString("card_background_color"),
				json.getString("card_foreground_color"), json.getInt("id"), json.optString("phash"),
				json.optInt("read"), 0, 0);
		// The zero seconds passed above became 0 ms; these lines replace them with the server
		// values unscaled, and a missing key throws.
		expiry = json.getLong("expire_at");
		createdAt = json.getLong("created_at");
	}

	/**
	 * Builds a message from a database row, times given in seconds.
	 */
	public RichMessage(int localDbId, String subjectLine, String contentHtml, String ctaButtonText, String ctaButtonUrl,
			String cardImageUrl, String cardBackgroundColour, String cardForegroundColour, int messageId, String phash,
			int readStatus, long expirySeconds, long createdAtSeconds) {
		this.localDbId = localDbId;
		this.subjectLine = subjectLine;
		this.contentHtml = contentHtml;
		this.ctaButtonText = ctaButtonText;
		this.ctaButtonUrl = ctaButtonUrl;
		this.cardImageUrl = cardImageUrl;
		this.cardBackgroundColour = cardBackgroundColour;
		this.cardForegroundColour = cardForegroundColour;
		this.messageId = messageId;
		this.phash = phash;
		// Any nonzero value counts as read, so both 1 and -1 give true.
		this.readStatus = readStatus != 0;
		// Long arithmetic, so 90 stored seconds become 90000 ms here without int overflow.
		this.expiry = expirySeconds * 1000;
		this.createdAt = createdAtSeconds * 1000;
	}

	public int getLocalDbId() {
		return localDbId;
	}

	public String getSubjectLine() {
		return subjectLine;
	}

	public String getContentHtml() {
		return contentHtml;
	}

	public String getCtaButtonText() {
		return ctaButtonText;
	}

	public String getCtaButtonUrl() {
		return ctaButtonUrl;
	}

	public String getCardImageUrl() {
		return cardImageUrl;
	}

	public String getCardBackgroundColour() {
		return cardBackgroundColour;
	}

	public String getCardForegroundColour() {
		return cardForegroundColour;
	}

	public int getMessageId() {
		return messageId;
	}

	public String getPhash() {
		return phash;
	}

	public boolean isReadStatus() {
		return readStatus;
	}

	public long getExpiry() {
		return expiry;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	/**
	 * The subject line, which an OLRichMessageAdapter row shows.
	 */
	@Override
	public String toString() {
		return subjectLine;
	}
}
