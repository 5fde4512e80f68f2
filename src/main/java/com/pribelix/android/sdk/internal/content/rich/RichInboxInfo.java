package com.pribelix.android.sdk.internal.content.rich;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides persistence to track deletion queue of rich messages by identifier.
 */

public class RichInboxInfo {

    static final String RICH_INBOX_INFO_FILE = "RICH_INBOX_INFO_FILE";
    static final String RICH_MESSAGE_DELETES_KEY = "RICH_MESSAGE_DELETES_KEY";

    private SharedPreferences preferences;
    private Settings settings;

    /**
     * Flags for all tracking ids share one preferences string, shaped as
     * {"trackingId":{"messageId":true}}.
     */
    public RichInboxInfo(Context context, Settings settings) {
        this.preferences = context.getSharedPreferences(RICH_INBOX_INFO_FILE, Context.MODE_PRIVATE);
        this.settings = settings;
    }

    /**
     * Checks if the rich inbox message with the provided id is scheduled for deletion.
     *
     * @param id Rich message identifier.
     * @return Whether it is scheduled for deletion.
     */
    public boolean isFlaggedForDeletion(int id) {
        // Unknown ids and null values count as not flagged.
        boolean isFlaggedForDeletion = false;
        JSONObject scheduledDeletions = this.getFlaggedDeletions();
        try {
            String idString = Integer.toString(id);
            // only set check true when we have logged the message id as flagged
            if (!scheduledDeletions.isNull(idString)) {
                isFlaggedForDeletion = scheduledDeletions.getBoolean(idString);
            }
        } catch (JSONException e) {
            Logger.e("OLAL-Lib", e.toString());
        }
        return isFlaggedForDeletion;
    }

    /**
     * Adds a rich inbox message id to the list of messages scheduled for deletion.
     *
     * @param id Rich message identifier.
     */
    public void flagForDeletion(int id) {
        JSONObject scheduledDeletions = this.getFlaggedDeletions();
        try {
            // Read-modify-write of the whole set for the current tracking id.
            scheduledDeletions.put(Integer.toString(id), true);
        } catch (JSONException e) {
            Logger.e("OLAL-Lib", e.toString());
        }
        this.setFlaggedDeletions(scheduledDeletions);
    }

    /**
     * Replaces the whole flag set of the current tracking id and leaves the other tracking ids as
     * stored. apply() writes in the background.
     */
    public void setFlaggedDeletions(JSONObject scheduledDeletions) {
        try {
            JSONObject allScheduledDeletions = new JSONObject(preferences.getString(RICH_MESSAGE_DELETES_KEY, "{}"));
            allScheduledDeletions.put(settings.getTrackingId(), scheduledDeletions);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(RICH_MESSAGE_DELETES_KEY, allScheduledDeletions.toString());
            editor.apply();
        } catch (JSONException e) {
            Logger.e("OLAL-Lib", e.toString());
        }
    }

    /**
     * Returns a new object on each call, so changes persist only through setFlaggedDeletions. When
     * the tracking id has no entry, or the stored data cannot be parsed, an empty set is returned.
     */
    public JSONObject getFlaggedDeletions() {
        JSONObject scheduledDeletions;

        try {
            JSONObject allScheduledDeletions = new JSONObject(preferences.getString(RICH_MESSAGE_DELETES_KEY, "{}"));

            if (allScheduledDeletions.has(settings.getTrackingId())) {
                scheduledDeletions = allScheduledDeletions.getJSONObject(settings.getTrackingId());
            } else {
                scheduledDeletions = new JSONObject();
            }

        } catch (JSONException e) {
            Logger.e("OLAL-Lib", "Scheduled rich message deletion data is corrupted, reseting it's data.");
            scheduledDeletions = new JSONObject();
            // Dropped first, so setFlaggedDeletions starts from "{}" instead of the corrupt string.
            preferences.edit().remove(RICH_MESSAGE_DELETES_KEY).apply();
            this.setFlaggedDeletions(scheduledDeletions);
        }

        return scheduledDeletions;
    }

}
