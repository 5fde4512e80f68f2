/*
 * Exercises the library's geo jobs after an init with location updates on: a significant-distance
 * location leads to feed and feed-queue posts, a geo session request and registered fences, and
 * geofence transitions start alarm-driven GPS polling. Requests are delivered the way Android
 * would, by resolving the one manifest receiver for an intent and calling it directly, and POSTs
 * are counted from the log lines HttpClient writes when a request starts. The remaining tests call
 * GeoLocationService and LocationSettings directly to pin down freshness, distance, time-window,
 * region-hour, ignore-period, backoff and daily-limit rules. setUp clears LocationClient's static
 * maps before init, so each test sees only its own registrations.
 */
package com.pribelix.android.sdk.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.Options;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.location.geo.LocationSettings;
import com.pribelix.android.sdk.internal.location.geo.SimpleGeofence;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.location.geo.GeofenceTransitionReceiver;
import com.pribelix.android.sdk.location.geo.PollAlarmReceiver;
import com.pribelix.android.sdk.location.geo.SignificantDistanceReceiver;
import com.pribelix.stub.PribelixStubServer;
import com.pribelix.stub.PribelixStubServer.Received;
import com.solberen.doamobile.constants.ProjectConstants;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Geo through OlAndroidLibrary inited with location updates, as an app does, against the stub
 * server and the location client stand-in, plus the rules the geo jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {
    private Application app;
    private PribelixStubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without the fine-location permission the library would register no location requests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // LocationClient keeps its registrations in static maps, which are cleared before init so
        // counts start from this test's init alone.
        LocationClient.locationRequests.clear();
        LocationClient.geofences.clear();
        LocationClient.geofenceIntents.clear();
        server = PribelixStubServer.start();
        Options options = new Options();
        options.appKey = ProjectConstants.OL_APP_KEY;
        options.locationUpdatesEnabled = true;
        OlAndroidLibrary.init(app, options);
        // Pointed after init, because init sets its own endpoints.
        server.pointEndpoints();
        // Runs the work init posts to the main looper, such as its start-up poll, before any test
        // begins.
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, a second of its clock a round, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; !condition.getAsBoolean(); round++) {
            // Gives up after 400 rounds; each round moves the looper clock on by one second, so
            // delayed steps such as the wait for geofence data are reached quickly.
            assertTrue("timed out", round < 400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
    }

    private static Location location(double latitude, double longitude, long ageMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The age is set through the timestamp: ageMs 60_000 makes the reading a minute old.
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    /** POST requests the library has started to the url (HttpClient logs each one as it starts). */
    private static int posts(String url) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OLAL-Lib")) {
            // The trailing comma stops one URL from matching another that merely starts with it.
            if (item.msg.startsWith("HTTP POST request [URL: " + url + ",")) count++;
        }
        return count;
    }

    /** Hands the intent to the one receiver the manifest declares for it, as Android does. */
    private void deliver(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match, so a wrong or duplicate manifest entry fails here.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        idle();
    }

    /** What the device sends through a registered PendingIntent, with the extras it adds. */
    private static Intent fired(PendingIntent pendingIntent, Intent extras) {
        // Copies the intent saved in the PendingIntent and adds the extras, as the device does
        // when it fires.
        return new Intent(shadowOf(pendingIntent).getSavedIntent()).putExtras(extras);
    }

    /** A key of the location payload the server received. */
    private static Object sent(Received received, String key) {
        // The location fields are nested in a "payload" object inside the request body.
        return ((org.json.simple.JSONObject) received.payload.get("payload")).get(key);
    }

    private GeoLocationService geo() {
        // A new service built over the shared settings and client, for tests that call geo methods
        // directly.
        return new GeoLocationService(Settings.getInstance(app), HttpClient.getInstance(app));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<android.location.LocationListener> gpsListeners() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
    }

    // Path 1: a significant location -> geo update and feed queue -> geo session -> fences
    @Test
    public void locationUpdateFetchesGeofencesSavesAndRegistersThem() throws Exception {
        PendingIntent distance = GeoLocationService.createPendingIntent(app, SignificantDistanceReceiver.class);
        // Init registers two location requests, one of them under the significant-distance
        // PendingIntent.
        assertEquals(2, LocationClient.locationRequests.size());
        assertTrue(LocationClient.locationRequests.containsKey(distance));

        // The location is put under the extra key that the significant-distance receiver reads.
        deliver(fired(distance, new Intent().putExtra("com.google.android.location.LOCATION", location(51.5010, -0.1250, 0))));
        // The fence is registered only at the end of the chain, so waiting for it covers every
        // request before it.
        until(() -> LocationClient.geofences.containsKey("castle-square"));

        Received update = server.received("/1.0/feed").get(0);
        assertEquals("geo", update.payload.get("type"));
        assertEquals(51.501, ((Number) sent(update, "lat")).doubleValue(), 1e-9);
        Received queued = server.received("/1.0/feed-queue").get(0);
        assertEquals(ProjectConstants.OL_APP_KEY, queued.payload.get("group_id"));
        Received session = server.received("/v1/geo/session/").get(0);
        // The geo session is requested with the app key and the token taken from the feed-queue
        // request, joined into the path.
        assertEquals("/v1/geo/session/" + ProjectConstants.OL_APP_KEY + "/" + queued.payload.get("geo_session_token"), session.path);
        assertEquals(200, session.status);

        // PendingIntents for the same receiver compare equal, which shows the fence was registered
        // with the transition receiver's intent.
        assertEquals(GeoLocationService.createPendingIntent(app, GeofenceTransitionReceiver.class),
                LocationClient.geofenceIntents.get("castle-square"));
        LocationSettings saved = geo().getLocationSettings();
        // The fence, the significant distance and the polling steps fetched from the server are
        // all saved to settings.
        assertEquals(Collections.singleton("castle-square"), saved.restoreGeofences().keySet());
        assertEquals(500, saved.significantDistanceMeters);
        assertEquals(Arrays.asList(60L, 300L, 900L), saved.pollingBackoff);
    }

    // Path 2: a geofence transition from the location client -> polling -> the alarm polls again -> fix
    @Test
    public void transitionStartsPollingAndTheFixIsReported() throws Exception {
        new LocationSettings(app).saveGeoRegions(new JSONArray("[{\"name\":\"park\",\"latitude\":51.5,\"longitude\":-0.12,\"radius\":200}]"));
        // Init may already have left listeners, so counts are taken relative to this one.
        int listeners = gpsListeners().size();

        deliver(new Intent(app, GeofenceTransitionReceiver.class)
                .putExtra(LocationClient.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(LocationClient.EXTRA_GEOFENCE_IDS, new String[] {"park"}));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The first backoff step gives a polling interval of 60 s.
        assertEquals(60_000, alarm.interval);
        assertEquals(GeoLocationService.createPendingIntent(app, PollAlarmReceiver.class), alarm.operation);
        // Each poll adds one GPS listener; the transition started the first.
        assertEquals(listeners + 1, gpsListeners().size());

        // The alarm as the device delivers it, with its count extra.
        deliver(fired(alarm.operation, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1)));
        // The fired alarm polls again and adds a second listener.
        assertEquals(listeners + 2, gpsListeners().size());

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(51.5001, -0.12, 0));
        idle();
        // A single location answers every waiting request, so all listeners are removed and the
        // reading is posted to the feed.
        assertEquals(0, gpsListeners().size());
        assertEquals(51.5001, ((Number) sent(server.await("/1.0/feed", 1).get(0), "lat")).doubleValue(), 1e-9);
    }

    // Path 3: boot restores the location requests, unless updates were deregistered
    @Test
    public void bootRestoresRegistrationUntilDeregistered() throws Exception {
        LocationClient.locationRequests.clear();
        // With no registrations left, a boot broadcast restores both location requests.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, LocationClient.locationRequests.size());

        // Deregistering is remembered, so a later boot restores nothing.
        OlAndroidLibrary.getInstance(app).registerLocationUpdates(false);
        idle();
        assertEquals(0, LocationClient.locationRequests.size());
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, LocationClient.locationRequests.size());
    }

    @Test
    public void onlyTheFirstOrFreshNewLocationsAreUpdated() {
        GeoLocationService geo = geo();
        // A 120 s old first reading is still posted.
        geo.receivedLocation(app, location(1, 1, 120_000));
        assertEquals("the first is taken even if stale", 1, posts(PribelixEndpoints.feedUrl));
        geo.receivedLocation(app, location(1, 1, 0));
        assertEquals("same place", 1, posts(PribelixEndpoints.feedUrl));
        // A new place a minute old is too stale; at 1 s old the same place is posted.
        geo.receivedLocation(app, location(2, 2, 60_000));
        assertEquals("a minute old", 1, posts(PribelixEndpoints.feedUrl));
        geo.receivedLocation(app, location(2, 2, 1_000));
        assertEquals(2, posts(PribelixEndpoints.feedUrl));
    }

    @Test
    public void feedQueueNeedsSignificantDistanceOrTimeOutsideTheRequestWindow() throws Exception {
        GeoLocationService geo = geo();
        LocationSettings settings = geo.getLocationSettings();
        // No wait after a request, and no time trigger, so only distance decides the first cases.
        settings.timeToWaitForServerToPopulateGeofenceDataSeconds = 0;
        settings.significantTimeSeconds = Integer.MAX_VALUE;
        settings.significantDistanceMeters = 500;
        String queue = PribelixEndpoints.feedQueueUrl;

        geo.receivedLocation(app, location(51.5, -0.12, 0));
        assertEquals("first location", 1, posts(queue));
        Thread.sleep(5);
        geo.receivedLocation(app, location(51.501, -0.12, 0));
        // A move of 0.001° latitude is about 111 m, under the 500 m limit.
        assertEquals("111 m", 1, posts(queue));
        Thread.sleep(5);
        geo.receivedLocation(app, location(51.506, -0.12, 0));
        // 0.006° is about 667 m, over the limit, so a second queue request is posted.
        assertEquals("667 m", 2, posts(queue));

        settings.significantTimeSeconds = 0;
        Thread.sleep(5);
        geo.receivedLocation(app, location(51.5061, -0.12, 0));
        // With the time trigger at 0 s, even a tiny move is queued because no geo session has come
        // within the period.
        assertEquals("no geo session since the period", 3, posts(queue));

        settings.timeToWaitForServerToPopulateGeofenceDataSeconds = 3600;
        // A one-hour wait after the last request blocks queueing, even for a large move.
        geo.receivedLocation(app, location(52, -0.12, 0));
        assertEquals("inside the wait for the last request", 3, posts(queue));
        // Each of the five fresh readings at a new place made one feed post, queued or not.
        assertEquals(5, posts(PribelixEndpoints.feedUrl));
    }

    private static String region(String name, int startHour, int endHour) {
        // Hours are whole numbers from 0 to 23; a start after the end means the span crosses
        // midnight.
        return "{\"name\":\"" + name + "\",\"latitude\":1,\"longitude\":1,\"radius\":100,\"start_time\":" + startHour + ",\"end_time\":" + endHour + "}";
    }

    @Test
    public void regionHoursAndTheIgnorePeriodDecideTransitions() throws Exception {
        // The hour is taken in UTC so the regions line up with how the library reads region hours.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // "open" runs from this hour to the next (past midnight at 23), "closed" starts next hour.
        new LocationSettings(app).saveGeoRegions(new JSONArray("[" + region("open", hour, (hour + 1) % 24) + ","
                + region("closed", (hour + 1) % 24, (hour + 2) % 24) + "]"));
        GeoLocationService geo = geo();
        Map<String, SimpleGeofence> fences = geo.getLocationSettings().restoreGeofences();
        assertEquals(2, fences.size());
        int enter = Geofence.GEOFENCE_TRANSITION_ENTER, exit = Geofence.GEOFENCE_TRANSITION_EXIT;

        // A region that starts next hour is not active, so entering it changes nothing.
        assertFalse("not yet begun", geo.updateTransitionStates(Arrays.asList("closed"), enter, fences));
        assertFalse("unknown", geo.updateTransitionStates(Arrays.asList("gone"), enter, fences));
        // Every fence starts outside, so exiting first is not a change.
        assertFalse("outside to start with", geo.updateTransitionStates(Arrays.asList("open"), exit, fences));
        assertTrue(geo.updateTransitionStates(Arrays.asList("open"), enter, fences));
        assertFalse("no change", geo.updateTransitionStates(Arrays.asList("open"), enter, fences));
        // The exit comes within the ignore period after the enter, so it is held back until the
        // period is set to 0.
        assertFalse("ignore period", geo.updateTransitionStates(Arrays.asList("open"), exit, fences));
        geo.getLocationSettings().getmGeofenceTransitionState().transitionIgnorePeriod = 0;
        assertTrue(geo.updateTransitionStates(Arrays.asList("open"), exit, fences));
    }

    @Test
    public void regionHoursAreUtcOnADeviceInAnotherZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A default zone five hours off UTC would move every region hour if the library used local
        // time.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            // The same assertions must pass unchanged, which shows region hours are compared in
            // UTC.
            regionHoursAndTheIgnorePeriodDecideTransitions();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void geoCallsWorkWhenInitHadLocationUpdatesOff() throws Exception {
        Options options = new Options();
        options.appKey = ProjectConstants.OL_APP_KEY;
        // Init again without location updates, in place of setUp's init.
        OlAndroidLibrary.init(app, options);
        server.pointEndpoints();
        LocationClient.locationRequests.clear();

        OlAndroidLibrary.getInstance(app).registerLocationUpdates(true);
        idle();
        // Turning updates on after such an init still registers both requests.
        assertEquals(2, LocationClient.locationRequests.size());
        // geoLocationUpdate sends the location straight to the feed, giving one post.
        OlAndroidLibrary.getInstance(app).geoLocationUpdate(location(51.5, -0.12, 0));
        assertEquals(1, posts(PribelixEndpoints.feedUrl));
    }

    @Test
    public void pollingBacksOffAndStopsAtTheDailyMaximum() throws Exception {
        GeoLocationService geo = geo();
        LocationSettings settings = geo.getLocationSettings();
        settings.pollingBackoff = Arrays.asList(30L, 120L);
        // init's start-up poll was the first request; startPolling and two polls bring the total
        // to four.
        settings.maxGpsRequestsPerDay = 4; // the start-up poll of init was the first

        geo.startPolling();
        // The intervals step 30 s, then 120 s, and stay at 120 s once the list runs out.
        assertEquals(30_000, alarms().peekNextScheduledAlarm().interval);
        geo.poll();
        assertEquals(120_000, alarms().peekNextScheduledAlarm().interval);
        geo.poll();
        assertEquals("stays at the last", 120_000, alarms().peekNextScheduledAlarm().interval);
        // Four GPS requests, one listener each, reach the daily maximum.
        assertEquals(4, gpsListeners().size());

        geo.poll();
        // A fifth poll over the maximum cancels the alarm and adds no listener.
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(4, gpsListeners().size());
    }

    @Test
    public void pollsTodayCountFromZeroOnANewDay() {
        LocationSettings settings = geo().getLocationSettings();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // today % 365 + 1 always names another day: 100 gives 101, 365 gives 1 and 366 gives 2, so
        // the stored count of 5 belongs to a day that is not today.
        settings.mLocPrefs.edit().putInt("ScheduledPollTimeKey", today % 365 + 1).putInt("CurrentPollNumberKey", 5).commit();
        assertEquals("another day's 5", 0, settings.getPollsToday());
        // Read again, the count stays 0, so a new day's reset holds.
        assertEquals(0, settings.getPollsToday());
        // A day stored without a count, as an app from before the count was reset leaves it.
        settings.mLocPrefs.edit().putInt("ScheduledPollTimeKey", today).remove("CurrentPollNumberKey").commit();
        // A stored day with no count reads as 0.
        assertEquals(0, settings.getPollsToday());
    }
}
