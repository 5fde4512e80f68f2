/*
 * A bottom-docked, non-modal chat input dialog with a text field, a send button and extra tagged
 * buttons. Every user action is reported to Unity as one "code:payload" string sent to the object
 * and function given to kSetUnityParams. onCreate configures the window, then initComponents finds
 * the views by tag, then uiCreated wires the listeners. kShow sets the soft-input mode, shows the
 * dialog, which starts a NotifyThread over the button container, and shows or hides the keyboard;
 * hide cancels that thread. keyboardShowed records the believed keyboard state, so a hidden event
 * reaches Unity only after a shown one.
 */
package com.solberen.lab.chat;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.solberen.lab.R;
import com.solberen.lab.core.IActionHandler;
import com.solberen.lab.core.KBEditText;
import com.solberen.lab.core.UnityTool;

public class KChatBar extends KChatDialog implements View.OnClickListener, IActionHandler, TextView.OnEditorActionListener, View.OnTouchListener{
	static final String TAG = "KCHAT";
	protected String UnityObj, UnityFunc;
	protected KBEditText kInputText;
	protected Window win;
	protected ViewGroup kMainContainer;
	protected ViewGroup kButtonsContainer;
	protected Button kSendButton;
	/**
	 * When true, sending hides the keyboard and onEditorAction returns false instead of consuming
	 * the action.
	 */
	protected boolean bHideWithSend = false;
	/**
	 * When true, each send empties the input field after its text has been reported.
	 */
	protected boolean bAutoClear = true;
	protected NotifyThread notifyThread = null;
	/**
	 * Stays 0 until kShow picks a mode. onCreate applies whatever value is current when the dialog
	 * is first created.
	 */
	protected int softInputMode = 0;
	protected boolean keyboardShowed = false;

	/**
	 * Every Unity message starts with one of these codes. For example, tapping Send with "hi"
	 * typed sends "1:hi".
	 */
	final int AC_BTN_SEND = 1;
	final int AC_IME_SEND = 4;
	final int AC_IME_BACK_PRESS = 2;
	final int AC_CHATBAR_BACK_PRESS = 3;
	final int AC_PLUSBTN = 5;
	final int AC_POS_CHANGED = 6;
	final int AC_KEYBOARD_SHOWED = 7;
	final int AC_KEYBOARD_HIDDEN = 8;
	final int AC_ON_RESUME = 9;

	protected boolean inited = false;
	protected boolean bHideTouchOut = true;
	
	protected IKChatViewCreator viewCreator;
	
	public KChatBar(Context context){
		super(context);
	}
	/**
	 * The creator is given this bar as its click listener at construction time.
	 */
	public KChatBar(Context context, IKChatViewCreator creator){
		super(context);
		viewCreator = creator;
		if (viewCreator != null) {
			viewCreator.setViewOnClickListener(this);
		}
	}
	
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		win = this.getWindow();
		win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		win.setGravity(Gravity.LEFT | Gravity.BOTTOM);	
		// requestFeature must come before setContentView, which initComponents calls afterwards.
		// In the reverse order Android throws.
		win.requestFeature(Window.FEATURE_NO_TITLE); 
		win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		win.setBackgroundDrawableResource(android.R.color.transparent);
		// NOT_TOUCH_MODAL lets touches outside the bar reach the game underneath.
		// WATCH_OUTSIDE_TOUCH still delivers those touches here as ACTION_OUTSIDE.
		win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL); 
		win.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		win.setSoftInputMode(softInputMode);
		
		initComponents();
		uiCreated();
		// MATCH_PARENT is negative, so kSetSize uses the display width in pixels. A height of 0
		// leaves the WRAP_CONTENT height set above unchanged.
		kSetSize(WindowManager.LayoutParams.MATCH_PARENT, 0);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		Rect rect = new Rect();
        win.getDecorView().getHitRect(rect);
		// An outside touch only hides the keyboard, and only while bHideTouchOut is true. The
		// event is still passed on either way.
		if (bHideTouchOut && ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
				kShowKeyBoard(false);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	protected void initComponents(){
		this.setContentView(R.layout.chatbar);
		
		// The decor view's first child is the root of the inflated layout, and all tag lookups
		// search beneath it.
		kMainContainer = (ViewGroup)(((ViewGroup)win.getDecorView()).getChildAt(0));
		
		kButtonsContainer = (ViewGroup)kMainContainer.findViewWithTag("kTagButtonContainer");
		kSendButton = (Button)kMainContainer.findViewWithTag("kTagSendButton");
		
		// The tags must match the chatbar layout. A missing view gives null here, and that null
		// fails later at first use.
		kInputText = (KBEditText)kMainContainer.findViewWithTag("kTagInputText");
		kInputText.setOnTouchListener(this);

		// inited gates kShow(false) and onResume, so they never touch views before onCreate has
		// run.
		inited = true;
	}
		
	protected void kOnTextChanged(){
		String text = kGetInputText();
		// Send is enabled only while the field has at least one character.
		kSendButton.setEnabled((text != null)&&(text.length() > 0));
	}
	
	protected void uiCreated(){
		kInputText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		kInputText.handler = this;
		kInputText.setOnEditorActionListener(this);
		
		kInputText.addTextChangedListener(new TextWatcher() {				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// This runs after every edit, including text set through kSetText, so the send
				// button always follows the field.
				kOnTextChanged();
			}
		});
		kSendButton.setOnClickListener(this);
		View v;
		int n = kButtonsContainer.getChildCount();
		for (int i = 0; i < n; i++) {
			v = kButtonsContainer.getChildAt(i);
			// Every Button in the container other than Send is treated as a plus button, and its
			// tag is what Unity receives. Such a button needs a non-null tag, or
			// getTag().toString() throws.
			if (v instanceof Button && v != kSendButton) {
				Button btn = (Button)v;
				btn.setOnClickListener(this);				
				String tag = btn.getTag().toString();
				Log.i(TAG, tag);
			}
		}
	}
	
	public void SetHint(String hint)
	{
		if(kInputText != null)
		{
			kInputText.setHint(hint);
		}
	}
	
	public void kSetMaxChars(int max){
		if(kInputText != null)
		{
			// This replaces any earlier filters. max limits the number of characters the field
			// will accept.
			kInputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
		}
		
	}
	
	@Override
	public void onClick(View v) {
		if (v == kSendButton) {
			// The text is reported before kClear runs, so Unity receives what was typed before the
			// field is emptied.
			callUnity(AC_BTN_SEND);
			kClear();
			if (bHideWithSend) {
				this.kShowKeyBoard(false);
			}
		}
		else {
			// Plus buttons send the tag without the input text. For example, a button tagged
			// "photo" sends "5:photo".
			callUnity("" + AC_PLUSBTN + ":" + v.getTag().toString());
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the keyboard's own configured SEND action (no key event)
		// sends. Returning false lets the editor's default handling run: it sends an Enter key, which
		// reaches this listener again with its key event.
		if(event == null && actionId != EditorInfo.IME_ACTION_UNSPECIFIED && actionId == kInputText.getImeOptions())
		{
			callUnity(AC_IME_SEND);
			kClear();	
		}
		// With bHideWithSend false this returns true, which consumes the action so the keyboard
		// stays up.
		return !bHideWithSend;
	}
	@Override
	public void handleAction(int action, Object data, Object sender){
		// These are the handler's own action codes, not the AC_ values. 1 is treated as an IME
		// back press only while the keyboard is believed shown, and 9 forwards data as "6:data".
		switch (action) {
		case 1:			
		    {				
		    	if (keyboardShowed) imeBackPressed();
		    }
			break;
			
		case 9:
			callUnity(AC_POS_CHANGED + ":" + data);
		    	break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed(){	
		// Back does not close the dialog. It reports "3:" followed by the current input text.
		callUnity(AC_CHATBAR_BACK_PRESS);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event){
		if (v == kInputText) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				inputTextTouched();
			}
		}
		// Returning false lets the field still receive the touch, so focus and cursor placement
		// work as usual.
		return false;
	}
	
	public void kSetIMEAutoHideWithSend(boolean b){
		bHideWithSend = b;
	}
	
	public void kShowKeyBoard(boolean show){
		InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		Log.i("CHATBAR", "show keyboard:" + show);
		if (show){
			kInputText.requestFocus();
			imm.showSoftInput(kInputText, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
			
			keyBoardWillShow();
		}
		else{
			// Hiding goes through keyBoardWillHide, which sends "8:" only if keyboardShowed was
			// true, so repeated hides are reported once.
			imm.hideSoftInputFromWindow(kInputText.getWindowToken(), 0);
			kInputText.clearFocus();
			keyBoardWillHide();
		}
		
		keyboardShowed = show;
	}
	
	public void kClear(boolean clear){
		if (clear) {
			kSetText("");
		}
	}
	
	public void kClear(){
		kClear(bAutoClear);
	}
	
	public void kSetSize(int width, int height){
		Window win = this.getWindow();
		WindowManager.LayoutParams wp = win.getAttributes();
		
		// A positive width is used as pixels, a negative one such as MATCH_PARENT becomes the
		// display width, and 0 leaves the width unchanged. Only a positive height is applied. For
		// example, kSetSize(-1, 0) sets the width to widthPixels and keeps the current height.
		if (width > 0)
			wp.width = width;
		else if (width < 0){
			DisplayMetrics dm = new DisplayMetrics();
			win.getWindowManager().getDefaultDisplay().getMetrics(dm);
			wp.width = dm.widthPixels;
		}
		
		if (height > 0) {
			wp.height = height;
		}

		// Gravity is reapplied on every call so the bar stays docked at the bottom left.
		wp.gravity = Gravity.LEFT|Gravity.BOTTOM;
		win.setAttributes(wp);
	}
	
	public void kSetUnityParams(String unityObj, String unityFunc){
		UnityObj = unityObj;
		UnityFunc = unityFunc;
	}
	
	public void kSetAutoClear(boolean b){
		bAutoClear = b;
	}
	
	public void kSetText(String text){
		if (kInputText != null) {
			kInputText.setText(text);
		}
	}
	
	public void kSetButtonText(String text){
		if (kSendButton != null) {
			kSendButton.setText(text);
		}
	}
	
	public void kSetButtonTextWithTag(String tag, String text){
		// Unlike the text setters, this has no creation check. kButtonsContainer is null until
		// initComponents runs.
		View v = kButtonsContainer.findViewWithTag(tag);
		if (v != null && v instanceof Button) {
			((Button)v).setText(text);
		}
	}
	
	public void kSetButtonVisibilityWithTag(String tag, int visibility){
		View v = kButtonsContainer.findViewWithTag(tag);
		if (v != null && v instanceof Button) {
			v.setVisibility(visibility);
		}
	}

	public String kGetInputText() {
		// Before creation this returns "" rather than null.
		return kInputText!=null?kInputText.getText().toString():"";
	}
	public void kSetInputText(String text) {
		if (kInputText != null) {
			kInputText.setText(text);
		}
	}	

	public void kShow(boolean show, boolean shouldShowKeyBoard){
		if(show)
		{
			if (shouldShowKeyBoard) {
				// When the keyboard is wanted, only ADJUST_RESIZE is used. Otherwise STATE_HIDDEN
				// is added so the window opens without the keyboard.
				softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
			}
			else {
				softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
			}
			// The first show() creates the dialog and runs onCreate, which sets win. The mode is
			// then applied again so it holds on later shows too.
			show();
			if (win != null) {
				win.setSoftInputMode(softInputMode);
			}
			keyboardShowed = shouldShowKeyBoard;
			
			if (shouldShowKeyBoard) {
				keyBoardWillShow();
			}
			
			kShowKeyBoard(shouldShowKeyBoard);
			kOnTextChanged();
		}
		else
		{
			// Hiding before the first show is skipped, since the window and views do not exist
			// yet.
			if (inited) {
				hide();
				kShowKeyBoard(false);
			}
		}
	}
	
	@Override
	public void show(){
		// Outside touches never cancel the bar. They only hide the keyboard, through
		// dispatchTouchEvent.
		setCanceledOnTouchOutside(false);
		super.show();
		reLayout();
		
		startNotify();
	}
	@Override
	public void hide(){
		super.hide();
		
		endNotify();
	}
	
	/**
	 * Relayouts and reports "9:" to Unity, but only once the views exist.
	 */
	public void onResume(){
		if (inited) {
			reLayout();
			callUnity(AC_ON_RESUME, "");
		}
	}
	
	protected void inputTextTouched(){
		// Touching the field while the keyboard is believed hidden reports it as shown before the
		// IME actually appears.
		if(keyboardShowed == false)
		{
			keyBoardWillShow();
		}
	}
	
	protected void keyBoardWillShow(){
		if (notifyThread != null) {
			notifyThread.keyBoardWillShowed();
		}
		callUnity(AC_KEYBOARD_SHOWED, null);
		keyboardShowed = true;
	}
	protected void keyBoardWillHide(){
		if (notifyThread != null) {
			notifyThread.keyBoardWillHide();
		}
		// Unity hears "hidden" only after a "shown", which keeps the two events paired.
		if (keyboardShowed) {
			callUnity(AC_KEYBOARD_HIDDEN, null);
		}
		keyboardShowed = false;
	}
	
	protected void imeBackPressed(){
		keyBoardWillHide();
		callUnity(AC_IME_BACK_PRESS);
	}
	
	protected void callUnity(int type){
		// The int-only form attaches the current input text, for example "4:hello" for an IME
		// send.
		callUnity(type, kInputText.getText().toString());
	}
	protected void callUnity(int type, String payload){		
		// A null payload becomes empty, so the keyboard-shown message is just "7:".
		callUnity(type+":"+(payload!=null?payload:""));
	}
	protected void callUnity(String message){
		Log.i(TAG, "call Unity:"+message);
		UnityTool.UnitySendMessage(UnityObj, UnityFunc,message );
	}
	
	protected void startNotify()
	{
		// The old thread is cancelled before it is replaced, so each bar keeps at most one
		// NotifyThread.
		if (notifyThread != null)
		{
			notifyThread.cancel();
		}
		notifyThread = new NotifyThread(kButtonsContainer, this);
		notifyThread.start();		
	}
	public void endNotify()
	{
		if (notifyThread != null)
		{
			notifyThread.cancel();
		}
		notifyThread = null;
	}
	
	public void onTest(){
		kMainContainer.requestLayout();
	}
	public void reLayout(){
		kMainContainer.requestLayout();
	}
	
}
