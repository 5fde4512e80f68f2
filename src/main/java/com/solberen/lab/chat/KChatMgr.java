/*
 * Singleton that owns one KChatBar and turns numbered action codes into calls on it. handleMessage
 * switches on the message's what, using these codes, and reads arguments from a KMessageParams in
 * obj. chatBar is set by initWithChatBar or initWithCreator, and it must be set before
 * setUnityParams or the forwarding setters, which use it without a null check. Pausing closes the
 * bar, and resuming relayouts it and reports window focus to the Unity activity.
 */
package com.solberen.lab.chat;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.KMessageParams;
import com.solberen.lab.core.UnityTool;

public class KChatMgr extends KBaseMgr {
	private static KChatMgr instance;
	/**
	 * These values are matched against msg.what in handleMessage. CANCEL_CHATBAR and CALL_RELAYOUT
	 * sit apart from the 1-10 range.
	 */
	final int OPEN_CHATBAR = 1;
	final int CLOSE_CHATBAR = 2;
	final int SHOW_KEYBOARD = 3;
	final int SET_MAXCHAR = 4;
	final int SET_TEXT = 5;
	final int SET_BTN_TEXT = 6;
	final int SET_SIZE = 7;
	final int SET_PLUS_BTN_TEXT = 8;
	final int SET_PLUS_BTN_VISIBILITY = 9;
	final int SET_HINT = 10;
	final int CANCEL_CHATBAR = 101;
	final int CALL_RELAYOUT = 1000;	
	
	/**
	 * Stays null until one of the init methods runs.
	 */
	public KChatBar chatBar;
	private KChatMgr(){
	}
	public static KChatMgr getInstance(){
		if (instance == null) {
			instance = new KChatMgr();
		}
		return instance;
	}
	
	public void initWithChatBar(KChatBar chatBar){
		mInited = true;
		this.chatBar = chatBar;
	}
	
	public void initWithCreator(IKChatViewCreator creator){
		mInited = true;
		Activity activity = UnityTool.getActivity();
		// The Unity activity is the dialog's context. The dialog's window is not built until the
		// bar is first shown.
		chatBar = new KChatBar(activity, creator);
	}
	
	public void setAutoClear(boolean b){
		chatBar.kSetAutoClear(b);
	}
	public void setIMEAutoHideWithSend(boolean b){
		chatBar.kSetIMEAutoHideWithSend(b);
	}
	public String getInputText() {
		return chatBar.kGetInputText();
	}
	public void setInputText(String text) {
		chatBar.kSetInputText(text);
	}
	
	@Override
	public void callAction(int action, String[] params) throws Exception {
		super.callAction(action, params);	
	}
	@Override
    public void setUnityParams(String unityMessageObj, String unityMessageFunc){
		super.setUnityParams(unityMessageObj, unityMessageFunc);
		// Both the base manager and the bar get the same target, so the bar's messages reach the
		// same Unity object.
		chatBar.kSetUnityParams(unityMessageObj, unityMessageFunc);
	}

	public void reLayout() throws Exception {
		callAction(CALL_RELAYOUT, null);
	}
	
	@Override
	public void handleMessage(Message msg) {
		KMessageParams kp = (KMessageParams)msg.obj; 
		switch (msg.what) {
		case OPEN_CHATBAR:
			// The boolean says whether the keyboard should open along with the bar.
			chatBar.kShow(true, kp.getBoolean());
			break;
		case CLOSE_CHATBAR:
			// Closing hides the bar but keeps it for reuse, unlike CANCEL_CHATBAR, which dismisses
			// it.
			chatBar.kShow(false, false);
			break;
		case SHOW_KEYBOARD:
			chatBar.kShowKeyBoard(kp.getBoolean());
			break;
		case SET_MAXCHAR:
			chatBar.kSetMaxChars(kp.getInt());
			break;
		case SET_TEXT:
			chatBar.kSetText(kp.getString());
			break;
		case SET_BTN_TEXT:
			chatBar.kSetButtonText(kp.getString());
			break;
		case SET_SIZE:
			// Width comes first and height second, following kSetSize's rules for positive,
			// negative and zero values.
			chatBar.kSetSize(kp.getInt(0), kp.getInt(1));
			break;
		case SET_PLUS_BTN_TEXT:
			chatBar.kSetButtonTextWithTag(kp.getString(0), kp.getString(1));
			break;
		case SET_PLUS_BTN_VISIBILITY:
			// The int is a View visibility constant such as View.GONE.
			chatBar.kSetButtonVisibilityWithTag(kp.getString(0), kp.getInt(1));
			break;
		case SET_HINT:
			chatBar.SetHint(kp.getString());
			break;
		case CALL_RELAYOUT:
			chatBar.reLayout();
			break;
		case CANCEL_CHATBAR:
			{
				// The notify thread is stopped before the dialog goes away.
				chatBar.endNotify();
				// make the decor view visible again before dismissing the chat bar
				Window win = KChatMgr.getInstance().chatBar.getWindow();
				if(win != null)
				{
					View decor = win.getDecorView();
					if(decor != null)
					{
						if(decor.getVisibility() == View.GONE)
							decor.setVisibility(View.VISIBLE);
					}
				}
				
				chatBar.dismiss();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPause(){
		try {
			// Pausing hides the bar and the keyboard.
			callAction(CLOSE_CHATBAR, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume(){
		if (chatBar != null) {
			chatBar.onResume();
			// After the bar relayouts and reports "9:", the Unity activity is told its window has
			// focus again.
			UnityTool.getActivity().onWindowFocusChanged(true);
		}
	}	
	/**
	 * Dismisses on the calling thread without going through handleMessage. Like CANCEL_CHATBAR,
	 * it stops the bar's notify thread first.
	 */
	public void Dismiss()
	{
		// The null check makes Dismiss harmless before either init method has run.
		if (chatBar != null) {			
			chatBar.endNotify();
			chatBar.dismiss();
		}
	}
}
