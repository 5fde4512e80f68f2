/*
 * Tests the chat bar by acting as Unity. Each test starts the app through StartTest.start, points
 * the chat manager's Unity callbacks at "ChatObj.OnChat" and clears the startup logs. It then
 * drives the bar through numbered callAction codes or by touching the bar's views, which it finds
 * by tag. It reads Unity's messages back from the "Unity" log tag as "code:text" strings. unity()
 * reads and then clears the log, so each call sees only what arrived after the previous call.
 */
package com.solberen.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.solberen.doamobile.DoamActivity;
import com.solberen.doamobile.StartTest;
import com.solberen.lab.chat.KChatMgr;
import com.solberen.lab.core.KBEditText;
import com.solberen.lab.core.KBaseMgr;
import com.solberen.lab.core.KMessageParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Unity drives the chat bar that DoamActivity inits and reads "code:text" back. */
@RunWith(RobolectricTestRunner.class)
public class ChatBarTest {
    ActivityController<DoamActivity> app;
    KChatMgr mgr;

    @Before
    public void startApp() {
        app = StartTest.start();
        mgr = KChatMgr.getInstance();
        // unity() rejects any "Unity" log entry that does not start with this object and method
        // pair.
        mgr.setUnityParams("ChatObj", "OnChat");
        // Without this, the first unity() call in a test would also see messages logged during
        // startup.
        ShadowLog.clear();
    }

    static void idle() {
        // Runs only tasks that are already due, not delayed ones; tests that need delayed work use
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void act(int code, String... params) throws Exception {
        mgr.callAction(code, params);
        idle();
    }

    /** What Unity received since the last call, as the payloads of "ChatObj.OnChat(...)". */
    static List<String> unity() {
        List<String> got = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Fails with the stray message as its text if anything else was logged under "Unity".
            assertTrue(item.msg, item.msg.startsWith("ChatObj.OnChat("));
            // 15 is the length of "ChatObj.OnChat(", and the last character drops the closing
            // parenthesis: "ChatObj.OnChat(1:hello)" gives "1:hello".
            got.add(item.msg.substring(15, item.msg.length() - 1));
        }
        // Clears every tag, not just "Unity", so the next call sees only newer entries.
        ShadowLog.clear();
        return got;
    }

    <T extends View> T view(String tag) {
        // The cast to T is unchecked, so a wrong view type fails with ClassCastException at the
        // caller; a missing tag gives null.
        return mgr.chatBar.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void opensTypesAndSends() throws Exception {
        act(1, "false");
        assertTrue(mgr.chatBar.isShowing());
        KBEditText input = view("kTagInputText");
        Button send = view("kTagSendButton");
        // Send stays disabled while the field is empty and becomes enabled once it holds text.
        assertFalse(send.isEnabled());

        input.setText("hello");
        assertTrue(send.isEnabled());
        assertTrue(unity().get(0).startsWith("6:")); // the bar's position once shown
        send.performClick();
        // By default a send empties the field; sendOptionsKeepTextAndHideKeyboard turns that off.
        assertEquals("", mgr.getInputText());
        assertFalse(send.isEnabled());

        mgr.setInputText("again");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The send button reports code 1 and the keyboard's send action reports code 4. The
        // earlier unity() call already consumed the "6:" message, so only the two sends are left.
        assertEquals(List.of("1:hello", "4:again"), unity());
        assertEquals("", input.getText().toString());
    }

    /** A back key through the bar's window, which holds the focus as on a device. */
    static void pressBack(View focused) {
        // Without window focus the view root would not deliver the key to the bar's views.
        focused.getViewRootImpl().windowFocusChanged(true);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            focused.getViewRootImpl().dispatchInputEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        // Runs whatever the key handling posted to the main looper.
        idle();
    }

    @Test
    public void keyboardSendIsOneMessage() throws Exception {
        act(1, "true");
        TextView input = view("kTagInputText");
        input.getViewRootImpl().windowFocusChanged(true); // the bar's window has the focus, as on a device
        // Checks both auto-hide settings, and each must give exactly one "4:" message for one
        // send.
        for (boolean autoHide : new boolean[] {false, true}) {
            mgr.setIMEAutoHideWithSend(autoHide);
            mgr.setInputText("gg");
            // Throws away messages caused by setting the text, so only the send's message is
            // compared.
            unity();
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
            idle();
            assertEquals(List.of("4:gg"), unity());
        }
    }

    @Test
    public void barEventsReachUnity() throws Exception {
        act(1, "true");
        // Opening with "true" sends two "7:" messages first; subList allows more to follow.
        assertEquals(List.of("7:", "7:"), unity().subList(0, 2));
        mgr.setInputText("hi");
        KBEditText input = view("kTagInputText");
        // With the keyboard up, the IME takes the back key after the field's pre-IME look.
        input.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Gives "8:" first, then "2:" with the field's current text.
        assertEquals(List.of("8:", "2:hi"), unity());
        // With it down, one back press goes the whole way through the bar's window.
        pressBack(input);
        ((Button) view("kTagPlusButton")).performClick();
        // The full back press reports "3:" with the text; the plus button click reports "5:" with
        // its own tag.
        assertEquals(List.of("3:hi", "5:kTagPlusButton"), unity());

        View buttons = view("kTagButtonContainer");
        int[] at = new int[2];
        // Screen position before the shift; the expected report is its y minus the translation.
        buttons.getLocationOnScreen(at);
        buttons.setTranslationY(-50); // as when the keyboard pushes the bar up
        // Gives the bar's position report time to run. For example, a container at y 900 moved by
        // -50 should report "6:850".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("6:" + (at[1] - 50)), unity());
        // Code 101 closes the bar; after that, moving the container must produce no report even
        // after a full second.
        act(101);
        assertFalse(mgr.chatBar.isShowing());
        buttons.setTranslationY(-80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(), unity());
    }

    @Test
    public void actionCodesChangeTheBar() throws Exception {
        act(1, "false");
        // Each code works on the open bar: 5 sets the text, 6 the send label, 8 a view's label by
        // tag, 10 the hint and 4 the length limit.
        act(5, "preset");
        act(6, "Go");
        act(8, "kTagPlusButton", "More");
        act(10, "Say something");
        act(4, "3");
        TextView input = view("kTagInputText");
        Button plus = view("kTagPlusButton");
        assertEquals("preset", input.getText().toString());
        assertEquals("Go", ((Button) view("kTagSendButton")).getText().toString());
        assertEquals("More", plus.getText().toString());
        assertEquals("Say something", input.getHint().toString());
        input.setText("abcdef");
        // The limit of 3 set by code 4 cuts "abcdef" to "abc".
        assertEquals("abc", input.getText().toString());

        // Code 9 sets a tagged view's visibility from the integer given as a string.
        act(9, "kTagPlusButton", String.valueOf(View.GONE));
        assertEquals(View.GONE, plus.getVisibility());
        // Code 7 takes width then height. A height of 0 gives WRAP_CONTENT, a width of -1 gives
        // the full display width, and other values are taken as pixels.
        act(7, "300", "0");
        WindowManager.LayoutParams wp = mgr.chatBar.getWindow().getAttributes();
        assertEquals(300, wp.width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, wp.height);
        act(7, "-1", "120");
        wp = mgr.chatBar.getWindow().getAttributes();
        assertEquals(app.get().getResources().getDisplayMetrics().widthPixels, wp.width);
        assertEquals(120, wp.height);

        // Code 2 only hides the window's decor view, and a later code 1 shows it again.
        act(2);
        assertEquals(View.GONE, mgr.chatBar.getWindow().getDecorView().getVisibility());
        act(1, "false");
        assertEquals(View.VISIBLE, mgr.chatBar.getWindow().getDecorView().getVisibility());
    }

    @Test
    public void pauseClosesAndResumeRelayouts() throws Exception {
        act(1, "false");
        unity();
        // Pausing the activity hides the bar's window; resuming sends a "9:" message to Unity.
        app.pause();
        idle();
        assertEquals(View.GONE, mgr.chatBar.getWindow().getDecorView().getVisibility());
        app.resume();
        idle();
        assertTrue(unity().contains("9:"));
    }

    @Test
    public void sendOptionsKeepTextAndHideKeyboard() throws Exception {
        act(1, "true");
        mgr.setAutoClear(false);
        mgr.setIMEAutoHideWithSend(true);
        mgr.setInputText("keep");
        unity();
        ((Button) view("kTagSendButton")).performClick();
        assertEquals("keep", mgr.getInputText());
        // With auto-clear off the text stays, and keyboard auto-hide adds "8:" after the send's
        // "1:".
        assertEquals(List.of("1:keep", "8:"), unity());
    }

    @Test
    public void dismissStopsTheNotifyThread() throws Exception {
        act(1, "false");
        mgr.Dismiss();
        // Reads a private field by name, so renaming notifyThread breaks this check.
        assertNull(ReflectionHelpers.getField(mgr.chatBar, "notifyThread"));
    }

    @Test
    public void focusChangeReachesEveryManager() {
        List<Boolean> heard = new ArrayList<>();
        // Creating a KBaseMgr places it in the static _mgrs list, which is how the activity's
        // focus change reaches this extra manager.
        KBaseMgr second = new KBaseMgr() {
            @Override
            protected void onWindowFocusChanged(boolean focused) {
                heard.add(focused);
            }
        };
        // The removal runs in finally so the extra manager hears no later test's activity, even if
        // the assertion fails.
        try {
            app.get().onWindowFocusChanged(true);
            assertEquals(List.of(true), heard);
        } finally {
            ((List<?>) ReflectionHelpers.getStaticField(KBaseMgr.class, "_mgrs")).remove(second);
        }
    }

    @Test
    public void callActionBeforeInitThrows() throws Exception {
        // The app's singleton is inited already: a second, never inited manager, taken off the
        // lifecycle list so that only the app's one hears the activity.
        KChatMgr fresh = ReflectionHelpers.callConstructor(KChatMgr.class);
        ((List<?>) ReflectionHelpers.getStaticField(KBaseMgr.class, "_mgrs")).remove(fresh);
        try {
            // An uninitialised manager throws on any action, and the message names init().
            fresh.callAction(1, new String[] {"false"});
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("init()"));
        }
    }

    @Test
    public void messageParamsParsing() {
        // Calls without an index read the next parameter in turn. The explicit-index call does not
        // move that position: after two booleans, getBoolean(2) reads the null and getString()
        // still reads it, then "7" and then "x".
        KMessageParams kp = new KMessageParams(new String[] {"TRUE", "yes", null, "7", "x"});
        // "TRUE" reads as true regardless of case; "yes" reads as false, and so does the null read
        // by getBoolean(2).
        assertTrue(kp.getBoolean());
        assertFalse(kp.getBoolean());
        assertFalse(kp.getBoolean(2));
        assertNull(kp.getString());
        assertEquals(7, kp.getInt());
        try {
            kp.getInt();
            fail();
        } catch (NumberFormatException e) {
            // non-numeric
        }
        try {
            // With no parameter array at all, reading any index throws NullPointerException.
            new KMessageParams(null).getString(0);
            fail();
        } catch (NullPointerException e) {
            // no parameters at all
        }
    }
}
