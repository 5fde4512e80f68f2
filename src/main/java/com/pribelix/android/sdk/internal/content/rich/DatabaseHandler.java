/*
 * Stores rich inbox messages in one SQLite table, with a local id assigned by SQLite and a unique
 * remote message id. Each public method opens the database, runs one statement and closes it
 * again. Timestamps arrive in milliseconds and are stored and compared in seconds.
 * getRichMessageFromDB reads columns by position, so COLUMN_NAMES order and the column order that
 * SELECT * returns must both match the CREATE statement. Raising the schema version drops and
 * rebuilds the table, losing stored messages.
 */
package com.pribelix.android.sdk.internal.content.rich;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pribelix.android.sdk.rich.RichMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 2;
    // Database Name
    private static final String DATABASE_NAME = "rich_message_database";
    // Messages table name
    private static final String TABLE_NAME = "messages";
    // Messages table column names
    private static final String KEY_ID = "id";
    private static final String KEY_SUBJECT = "subject_line";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_LABEL = "button_label";
    private static final String KEY_URL = "button_url";
    private static final String KEY_CARD_IMAGE_URL = "card_image_url";
    private static final String KEY_CARD_BACKGROUND_COLOR = "card_background_color";
    private static final String KEY_CARD_FOREGROUND_COLOR = "card_foreground_color";
    /**
     * Unique in the schema, so a second insert with the same remote id is rejected.
     */
    private static final String KEY_MSG_ID = "remote_message_id";
    private static final String KEY_PHASH = "phash";
    private static final String KEY_READ = "read_state";
    /**
     * Both timestamps are held as whole seconds since the epoch.
     */
    private static final String KEY_EXPIRATION = "expire_at";
    private static final String KEY_CREATED = "created_at";

    /**
     * The order matches the CREATE statement and the positional reads in getRichMessageFromDB;
     * reordering one requires reordering all three.
     */
    private static final String[] COLUMN_NAMES = {
            KEY_ID,
            KEY_SUBJECT,
            KEY_CONTENT,
            KEY_LABEL,
            KEY_URL,
            KEY_CARD_IMAGE_URL,
            KEY_CARD_BACKGROUND_COLOR,
            KEY_CARD_FOREGROUND_COLOR,
            KEY_MSG_ID,
            KEY_PHASH,
            KEY_READ,
            KEY_EXPIRATION,
            KEY_CREATED
    };

    /**
     * read_state is stored as 1 for read and 0 for unread.
     */
    static final int TRUE = 1;
    static final int FALSE = 0;

    public DatabaseHandler(Context context) {
        // The version number drives SQLiteOpenHelper: a stored lower version triggers onUpgrade on
        // first open.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // An INTEGER PRIMARY KEY column aliases the SQLite rowid, so it is assigned automatically
        // when an insert leaves it out.
        String CREATE_MESSAGES_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_SUBJECT + " TEXT,"
                + KEY_CONTENT + " TEXT,"
                + KEY_LABEL + " TEXT,"
                + KEY_URL + " TEXT,"
                + KEY_CARD_IMAGE_URL + " TEXT,"
                + KEY_CARD_BACKGROUND_COLOR + " TEXT,"
                + KEY_CARD_FOREGROUND_COLOR + " TEXT,"
                + KEY_MSG_ID + " INTEGER UNIQUE,"
                + KEY_PHASH + " TEXT,"
                + KEY_READ + " INTEGER,"
                + KEY_EXPIRATION + " INTEGER,"
                + KEY_CREATED + " INTEGER" + ")";
        db.execSQL(CREATE_MESSAGES_TABLE);
    }

    /**
     * Drops every stored row; no data is carried across versions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Create tables again
        onCreate(db);
    }

    /**
     * The local id is left out so SQLite assigns it, and new messages start unread. db.insert
     * returns -1 rather than throwing when the unique remote id already exists, and that result is
     * not checked, so a duplicate is silently skipped.
     */
    public void addMessage(RichMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();

        // timestamps are stored in seconds
        long createdAt = message.getCreatedAt() / 1000;
        // Integer division drops the milliseconds; for example, 90500 ms becomes 90 s.
        long expiresAt = message.getExpiry() / 1000;

        ContentValues values = new ContentValues();
        values.put(KEY_SUBJECT, message.getSubjectLine());
        values.put(KEY_CONTENT, message.getContentHtml());
        values.put(KEY_LABEL, message.getCtaButtonText());
        values.put(KEY_URL, message.getCtaButtonUrl());
        values.put(KEY_CARD_IMAGE_URL, message.getCardImageUrl());
        values.put(KEY_CARD_BACKGROUND_COLOR, message.getCardBackgroundColour());
        values.put(KEY_CARD_FOREGROUND_COLOR, message.getCardForegroundColour());
        values.put(KEY_MSG_ID, message.getMessageId());
        values.put(KEY_PHASH, message.getPhash());
        values.put(KEY_READ, FALSE);
        values.put(KEY_CREATED, createdAt);
        values.put(KEY_EXPIRATION, expiresAt);
        // Inserting Row
        if (db != null) {
            db.insert(TABLE_NAME, null, values);
            db.close(); // Closing database connection
        }
    }

    /**
     * Looks up by local id and returns null when no row matches. The finally block closes the
     * cursor and the database on the return path too.
     */
    public RichMessage getMessage(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_NAME, COLUMN_NAMES, KEY_ID + "=?",
                        new String[]{String.valueOf(id)}, null, null, null, null);
                if (null != cursor && cursor.moveToFirst()) {
                    return getRichMessageFromDB(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
                db.close();
            }
        }
        return null;

    }

    /**
     * The remote id is unique, so at most one row can match; returns null when none does.
     */
    public RichMessage getMessageUsingRemoteId(int messageId) {

        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_NAME, COLUMN_NAMES, KEY_MSG_ID + "=?",
                        new String[]{String.valueOf(messageId)}, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return getRichMessageFromDB(cursor);
                }
            } finally {
                if (cursor != null) cursor.close();
                db.close();
            }
        }
        return null;

    }

    /**
     * Newest first by created_at, so the first row is the latest; an empty table leaves message
     * null.
     */
    public RichMessage getLatestMessage() {

        String selectQuery = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + KEY_CREATED + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        RichMessage message = null;
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    message = getRichMessageFromDB(cursor);
                    return message;
                }
            } finally {
                if (cursor != null) cursor.close();
                db.close();
            }
        }
        return message;
    }

    /**
     * Same ordering as getLatestMessage; an empty table yields an empty list, never null.
     */
    public List<RichMessage> getAllMessages() {
        List<RichMessage> messageList = new ArrayList<RichMessage>();
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + KEY_CREATED + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        RichMessage message = getRichMessageFromDB(cursor);
                        messageList.add(message);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
                db.close();
            }
        }
        return messageList;
    }

    /**
     * Positions follow the CREATE order: 0 is the local id, 8 the remote id, 10 the read flag, and
     * 11 and 12 the expiry and created seconds.
     */
    private RichMessage getRichMessageFromDB(Cursor cursor) {
        return new RichMessage(
                cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getInt(8),
                cursor.getString(9),
                cursor.getInt(10),
                cursor.getInt(11),
                cursor.getInt(12)
        );
    }

    /**
     * Matches on the local id and returns the number of rows changed: 1 normally, 0 if the id is
     * absent, or -1 if no database was obtained.
     */
    public int setMessageAsRead(RichMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();
        int result = -1;

        ContentValues values = new ContentValues();
        values.put(KEY_READ, TRUE);
        // updating row
        if (db != null) {
            result = db.update(TABLE_NAME, values,
                    KEY_ID + " = ?",
                    new String[]{String.valueOf(message.getLocalDbId())});
            db.close();
        }
        return result;
    }

    /**
     * Mirror of setMessageAsRead, writing FALSE instead of TRUE.
     */
    public int setMessageAsUnread(RichMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();
        int result = -1;

        ContentValues values = new ContentValues();
        values.put(KEY_READ, FALSE);
        // updating row
        if (db != null) {
            result = db.update(TABLE_NAME, values,
                    KEY_ID + " = ?",
                    new String[]{String.valueOf(message.getLocalDbId())});
            db.close();
        }
        return result;
    }

    // Deleting single message
    public void deleteMessage(RichMessage msg) {
        // Deletes by local id; an id with no row deletes nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.delete(TABLE_NAME, KEY_ID + " = ?",
                    new String[]{String.valueOf(msg.getLocalDbId())});
            db.close();
        }
    }

    /**
     * Counts by loading every row and reading the cursor size; returns -1 only if no database was
     * obtained.
     */
    public int getTableCount() {
        String countQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        int count = -1;

        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(countQuery, null);
                count = cursor.getCount();
            } finally {
                if (cursor != null) cursor.close();
                db.close();
            }
        }
        return count;
    }

    /**
     * Produces {"notification":[{"id":remoteId,"read":0 or 1},...]}, ordered by remote id from
     * highest to lowest. A row whose JSON put fails is skipped, and an empty table gives
     * {"notification":[]}.
     */
    public JSONObject getAllForHash() {
        // Build up JSON array/list
        JSONArray notifications = new JSONArray();
        // Remote message id and read state of every message
        String selectQuery = "SELECT " + KEY_MSG_ID + ", " + KEY_READ + " FROM " + TABLE_NAME + " ORDER BY " + KEY_MSG_ID + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        try {
                            JSONObject notification = new JSONObject();
                            notification.put("id", cursor.getInt(0));
                            notification.put("read", cursor.getInt(1));
                            notifications.put(notification);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
                db.close();
            }
        }
        JSONObject inboxState = new JSONObject();
        try {
            inboxState.put("notification", notifications);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return inboxState;
    }

    /**
     * Remote ids only, newest first by created_at.
     */
    public List<Integer> getAllRemoteIds() {
        List<Integer> list = new ArrayList<Integer>();
        String selectQuery = "SELECT " + KEY_MSG_ID + " FROM " + TABLE_NAME + " ORDER BY " + KEY_CREATED + " DESC";
        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null) {
            Cursor cursor = null;
            try {

                cursor = db.rawQuery(selectQuery, null);
                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        list.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
                db.close();
            }
        }
        return list;
    }

    /**
     * Compares against the current time in seconds. With now at 1000500 ms, the cutoff is 1000, so
     * a row expiring at 999 is deleted and one at 1000 is kept. A stored expiry of 0 is always
     * below the cutoff.
     */
    public void deleteAllExpiredMessages() {
        Date date = new Date();
        SQLiteDatabase db = this.getWritableDatabase();
        // Expire date is stored internally in seconds
        if (db != null) {
            db.delete(TABLE_NAME, KEY_EXPIRATION + " < " + date.getTime() / 1000, null);
            db.close(); // Closing database connection
        }
    }

    /**
     * Counts rows whose read_state is 0 by loading them all; returns -1 only if no database was
     * obtained.
     */
    public int getUnreadCount() {

        String countQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_READ + " = " + FALSE + "";
        SQLiteDatabase db = this.getReadableDatabase();
        int unreadCount = -1;
        if (db != null) {
            Cursor cursor = db.rawQuery(countQuery, null);
            unreadCount = cursor.getCount();
            cursor.close();
            db.close();
        }

        return unreadCount;
    }

}
