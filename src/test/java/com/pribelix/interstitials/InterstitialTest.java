/*
 * Tests interstitial placements under Robolectric against a new stub server per test.
 * Robolectric's WebView loads nothing, so the LoadedWebView shadow collects every WebView given
 * content in a static list, where the index is the load attempt's order, and progress() drives a
 * chosen view's WebChromeClient to simulate loading. Tests start the game with StartTest or a bare
 * Activity, then init the library and point its endpoints at the server. Only after that do they
 * resume, request a placement or open OLInterstitialActivity directly. Server answers arrive off
 * the main thread, so await and settle sleep and idle the main looper.
 */
package com.pribelix.interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.Options;
import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.stub.PribelixStubServer;
import com.solberen.doamobile.StartTest;
import com.solberen.doamobile.constants.ProjectConstants;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Interstitials: a placement's content from the stub server, preloaded in a WebView, shown by
 * OLInterstitialActivity. Robolectric's WebView loads nothing, so the tests report its progress.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InterstitialTest.LoadedWebView.class)
public class InterstitialTest {

    /** Keeps every WebView that is given content, so a test can report its loading progress. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Static so tests can reach it through the class; setUp clears it before each test.
         */
        static final List<WebView> loaded = new ArrayList<>();

        /**
         * The WebView this shadow belongs to, injected by Robolectric.
         */
        @RealObject
        WebView real;

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Records the view, then lets ShadowWebView handle the load as usual, so its clients
            // and load data stay available to the tests.
            loaded.add(real);
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    private PribelixStubServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // The library is not inited here, because each test first needs its own host activity and
        // some pass an app-open intent.
        LoadedWebView.loaded.clear();
        server = PribelixStubServer.start();
    }

    /** The app's start: the launcher hands on to the game's activity, which inits the library. */
    private void startGame() {
        game = StartTest.start().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Inits the library as an app does and points it at the stub server. */
    private OlAndroidLibrary init(Intent appOpenInterstitial) throws Exception {
        Options options = new Options();
        options.appKey = ProjectConstants.OL_APP_KEY;
        options.appOpenInterstitialIntent = appOpenInterstitial;
        // Tests differ only in the app-open intent. pointEndpoints follows init so the library's
        // requests reach the stub server.
        OlAndroidLibrary.init((Application) RuntimeEnvironment.getApplication(), options);
        server.pointEndpoints();
        return OlAndroidLibrary.getInstance(game);
    }

    /** Runs the main looper until the server's answers (posted from OkHttp's thread) did their work. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Same polling as elsewhere: at most 250 rounds of 20 ms, idling the main looper each
        // round, then an assertion that the condition holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static WebView progress(int index, int percent) {
        // Index 0 is the first preload attempt, and each retry adds one. The progress is reported
        // to that view's chrome client, and idling lets whatever it posts run.
        WebView view = LoadedWebView.loaded.get(index);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, percent);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** Gives a request that may have been sent the time to be answered. */
    private static void settle() throws InterruptedException {
        // Used where a test checks that nothing happens, so there is no condition to wait for:
        // half a second, then one idle.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void displayAppOpenPlacement() throws Exception {
        // The game is resumed before the placement is asked for, and the wait ends when the first
        // preload WebView receives content.
        startGame();
        OlAndroidLibrary library = init(null);
        library.registerResume(game);
        library.displayInterstitial(Placement.PLACEMENT_APP_OPEN, new Intent(game, OLInterstitialActivity.class), game);
        await(() -> LoadedWebView.loaded.size() == 1);
    }

    @Test
    public void placementContentIsPreloadedThenStartsTheInterstitialScreen() throws Exception {
        displayAppOpenPlacement();
        // The content path holds the app key and ends with the placement name, whose space is
        // encoded as %20.
        String path = server.received("/content/").get(0).path;
        assertTrue(path, path.startsWith("/content/" + ProjectConstants.OL_APP_KEY + "/"));
        assertTrue(path, path.endsWith("/interstitial/App%20Open"));
        // Nothing is started while the preload has not reported 100 percent.
        assertNull(shadowOf(game).getNextStartedActivity());

        progress(0, 100);
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(OLInterstitialActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("htmlContent").contains("Starter pack"));
        assertEquals("{\"offer\":\"starter-pack\"}", shown.getStringExtra("messageContent"));
        assertEquals("inter-phash-0001", shown.getStringExtra("pHash"));
        // The flags are exactly SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, shown.getFlags());
    }

    /** Opens the screen with the extras the service gives it and lets its WebView finish loading. */
    private OLInterstitialActivity openScreen() throws Exception {
        startGame();
        init(null);
        // The content is a purchase link, and no messageContent extra is given.
        Intent intent = new Intent(game, OLInterstitialActivity.class)
                .putExtra("htmlContent", "<a href=\"pribelix://in-app.purchase\">Buy</a>")
                .putExtra("pHash", "inter-phash-0001");
        OLInterstitialActivity screen = Robolectric.buildActivity(OLInterstitialActivity.class, intent).setup().get();
        View dismiss = screen.findViewById(OLInterstitialActivity.getResourceIdByName(screen,
                screen.getPackageName(), "id", "dismissInterstitialImage"));
        // The dismiss image stays invisible until the WebView reports full progress.
        assertEquals(View.INVISIBLE, dismiss.getVisibility());
        WebView webView = LoadedWebView.loaded.get(0);
        // Until loaded, links are blocked and still register a click.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "pribelix://in-app.purchase"));
        assertEquals("Click", event(0).get("event_type"));
        assertFalse(screen.isFinishing());
        progress(0, 100);
        ViewGroup container = screen.findViewById(OLInterstitialActivity.getResourceIdByName(screen,
                screen.getPackageName(), "id", "fragment_container"));
        // At 100 percent the loaded WebView is placed in fragment_container and the dismiss image
        // becomes visible.
        assertEquals(webView, container.getChildAt(0));
        assertEquals(View.VISIBLE, dismiss.getVisibility());
        return screen;
    }

    private JSONObject event(int index) throws InterruptedException {
        // index is zero-based, so this waits until index + 1 events were received.
        return server.await("/0.8/register_app_event", index + 1).get(index).payload;
    }

    @Test
    public void screenShowsLoadedContentAndItsDismissImageClosesItWithACloseEvent() throws Exception {
        OLInterstitialActivity screen = openScreen();
        WebView webView = LoadedWebView.loaded.get(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        String details = server.url() + "/offers/starter-pack";
        // Once loaded, an ordinary link is allowed (false) and reported as a Click with the URL as
        // its label. Event 0 was the Click from openScreen.
        assertFalse(client.shouldOverrideUrlLoading(webView, details));
        assertEquals("Click", event(1).get("event_type"));
        assertEquals(details, event(1).get("event_label"));
        assertFalse(screen.isFinishing());

        screen.findViewById(OLInterstitialActivity.getResourceIdByName(screen, screen.getPackageName(), "id",
                "dismissInterstitialImage")).performClick();
        // The dismiss image finishes the screen and sends Close with the screen's phash.
        assertTrue(screen.isFinishing());
        assertEquals("Close", event(2).get("event_type"));
        assertEquals("inter-phash-0001", event(2).get("phash"));
    }

    @Test
    public void purchaseLinkClosesTheScreen() throws Exception {
        OLInterstitialActivity screen = openScreen();
        WebView webView = LoadedWebView.loaded.get(0);
        // After loading, the purchase link is blocked and finishes the screen.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "pribelix://in-app.purchase"));
        assertTrue(screen.isFinishing());
        assertEquals("Click", event(1).get("event_type"));
    }

    @Test
    public void appOpenInterstitialShowsOnTheFirstResumeOnly() throws Exception {
        // An app whose start registers no intent (the game's start registers its launch intent).
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity registers no intent, so the app-open intent passed to init is used on
        // the first resume.
        OlAndroidLibrary library = init(new Intent(game, OLInterstitialActivity.class));
        library.registerResume(game);
        await(() -> LoadedWebView.loaded.size() == 1);
        assertTrue(server.received("/content/").get(0).path.endsWith("/interstitial/App%20Open"));
        progress(0, 100);
        assertEquals(OLInterstitialActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // A later pause and resume fetch no more content: after settling there is still one
        // content request.
        library.registerPause(game);
        library.registerResume(game);
        settle();
        assertEquals(1, server.received("/content/").size());
    }

    @Test
    public void appOpenInterstitialIsSkippedOnceTheAppRegisteredAnIntent() throws Exception {
        startGame();
        // The game started through StartTest has registered its launch intent, so no content is
        // requested and no WebView is loaded.
        OlAndroidLibrary library = init(new Intent(game, OLInterstitialActivity.class));
        library.registerResume(game);
        settle();
        assertEquals(0, server.received("/content/").size());
        assertTrue(LoadedWebView.loaded.isEmpty());
    }

    @Test
    public void placementWithoutContentShowsNothing() throws Exception {
        startGame();
        OlAndroidLibrary library = init(null);
        library.registerResume(game);
        library.displayInterstitial(Placement.PLACEMENT_2, new Intent(game, OLInterstitialActivity.class), game);
        await(() -> server.received("/content/").size() == 1);
        // The server answers with an empty message, so even after 3 seconds of looper time no
        // WebView is loaded and no screen starts.
        assertEquals("{\"message\":\"\"}", server.received("/content/").get(0).answer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(LoadedWebView.loaded.isEmpty());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void stalledPreloadIsRetriedFiveTimesThenLeftAlone() throws Exception {
        displayAppOpenPlacement();
        // Each 2600 ms without full progress starts a new attempt with a new WebView, up to five
        // retries. After round r the list holds min(r, 5) + 1 views: 2 after round 1, and 6 after
        // both round 5 and round 6. Half progress on the newest view does not stop the next retry.
        for (int retry = 1; retry <= 6; retry++) {
            if (retry > 1) {
                progress(retry - 1, 50);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
            assertEquals(Math.min(retry, 5) + 1, LoadedWebView.loaded.size());
        }
        // After the retries end nothing has started, yet full progress on the last view, index 5,
        // still starts the screen.
        assertNull(shadowOf(game).getNextStartedActivity());
        progress(5, 100);
        assertEquals(OLInterstitialActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEarlierAttemptsWebViewNeitherStartsTheScreenNorStopsTheRetries() throws Exception {
        displayAppOpenPlacement();
        // One timeout adds a second attempt, and half progress on it leaves it pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(2, LoadedWebView.loaded.size());
        progress(1, 50);

        // Full progress on the earlier, superseded attempt starts nothing and the retry timer
        // keeps running. A third WebView appears, and its 100 percent starts the screen.
        progress(0, 100);
        assertNull(shadowOf(game).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(3, LoadedWebView.loaded.size());
        progress(2, 100);
        assertEquals(OLInterstitialActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }
}
