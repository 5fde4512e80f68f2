/*
 * Forwards analytics and crash-log calls to the GATA SDK through static methods that share one
 * Activity set by Init. Each call does nothing until Init has stored a non-null Activity, so calls
 * made before Init are silently dropped. Most methods post their SDK call to that Activity's UI
 * thread, which lets callers on any thread reach the SDK there.
 */
package com.solberen.doamobile.gata;

import android.app.Activity;

import com.gata.android.gatasdkbase.GATAAgent;
import com.gata.android.gatasdkbase.GATACrashHandler;

public class GATA {
	/**
	 * Shared by all the other methods; it stays null until Init runs, and isContextExist checks it
	 * before any work is posted.
	 */
	static Activity context = null;

	public static void Init(Activity mContext)
	{
		context = mContext;
	}

	public static boolean isContextExist() {
		return context != null;
	}

	public static void registDeviceToken(final String deviceToken)
	{
		if(isContextExist()) {
			// runOnUiThread runs the task at once if the caller is already on the UI thread and
			// queues it otherwise, which is why the arguments are captured as final.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GATAAgent.registDeviceToken(deviceToken);
				}
			});
		}
	}

	public static void gaeaLogin(final String gaeaId, String loginType) {
		if(isContextExist()) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GATAAgent.gaeaLogin(gaeaId);
				}
			});
		}
	}

	public static void roleCreate(final String accountId, final String serverId) {
		if(isContextExist()) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GATAAgent.roleCreate(accountId, serverId);
				}
			});
		}
	}

	public static void roleLogin(final String accountId, final String serverId, final int levelId) {
		if(isContextExist()) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GATAAgent.roleLogin(accountId, serverId, levelId);
				}
			});
		}
	}

	public static void roleLogout(final String accountId) {
		if(isContextExist()) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GATAAgent.roleLogout();
				}
			});
		}
	}

	public static void setLevel(final String accountId, final int level) {
		if(isContextExist()) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GATAAgent.setLevel(level);
				}
			});
		}
	}

	public static void onRecharge(final String transactionId, final String goodsId, final String currencyAmount, final String currencyType, final String payChannel, final int orderStatus) {
		if(isContextExist()) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	public static void log(final String log) {
		if(isContextExist()) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// context is static and Init can reassign it between posting and running, so
					// it is checked again before use.
					if (context != null) {
						GATACrashHandler.getInstance().initBaseData(context, log);
					}
				}
			});
		}
	}

	/**
	 * Unlike the two-argument overload, this one calls the SDK directly on the caller's thread and
	 * does not post to the UI thread.
	 */
	public static void setEvent(final String event)
	{
		if(isContextExist()) {
			GATAAgent.setEvent(event);
		}
	}

	public static void setEvent(final String event, final String content)
	{
		if(isContextExist()) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GATAAgent.setEvent(event, content);
				}
			});
		}
	}
}
