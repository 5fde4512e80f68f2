/*
 * Keeps a local database of rich messages in step with the server and records reads and deletions
 * both locally and on the server. getMessagesFromPribelix sends an MD5 of the local table with a
 * state request; in the callback each listed message is matched to a stored one by remote id,
 * unknown ones are fetched or, if deleted here before, deleted on the server again, and stored
 * messages the server did not list are removed. Each method opens its own DatabaseHandler and
 * closes it before returning, and the optional adapter is refreshed after changes. RichInboxInfo
 * remembers local deletions between syncs, so a flagged message is not downloaded again.
 */
package com.pribelix.android.sdk.rich;

import android.content.Context;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.content.rich.DatabaseHandler;
import com.pribelix.android.sdk.internal.content.rich.GetMessagesResponseHandler;
import com.pribelix.android.sdk.internal.content.rich.RichInboxInfo;
import com.pribelix.android.sdk.internal.content.rich.RichMessageService;
import com.pribelix.android.sdk.internal.content.rich.RichReturnMessage;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RichMessageUtility {

	/**
	 * Optional; while null, syncs and downloads change the database but refresh no list.
	 */
	private OLRichMessageAdapter richMessageAdapter;
	private Context context;
	private Settings settings;
	private RichInboxInfo richInboxInfo;
	private RichMessageService richMessageService;
	
	public RichMessageUtility(Context context) {
		this.context = context;
		settings = Settings.getInstance(context);
		// Holds the flagged-deletion ids written by deleteFromDB and read and replaced by the sync
		// callback.
		richInboxInfo = new RichInboxInfo(context, settings);
		richMessageService = new RichMessageService(HttpClient.getInstance(context));
	}
	
	public void setArrayAdapter(OLRichMessageAdapter adapter) {
		this.richMessageAdapter = adapter;
	}
    
	public void getMessagesFromPribelix() {
        getMessagesFromPribelix(null);
	}

	/**
	 * The response handler is optional; all database work runs in the callback passed to
	 * richInboxGetState, not in this method.
	 */
	public void getMessagesFromPribelix(final RichMessagesResponseHandler responseHandler) {
		final String hash = getTableHash();
		Logger.d("OLAL-Lib", "DB Hash is: " + hash);
		final String appKey = settings.getAppKey();
		final String userId = settings.getTrackingId();

        final GetMessagesResponseHandler getMessagesResponseHandler = new GetMessagesResponseHandler() {
			@Override
			public void onSuccess(List<JSONObject> responses) {
				DatabaseHandler db = new DatabaseHandler(context);
				try {
					// A null list leaves the table and the flagged deletions untouched; the
					// handler just receives what is stored.
					if (responses==null) {
						if (responseHandler != null) {
							responseHandler.onSuccess(db.getAllMessages());
						}
                    } else {

						// Starts as every stored remote id; handleMessageFromServer removes each
						// id the server lists, so what remains is stored but unlisted, e.g. stored
						// 5, 7 and 9 with 5 and 9 listed leaves 7 to delete.
						List<Integer> remoteIds = db.getAllRemoteIds();
						JSONObject messagesMarkedForDeletion = new JSONObject();

						for(JSONObject result : responses) {
							handleMessageFromServer(result, db, remoteIds, messagesMarkedForDeletion);
						}

						// Remaining remote ids are candidates for deletion.
						for (Integer remoteId : remoteIds) {
							RichMessage richMessage = db.getMessageUsingRemoteId(remoteId);
							db.deleteMessage(richMessage);
						}

						if (richMessageAdapter !=null) {
							richMessageAdapter.refresh(db.getAllMessages());
							richMessageAdapter.notifyDataSetChanged();
						}

						if (responseHandler != null) {
							// Renew database connection.
							DatabaseHandler renewedDb = new DatabaseHandler(context);

							// Reads through a fresh connection, then closes it; the outer db is
							// still closed in the finally block.
							responseHandler.onSuccess(renewedDb.getAllMessages());
							renewedDb.close();
						}

						// Records the ids deleted on the server in this pass as the flagged
						// deletions.
						richInboxInfo.setFlaggedDeletions(messagesMarkedForDeletion);
					}
				} finally {
					// Runs even if a callback throws, so the connection opened for this response
					// is always closed.
					db.close();
				}
			}

			@Override
			public void onFailure(String error) {
				if(responseHandler != null) {
					responseHandler.onFailure(error);
				}
			}

			// Handles one entry: unknown and flagged ids are deleted on the server, other unknown
			// ids are fetched and stored, and known ids are taken off the deletion list and have
			// their read state synced. A JSONException is logged and the entry skipped.
			private void handleMessageFromServer(JSONObject result, DatabaseHandler db, List<Integer> remoteIds, JSONObject messagesMarkedForDeletion) {
				try {
					String messageIdString = result.getString("id");
					int messageId = Integer.valueOf(messageIdString);

					RichMessage richMessage;
					richMessage = db.getMessageUsingRemoteId(messageId);
					if (richMessage == null) {
						if (richInboxInfo.isFlaggedForDeletion(messageId)) {
							richMessageService.deleteMessage(messageId, userId, appKey);
							messagesMarkedForDeletion.put(messageIdString, true);
						} else {
							richMessageService.richMessageGet(messageIdString, userId, appKey, new RichReturnMessage() {
								@Override
								public void onSuccess(RichMessage richMessage) {
									// Opens its own connection, since the outer one is closed once
									// onSuccess returns.
									DatabaseHandler hdb = new DatabaseHandler(context);
									try {
										hdb.addMessage(richMessage);
										if (richMessageAdapter != null) {
											richMessageAdapter.refresh(hdb.getAllMessages());
											richMessageAdapter.notifyDataSetChanged();
										}
									} finally {
										hdb.close();
									}
								}
							});
						}
					} else {
						// Boxing matters: List.remove(int) would remove by index, while
						// remove(Integer) removes the matching id.
						remoteIds.remove(Integer.valueOf(richMessage.getMessageId()));
						// Read state flows both ways: read on the server marks it read locally;
						// read only locally is pushed to the server.
						if (result.getInt("read")!=0) {
							db.setMessageAsRead(richMessage);
						} else if (richMessage.isReadStatus()) {
							richMessageService.updateMessageReadStatus(messageId, userId, appKey);
						}
					}
				} catch (JSONException e) {
					Logger.e("OLAL-Lib", "OLRichLibrary: JSON Error in GetState: " + e);
				}
			}
		};
		richMessageService.richInboxGetState(userId, appKey, hash, getMessagesResponseHandler);
	}

	public void deleteMessageFromDB(RichMessage richMessage) {
		deleteFromDB(richMessage);
		// Logs the event against the message's phash after the local and server deletion.
		OlAndroidLibrary.getInstance(context).registerAppEvent("Delete", "Rich Message Deleted", richMessage.getPhash());
	}

    public void deleteMessageFromDB(RichMessage richMessage, String clientsOwnDeviceUUID) {
        deleteFromDB(richMessage);
        OlAndroidLibrary.getInstance(context).registerAppEventForDevice(clientsOwnDeviceUUID, "Delete", "Rich Message Deleted", richMessage.getPhash());
    }

	/**
	 * Deletes on the server and locally, then flags the id so a later sync that still lists it
	 * deletes it on the server instead of downloading it again.
	 */
	private void deleteFromDB(RichMessage richMessage) {
		DatabaseHandler db = new DatabaseHandler(context);
		richMessageService.deleteMessage(richMessage.getMessageId(), settings.getTrackingId(), settings.getAppKey());
		db.deleteMessage(richMessage);
		db.close();
		richInboxInfo.flagForDeletion(richMessage.getMessageId());
	}

	public void openMessage(RichMessage richMessage) {
		// The server is told on every open; the event name depends on the read state before the
		// local update below, so a second open gives Re-Read.
		richMessageService.updateMessageReadStatus(richMessage.getMessageId(), settings.getTrackingId(), settings.getAppKey());
		
		if (richMessage.isReadStatus()) {
			OlAndroidLibrary.getInstance(context).registerAppEvent("Re-Read", "Rich Message Re-Read", richMessage.getPhash());
		} else {
			OlAndroidLibrary.getInstance(context).registerAppEvent("Read", "Rich Message Opened", richMessage.getPhash());			
		}
		
		DatabaseHandler db = new DatabaseHandler(context);
		db.setMessageAsRead(richMessage);
		db.close();
	}

    public void openMessage(RichMessage richMessage, String clientsOwnDeviceUUID) {
        // Same as the single-argument open, but the event is registered against the given device
        // id.
        richMessageService.updateMessageReadStatus(richMessage.getMessageId(), settings.getTrackingId(), settings.getAppKey());

        if (richMessage.isReadStatus()) {
            OlAndroidLibrary.getInstance(context).registerAppEventForDevice(clientsOwnDeviceUUID, "Re-Read", "Rich Message Re-Read", richMessage.getPhash());
        } else {
            OlAndroidLibrary.getInstance(context).registerAppEventForDevice(clientsOwnDeviceUUID, "Read", "Rich Message Opened", richMessage.getPhash());
        }

        DatabaseHandler db = new DatabaseHandler(context);
        db.setMessageAsRead(richMessage);
        db.close();
    }
	
	public RichMessage getMessageForDisplay(int id) {
		DatabaseHandler db = new DatabaseHandler(context);
		RichMessage richMessage = db.getMessage(id);
		db.close();
		return richMessage;
	}
	
	public int getLatestMessageId() {
		DatabaseHandler db = new DatabaseHandler(context);
		RichMessage richMessage = db.getLatestMessage();
		// Reading the latest message also marks it as read; the local row id is returned, not the
		// remote id.
		db.setMessageAsRead(richMessage);
		db.close();
		return richMessage.getLocalDbId();
	}	
	
	public void removeExpiredMessages() {
		DatabaseHandler db = new DatabaseHandler(context);
		db.deleteAllExpiredMessages();
		db.close();
	}	
	
	public List<RichMessage> getAll() {
		DatabaseHandler db = new DatabaseHandler(context);
		List<RichMessage> richMessages = db.getAllMessages();
		db.close();
		return richMessages;
	}

	/**
	 * The hash covers the JSON form of every stored message, so any change to that JSON changes
	 * it.
	 */
	public String getTableHash() {
		DatabaseHandler db = new DatabaseHandler(context);
		JSONObject hashList = db.getAllForHash();
		db.close();
		Logger.d("OLAL-Lib", "OLRichLibrary: GetState JSON String: " + hashList.toString());
		return md5(hashList.toString());
	}
	
	public static int getUnreadCount(Context context) {
		DatabaseHandler db = new DatabaseHandler(context);		
		int unreadCount = db.getUnreadCount();
		db.close();		
		return unreadCount;	
	}	
	
	/**
	 * Returns lowercase hex, two digits per byte with the high nibble first, e.g. byte 0xA3 gives
	 * "a3", so 16 digest bytes give 32 characters; null if MD5 is not available. The string is
	 * encoded with the platform default charset.
	 */
	private String md5(String s) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(s.getBytes());
	        byte[] digestBytes = digest.digest();
	        int len = digestBytes.length;
	        // Capacity is two characters per digest byte.
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	            sb.append(Character.forDigit((digestBytes[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(digestBytes[i] & 0x0f, 16));
	        }
	        return sb.toString();
		} catch (NoSuchAlgorithmException nsae) {
			Logger.e("OLAL-Lib", "OLRichLibrary: Error Generating MD5: " + nsae);
			return null;
		}
	}
	
}
