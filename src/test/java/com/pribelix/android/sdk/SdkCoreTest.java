/*
 * Drives the library's public calls through a real init with the app's key, then checks what
 * reaches the stub server (sessions, events, tags, push registration, split tests) and what
 * Android holds afterwards (alarms, notifications, stored settings). Each test starts the server
 * in setUp and stops it in tearDown, and it must call init() before anything else so the endpoints
 * are redirected. Helpers reach private state by reflection: newProcess drops the static instance,
 * and backdate ages SessionService timestamps so the 10 s and 20 s timing rules can be hit without
 * waiting. Replies arrive on background threads and are handed to the main looper, so tests wait
 * with until or server.await.
 */
package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pribelix.android.sdk.exception.InvalidOptionsException;
import com.pribelix.android.sdk.exception.LibraryInitialisationException;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.notification.local.LocalNotificationBroadcastReceiver;
import com.pribelix.android.sdk.tracking.tag.TagType;
import com.pribelix.stub.PribelixStubServer;
import com.pribelix.stub.PribelixStubServer.Received;
import com.solberen.doamobile.DoamActivity;
import com.solberen.doamobile.R;
import com.solberen.doamobile.constants.ProjectConstants;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The SDK's core jobs through OlAndroidLibrary as the app inits it, against the stub
 * server, plus PayloadBuilder's optional keys and SessionService's timing branches.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    /**
     * Campaign token for which the stub server has a split-test variant; VARIANT_TEXT and the
     * phash "split-phash-0001" come back for it, while any other token gets "{}".
     */
    private static final String CAMPAIGN = "daily-reward";
    private static final String VARIANT_TEXT = "Your daily reward is waiting in the castle!";

    /**
     * The Robolectric application, which holds the settings, alarms and notifications that the
     * tests inspect.
     */
    private Application app;
    /**
     * A new server is started for each test and stopped in tearDown, so await and received only
     * see that test's requests.
     */
    private PribelixStubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = PribelixStubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Inits the library with the app's key, as the app does, and points it at the stub server. */
    private OlAndroidLibrary init() throws Exception {
        Options options = new Options();
        // The app's own key; any shorter setup fails, because init rejects an empty key with
        // InvalidOptionsException (see the init test).
        options.appKey = ProjectConstants.OL_APP_KEY;
        OlAndroidLibrary.init(app, options);
        // Init sets the endpoints for this package to the production ones, so they have to be
        // pointed at the stub server only after init has run, or init would overwrite them.
        server.pointEndpoints();
        return OlAndroidLibrary.getInstance(app);
    }

    /** Runs the main looper, where HTTP answers are handed on, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // A 5 s deadline, checked each round; the assertion fails with "timed out" rather than
        // looping forever.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs every callback queued so far, including the replies the HTTP threads
            // have posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping gives the network threads time to finish; about 250 rounds fit in the 5 s.
            Thread.sleep(20);
        }
    }

    /**
     * Sends a fired alarm as an ordered broadcast while the split test server holds its answer,
     * checks that the broadcast stays open meanwhile, then lets the split test fail, so the given
     * text is shown. Returns how many notifications were up when the broadcast ended.
     */
    public static List<Integer> notificationsUpWhenTheBroadcastEnds(Context context, Intent fired) throws Exception {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        List<Integer> shownWhenDone = new ArrayList<>();
        // Port 0 takes any free port; the socket listens but never accepts or replies, so the
        // split-test request hangs until the try block closes it.
        try (ServerSocket slow = new ServerSocket(0)) {
            PribelixEndpoints.mdnABTestingUrl = "http://127.0.0.1:" + slow.getLocalPort() + "/message/analytics";
            // An ordered broadcast with a result receiver; the result receiver runs only once the
            // alarm receiver has finished the broadcast, and it records how many notifications
            // were showing at that moment.
            context.sendOrderedBroadcast(fired, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    shownWhenDone.add(shadowOf(notifications).getAllNotifications().size());
                }
            }, null, 0, null, null);
            shadowOf(Looper.getMainLooper()).idle();
            // Still empty after idling, so the receiver kept the broadcast open while the request
            // was waiting.
            assertTrue(shownWhenDone.isEmpty());
        }
        // Closing the socket makes the split test fail, the receiver falls back to the given text,
        // shows it and finishes, and the result receiver then adds exactly one count.
        until(() -> shownWhenDone.size() == 1);
        return shownWhenDone;
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the given class itself, which is why the
        // owning class is passed in.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A new process: the library's static instance is gone, its stored settings stay. */
    private static void newProcess() throws Exception {
        Field instance = OlAndroidLibrary.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next getInstance either throw or rebuild from
        // stored settings, which is how the tests imitate a restart.
        instance.set(null, null);
    }

    /** Moves a SessionService timestamp back, as if that much time had passed since it was taken. */
    private static void backdate(OlAndroidLibrary lib, String name, long ms) throws Exception {
        // The session service is private to the library, so it is fetched by reflection before its
        // own field is changed.
        Object service = field(OlAndroidLibrary.class, lib, "sessionService");
        Field field = SessionService.class.getDeclaredField(name);
        field.setAccessible(true);
        // The timestamp is a boxed Long, so it is unboxed, reduced and boxed again; for example,
        // 21000 makes the last activity seem 21 s old, beyond the 20 s window.
        field.set(service, (Long) field.get(service) - ms);
    }

    private static Object sent(Received received, String key) {
        // A key that was not sent reads as null, which the push test relies on for tags and
        // old_devicetoken.
        return received.payload.get(key);
    }

    // Init, options and endpoints
    @Test
    public void initChecksItsArgumentsAppliesOptionsAndRebuildsFromTheStoredKey() throws Exception {
        // The static instance can outlive an earlier test, so it is cleared first to check the
        // state before init.
        newProcess();
        assertFalse(OlAndroidLibrary.isInitialised());
        assertThrows(LibraryInitialisationException.class, () -> OlAndroidLibrary.getInstance(app));

        Options options = new Options();
        options.appKey = ProjectConstants.OL_APP_KEY;
        options.trackingId = "player-1";
        options.portfolioAppKey = "portfolio-key";
        options.portfolioTrackingId = "portfolio-player-1";
        // A null context is rejected before any state changes.
        assertThrows(InvalidOptionsException.class, () -> OlAndroidLibrary.init(null, options));
        OlAndroidLibrary.init(app, options);
        OlAndroidLibrary lib = OlAndroidLibrary.getInstance(app);
        assertTrue(OlAndroidLibrary.isInitialised());
        assertEquals(ProjectConstants.OL_APP_KEY, lib.getAppKey());
        assertEquals("player-1", lib.getTrackingId());
        assertEquals("portfolio-key", lib.getPortfolioAppKey());
        assertEquals("portfolio-player-1", lib.getPortfolioTrackingId());
        // this app's package gets the production endpoints
        assertEquals("https://ws.pribelix.com/v1/device", PribelixEndpoints.pushUrl);

        Options bad = new Options();
        bad.appKey = "";
        // An empty key is rejected, and the next assertion shows that the instance from the
        // earlier init stays in place.
        assertThrows(InvalidOptionsException.class, () -> OlAndroidLibrary.init(app, bad));
        assertEquals(ProjectConstants.OL_APP_KEY, OlAndroidLibrary.getInstance(app).getAppKey());

        newProcess();
        // With no instance left, getInstance builds a new one from the stored settings, so the
        // tracking id given at init is still there.
        OlAndroidLibrary rebuilt = OlAndroidLibrary.getInstance(app);
        assertNotSame(lib, rebuilt);
        assertEquals("player-1", rebuilt.getTrackingId());
    }

    // Sessions and tracking ids
    @Test
    public void sessionsFollowResumeAndPauseAndTrackingIdChanges() throws Exception {
        OlAndroidLibrary lib = init();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The "p" extra is read as the phash, and the next session start carries it.
        lib.registerIntent(new Intent().putExtra("p", "push-phash-1"));
        lib.registerResume(activity);
        // The session start is posted asynchronously, so the test waits for the server to receive
        // it.
        Received start = server.await("/0.8/session", 1).get(0);
        assertEquals("push-phash-1", sent(start, "phash"));
        assertEquals(lib.getDeviceId(), sent(start, "device_id"));
        assertEquals(ProjectConstants.OL_APP_KEY, sent(start, "app_key"));
        assertTrue(lib.isSessionInProgress());

        // paused for 10 s: the session ends under its own id
        lib.registerPause(activity);
        // The flag drops at once on pause, but the end request is only posted after the 10 s
        // timer, hence the 12 s wait below.
        assertFalse(lib.isSessionInProgress());
        Received end = server.await("/0.8/session/end", 1, 12000).get(0);
        assertEquals(sent(start, "sid"), sent(end, "sid"));

        lib.appSessionStart("campaign-phash");
        // A session started by hand takes its own phash and gets a new sid.
        Received second = server.await("/0.8/session", 2).get(1);
        assertEquals("campaign-phash", sent(second, "phash"));
        assertNotEquals(sent(start, "sid"), sent(second, "sid"));
        lib.appSessionEnd();
        // The end of a hand-started session carries the phash that started it.
        assertEquals("campaign-phash", sent(server.await("/0.8/session/end", 2).get(1), "phash"));

        // a new tracking id is posted and the known device registered again under it
        lib.registerDevice("token-1");
        // Waiting for the registration makes sure a device token is stored before the tracking id
        // changes.
        server.await("/v1/device", 1);
        String deviceId = lib.getDeviceId();
        lib.setTrackingID("player-42");
        Received change = server.await("/0.8/session/tracking_id", 1).get(0);
        assertEquals("player-42", sent(change, "tracking_id"));
        // No tracking id was set at init, so the id sent as the previous one is the device id.
        assertEquals(deviceId, sent(change, "prev_tracking_id"));
        // A device that is already registered is registered again under the new tracking id.
        assertEquals("player-42", sent(server.await("/v1/device", 2).get(1), "trackingid"));
    }

    @Test
    public void sessionTimingBranches() throws Exception {
        OlAndroidLibrary lib = init();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Activity b = Robolectric.buildActivity(Activity.class).setup().get();
        lib.registerResume(a);
        // The first resume starts a session; the later await counts include this one.
        server.await("/0.8/session", 1);
        // a second resume within 20 s of the last one continues the session
        lib.registerResume(b);
        // paused and back within 10 s: the session goes on, the end timer is cancelled
        lib.registerPause(b);
        lib.registerResume(b);
        assertTrue(lib.isSessionInProgress());
        // more than 20 s since the last activity: the old session ends, a new one starts
        backdate(lib, "lastActivityTimestamp", 21000);
        lib.registerResume(a);
        // The old session ends and a new one starts, making one end and two starts so far.
        assertEquals(1, server.await("/0.8/session/end", 1).size());
        assertEquals(2, server.await("/0.8/session", 2).size());
        // back more than 10 s after the pause: a new session without the old phash
        lib.registerPause(a);
        // A phash pushed while paused does not carry over to a session started after more than 10
        // s.
        lib.pushPhashForTracking("old-phash");
        // Makes the pause seem 11 s old, one second past the 10 s limit.
        backdate(lib, "timerInProgressTimestamp", 11000);
        lib.registerResume(a);
        assertEquals("", sent(server.await("/0.8/session", 3).get(2), "phash"));
        // opened from a push within the 10 s: the old session ends, a new one starts with the push
        lib.registerPause(a);
        lib.registerIntent(new Intent().putExtra("p", "push-phash-2"));
        lib.registerResume(a);
        // A push phash arriving during the pause forces a new session at once, which brings the
        // totals to four starts and two ends.
        assertEquals("push-phash-2", sent(server.await("/0.8/session", 4).get(3), "phash"));
        assertEquals(2, server.await("/0.8/session/end", 2).size());
        // a phash shorter than 6 characters is dropped
        lib.registerIntent(new Intent().putExtra("p", "abc"));
        // "abc" is three characters, below the six needed, so the stored phash is cleared instead
        // of being set.
        assertEquals("", Settings.getInstance(app).getPhash());
    }

    // Events
    @Test
    public void appEventsInFourFormsAndAnInvalidDeviceUuidDropped() throws Exception {
        OlAndroidLibrary lib = init();
        String ownId = lib.getDeviceId();
        String clientId = "123e4567-e89b-12d3-a456-426614174000";
        // The pushed phash is used by every event that does not give its own.
        lib.pushPhashForTracking("open-phash");
        // An id that is not a UUID makes the event get dropped before sending, so only four posts
        // follow.
        lib.registerAppEventForDevice("not-a-uuid", "Purchase", "Dropped");
        lib.registerAppEvent("Level", "Reached 5");
        lib.registerAppEvent("Level", "Reached 6", "event-phash");
        lib.registerAppEventForDevice(clientId, "Purchase", "Gems");
        lib.registerAppEventForDevice(clientId, "Purchase", "Gold", "device-phash");
        server.await("/0.8/register_app_event", 4);
        // The short wait gives a fifth, dropped event time to arrive before the list is read.
        Thread.sleep(200);
        List<String> seen = new ArrayList<>();
        for (Received event : server.received("/0.8/register_app_event")) {
            seen.add(sent(event, "event_label") + "|" + sent(event, "phash") + "|" + sent(event, "device_id"));
        }
        // The four posts finish in no fixed order, so they are sorted before comparing.
        Collections.sort(seen);
        assertEquals(Arrays.asList("Gems|open-phash|" + clientId, "Gold|device-phash|" + clientId,
                "Reached 5|open-phash|" + ownId, "Reached 6|event-phash|" + ownId), seen);
        // the events for another device leave this device's own id in place
        assertEquals(ownId, lib.getDeviceId());
    }

    // Tags
    @Test
    public void tagsRoundTripThroughTheServer() throws Exception {
        OlAndroidLibrary lib = init();
        List<String> values = new ArrayList<>();
        // Only the string callback is overridden; values collects the answers in order.
        OLAndroidAsyncResponseHandler collect = new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(String value) {
                values.add(value);
            }
        };
        lib.setTagValue("level", "12", TagType.NUMERIC);
        // TagType.NUMERIC is sent as type "numeric".
        assertEquals("numeric", sent(server.await("/api/trackingUpdate", 1).get(0), "type"));
        lib.batchSetTag(Arrays.asList(new JSONObject().put("name", "guild").put("value", "north").put("type", "string"),
                new JSONObject().put("name", "vip").put("value", "1").put("type", "numeric")));
        // The batch of two is the second tracking update.
        server.await("/api/trackingUpdate", 2);
        lib.getTagValue("level", collect);
        // Each get is awaited before the next, so the answers can be checked in order.
        until(() -> values.size() == 1);
        lib.getTagValue("guild", collect);
        until(() -> values.size() == 2);
        assertEquals(Arrays.asList("12", "north"), values);

        lib.deleteAllTags();
        // The third request to /api/apps/ is the delete; the two before it were the gets.
        Received delete = server.await("/api/apps/", 3).get(2);
        assertEquals("DELETE", delete.method);
        // The server reports three deleted tags: level, guild and vip.
        assertEquals("{\"deleted\":3}", delete.answer);
        // a tag the server no longer has: the handler still answers, with no value
        lib.getTagValue("level", collect);
        // The fourth /api/apps/ request is the get after the delete, which the server answers with
        // 404.
        assertEquals(404, server.await("/api/apps/", 4).get(3).status);
        until(() -> values.size() == 3);
        // On the 404 the handler still gets onSuccess, with a null value.
        assertNull(values.get(2));
    }

    // Push
    @Test
    public void pushRegistrationAndSplitTest() throws Exception {
        OlAndroidLibrary lib = init();
        lib.registerDevice("token-1");
        // A first registration has neither tags nor an earlier token.
        Received first = server.await("/v1/device", 1).get(0);
        assertEquals("register", sent(first, "type"));
        assertNull(sent(first, "tags"));
        assertNull(sent(first, "old_devicetoken"));
        lib.registerDeviceWithTags("token-2",
                Collections.singletonList(new JSONObject().put("name", "vip").put("value", "gold").put("type", "string")));
        // Registering again sends the previous token as old_devicetoken.
        assertEquals("token-1", sent(server.await("/v1/device", 2).get(1), "old_devicetoken"));
        // the registration's tags are the tracking id's tags on the server
        List<Object> answers = new ArrayList<>();
        OLAndroidAsyncResponseHandler collect = new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(String value) {
                answers.add(value);
            }

            @Override
            public void onSuccess(OLSplitTestReturnObject response) {
                answers.add(response.getPhash() + "|" + response.getPushText());
            }
        };
        lib.getTagValue("vip", collect);
        until(() -> answers.size() == 1);
        assertEquals("gold", answers.get(0));
        lib.unregisterDevice("token-2");
        assertEquals("unregister", sent(server.await("/v1/device", 3).get(2), "type"));
        // Unregistering leaves the stored token unchanged.
        assertEquals("token-2", lib.getDeviceToken());

        lib.splitTestNotification("Come back!", CAMPAIGN, collect);
        until(() -> answers.size() == 2);
        assertEquals("split-phash-0001|" + VARIANT_TEXT, answers.get(1));
        // no variant for an unknown campaign: the given text is handed on
        lib.splitTestNotification("Come back!", "no-such-campaign", collect);
        // The server's "{}" answer for an unknown campaign has no variant.
        assertEquals("{}", server.await("/message/analytics", 2).get(1).answer);
        until(() -> answers.size() == 3);
        assertEquals("null|Come back!", answers.get(2));
        // the split test unavailable: the text falls back to the given one
        PribelixEndpoints.mdnABTestingUrl = server.url() + "/message/unavailable";
        lib.splitTestNotification("Come back!", CAMPAIGN, collect);
        until(() -> answers.size() == 4);
        assertEquals("null|Come back!", answers.get(3));
    }

    // Local notifications
    @Test
    public void localNotificationsScheduleRescheduleAndCancel() throws Exception {
        OlAndroidLibrary lib = init();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Settings settings = Settings.getInstance(app);
        int icon = R.drawable.notification_icon;
        // scheduled one right after another, each keeps its own alarm
        String one = lib.scheduleLocalNotification("One", CAMPAIGN, 60000L, DoamActivity.class, icon);
        String two = lib.scheduleLocalNotification("Two", CAMPAIGN, 60000L, "{\"reward\":\"gems\"}", DoamActivity.class, icon);
        Intent own = new Intent(app, LocalNotificationBroadcastReceiver.class);
        String three = lib.scheduleLocalNotification(own, "Three", CAMPAIGN, 60000L, null, DoamActivity.class, icon);
        // Same campaign and delay, yet three alarms and three stored entries, so the ids keep them
        // apart.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals(3, settings.getScheduledLocalNotifications().length());

        // Rescheduling replaces the alarm instead of adding one and keeps the stored text.
        lib.rescheduleLocalNotification(two, new Intent(app, LocalNotificationBroadcastReceiver.class), 120000L);
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals("Two", settings.getScheduledNotification(two).getString(LocalNotificationBroadcastReceiver.PUSH_TEXT));

        lib.cancelScheduledLocalNotification(one);
        // A notification scheduled with its own intent is cancelled with that same intent.
        lib.cancelScheduledLocalNotification(three, own);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertFalse(settings.getScheduledLocalNotifications().has(one));
        lib.cancelAllScheduledLocalNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, settings.getScheduledLocalNotifications().length());

        lib.scheduleLocalNotification("Four", CAMPAIGN, 60000L, DoamActivity.class, icon);
        // Clears both the alarm and the stored entry, just as cancelAll does.
        lib.clearAllPendingNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, settings.getScheduledLocalNotifications().length());
    }

    @Test
    public void firedLocalNotificationShowsTheSplitTestTextAndOpensTheGivenActivity() throws Exception {
        OlAndroidLibrary lib = init();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A delay of 0 makes the alarm due at once; the JSON string later appears as extras on the
        // opening intent.
        lib.scheduleLocalNotification("Come back!", CAMPAIGN, 0L, "{\"reward\":\"gems\"}", DoamActivity.class,
                R.drawable.notification_icon);
        // the alarm fires: Android hands its intent to the receiver the manifest declares
        app.getPackageManager().getReceiverInfo(new ComponentName(app, LocalNotificationBroadcastReceiver.class), 0);
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        // First delivery with the split test hanging: one notification, with the given text, was
        // up when the broadcast finished.
        assertEquals(Collections.singletonList(1), notificationsUpWhenTheBroadcastEnds(app, fired));
        assertEquals("Come back!", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        notifications.cancelAll();

        PribelixEndpoints.mdnABTestingUrl = server.url() + "/message/analytics";
        // Second delivery of the same intent, now with a split test that answers.
        app.sendBroadcast(fired);
        until(() -> shadowOf(notifications).getAllNotifications().size() == 1);

        // The split-test request names the campaign that was scheduled.
        assertEquals(CAMPAIGN, sent(server.received("/message/analytics").get(0), "campaigntoken"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(VARIANT_TEXT, shadowOf(shown).getContentText());
        assertEquals(R.drawable.notification_icon, shown.getSmallIcon().getResId());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DoamActivity.class.getName(), open.getComponent().getClassName());
        // The opening intent carries the variant's phash as "p" and each key of the JSON extras as
        // a string extra.
        assertEquals("split-phash-0001", open.getStringExtra("p"));
        assertEquals("gems", open.getStringExtra("reward"));
        // Showing the notification removed its stored entry.
        assertEquals(0, Settings.getInstance(app).getScheduledLocalNotifications().length());
    }

    @Test
    public void payloadBuilderOptionalKeys() throws Exception {
        init();
        Settings settings = Settings.getInstance(app);
        PayloadBuilder builder = new PayloadBuilder(settings);
        // A null device, null phash and zeros leave only the mandatory keys.
        JSONObject plain = builder.constructPayloadObject(null, null, 0, 0);
        assertTrue(plain.has("sid") && plain.has("acit") && plain.has("lv"));
        for (String key : new String[] {"device", "phash", "prev_tracking_id", "portfolio_app_key"}) {
            assertFalse(key, plain.has(key));
        }
        // An empty old token and null tags both leave their keys out.
        JSONObject register = builder.constructRegisterPayloadObject("t1", "", "p", null);
        assertFalse(register.has("old_devicetoken") || register.has("tags"));
        assertFalse(builder.constructBatchSetTagPayloadObject(null, "p").has("tags"));
        assertFalse(builder.constructGetInterstitialBodyContent().getJSONObject("interstitial").has("portfolioAppKey"));

        settings.setPreviousTrackingId("old-player");
        settings.setPortfolioAppKey("portfolio-key");
        settings.setPrevPortfolioTrackingId("old-portfolio-player");
        // Once the settings hold previous ids and a portfolio key, the payload adds the matching
        // keys, and the device object says Android.
        JSONObject full = builder.constructPayloadObject(builder.constructDeviceJsonObject(), "ph", 5, 3);
        assertEquals("old-player", full.getString("prev_tracking_id"));
        assertEquals("portfolio-key", full.getString("portfolio_app_key"));
        assertEquals("old-portfolio-player", full.getString("prev_portfolio_tracking_id"));
        assertEquals("Android", full.getJSONObject("device").getString("os_name"));
        JSONObject withTags = builder.constructRegisterPayloadObject("t2", "t1", "p",
                Collections.singletonList(new JSONObject().put("name", "vip")));
        assertEquals("t1", withTags.getString("old_devicetoken"));
        // The tag list goes into the payload as a JSONArray.
        assertEquals("vip", ((JSONArray) withTags.get("tags")).getJSONObject(0).getString("name"));
        assertEquals("portfolio-key", builder.constructGetInterstitialBodyContent().getJSONObject("interstitial")
                .getString("portfolioAppKey"));
    }
}
