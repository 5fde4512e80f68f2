/*
 * Exercises the rich inbox end to end under Robolectric. Each test inits the library, starts a new
 * stub server, points the library's endpoints at it, and then drives RichMessageUtility or one of
 * the grid, detail or banner screens. Server answers are posted to the main looper from the
 * network thread, so helpers such as await and sync sleep and idle that looper until a condition
 * holds. syncBoth gives the usual starting state: both seed messages stored, newest first. store
 * edits a column in the messages table to simulate other server values, and assertions read back
 * both the local store and the requests the stub server recorded per path.
 */
package com.pribelix.android.sdk.rich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.Options;
import com.pribelix.android.sdk.internal.content.rich.DatabaseHandler;
import com.pribelix.android.sdk.internal.content.rich.RichInboxInfo;
import com.pribelix.android.sdk.internal.content.rich.RichMessageService;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.rich.view.RichCardBannerFragment;
import com.pribelix.android.sdk.rich.view.RichCardBannerHandler;
import com.pribelix.android.sdk.rich.view.RichCardDetailActivity;
import com.pribelix.android.sdk.rich.view.RichCardGridActivity;
import com.pribelix.stub.PribelixStubServer;
import com.solberen.doamobile.constants.ProjectConstants;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Rich inbox: RichMessageUtility against the stub server's inbox (two seed messages, 101 and
 * the newer 102), and the grid, detail and banner screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RichInboxTest {

    /**
     * Request paths the stub server records; tests read what was sent to each through
     * server.received or server.await.
     */
    private static final String CHECK_STATE = "/rich-mail-center-api/check-state";
    private static final String MARK_READ = "/rich-mail-center-api/mark-read";
    private static final String MARK_DELETED = "/rich-mail-center-api/mark-deleted";
    private static final String EVENT = "/0.8/register_app_event";

    /**
     * Set in setUp for each test: a new server is started and a new utility is built, and tearDown
     * stops the server.
     */
    private PribelixStubServer server;
    private Application app;
    private RichMessageUtility rich;

    @Before
    public void setUp() throws Exception {
        // Order matters: the library is inited first, then the server starts and pointEndpoints
        // redirects the library to it, and the utility is built last.
        app = RuntimeEnvironment.getApplication();
        Options options = new Options();
        options.appKey = ProjectConstants.OL_APP_KEY;
        OlAndroidLibrary.init(app, options);
        server = PribelixStubServer.start();
        server.pointEndpoints();
        rich = new RichMessageUtility(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the server's answers (posted from OkHttp's thread) did their work. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 250 times with a 20 ms sleep, which gives a condition about five seconds.
        // Each round idles the main looper so callbacks posted from the network thread can run.
        // The final assertion fails the test if the condition still does not hold.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** One sync; returns what its handler is given. */
    private List<RichMessage> sync() throws InterruptedException {
        // The handler runs only when the main looper is idled, so its argument is collected in a
        // list and await waits for exactly one callback; onFailure fails the test at once.
        final List<List<RichMessage>> got = new ArrayList<>();
        rich.getMessagesFromPribelix(new RichMessagesResponseHandler() {
            @Override
            public void onSuccess(List<RichMessage> richMessages) {
                got.add(richMessages);
            }

            @Override
            public void onFailure(String error) {
                fail(error);
            }
        });
        await(() -> got.size() == 1);
        return got.get(0);
    }

    /** The first sync of a new install: both seed messages are fetched and stored. */
    private List<RichMessage> syncBoth() throws InterruptedException {
        // The sync handler can be handed an empty list on a first sync while the messages are
        // stored afterwards (see the first test), so this waits for the store itself to hold both
        // seed messages.
        sync();
        await(() -> rich.getAll().size() == 2);
        return rich.getAll();
    }

    private JSONObject lastRequest(String path) {
        // Payload of the most recent request on a path; indexing fails when no request was
        // received there.
        List<PribelixStubServer.Received> list = server.received(path);
        return list.get(list.size() - 1).payload;
    }

    private List<Object> events() {
        // Event types in the order the stub server received them, used to check the sequence of
        // tracked events.
        List<Object> types = new ArrayList<>();
        for (PribelixStubServer.Received r : server.received(EVENT)) {
            types.add(r.payload.get("event_type"));
        }
        return types;
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        // Depth-first pre-order walk: a parent comes before its children, so index 0 is the first
        // matching view in layout order, starting with the root itself.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static ViewGroup content(Activity activity) {
        // The activity's content frame, where the screens under test put their views.
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void syncFetchesAndStoresTheServersMessages() throws Exception {
        // The adapter is attached before the sync so the utility can fill it. The handler gets an
        // empty list on this first sync, while the adapter reaches both seed messages afterwards.
        OLRichMessageAdapter adapter = new OLRichMessageAdapter(app, android.R.layout.simple_list_item_1);
        rich.setArrayAdapter(adapter);
        assertTrue(sync().isEmpty());
        await(() -> adapter.getCount() == 2);

        // The store lists newest first, so index 0 is 102 and index 1 is 101.
        List<RichMessage> stored = rich.getAll();
        assertEquals(102, stored.get(0).getMessageId());
        assertEquals("A new hero has arrived", stored.get(0).getSubjectLine());
        assertEquals(server.url() + "/images/card-102.png", stored.get(0).getCardImageUrl());
        // The message gives its creation time in milliseconds, while the table keeps seconds:
        // 1767312000 in the created_at column times 1000 is 1767312000000.
        assertEquals(1767312000000L, stored.get(0).getCreatedAt());
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            assertEquals(1767312000L, DatabaseUtils.longForQuery(db.getReadableDatabase(),
                    "SELECT created_at FROM messages WHERE remote_message_id = 102", null));
        }
        assertEquals("A new hero has arrived", adapter.getItem(0).getSubjectLine());
        assertEquals(2, RichMessageUtility.getUnreadCount(app));
        // The state check carries the device's tracking id as kept in Settings.
        assertEquals(Settings.getInstance(app).getTrackingId(), lastRequest(CHECK_STATE).get("tracking_id"));
    }

    @Test
    public void syncWithNothingChangedIsAnswered304AndKeepsTheStore() throws Exception {
        // The first check-state is answered 200. The second finds nothing changed and is answered
        // 304, which leaves the store as it was, so that sync still hands back both messages.
        syncBoth();
        assertEquals(2, sync().size());
        List<PribelixStubServer.Received> states = server.received(CHECK_STATE);
        assertEquals(200, states.get(0).status);
        assertEquals(304, states.get(1).status);
        assertEquals(2, server.received("/rich-mail-center-api/get-notification").size());
    }

    @Test
    public void readStateSyncsBothWaysAndServerDeletionsRemoveLocalCopies() throws Exception {
        // stored.get(0) is 102 and stored.get(1) is 101, because the store lists newest first.
        List<RichMessage> stored = syncBoth();
        // Another device of the user reads 101; this one reads 102 without telling the server.
        String trackingId = Settings.getInstance(app).getTrackingId();
        // Going through the service directly changes the server's read state for 101, as another
        // device would, without the local store knowing.
        new RichMessageService(HttpClient.getInstance(app)).updateMessageReadStatus(101, trackingId, ProjectConstants.OL_APP_KEY);
        server.await(MARK_READ, 1);
        // A local read of 102 that makes no server call.
        new DatabaseHandler(app).setMessageAsRead(stored.get(0));

        // The sync merges in both directions. 101, read on the server, becomes read locally, and
        // 102, read locally, is sent as the second mark-read request. This leaves no unread
        // message.
        sync();
        assertTrue(rich.getMessageForDisplay(stored.get(1).getLocalDbId()).isReadStatus());
        assertEquals(102L, server.await(MARK_READ, 2).get(1).payload.get("notification_id"));
        assertEquals(0, RichMessageUtility.getUnreadCount(app));

        // The other device deletes 102.
        new RichMessageService(HttpClient.getInstance(app)).deleteMessage(102, trackingId, ProjectConstants.OL_APP_KEY);
        server.await(MARK_DELETED, 1);
        // After the server-side delete of 102, the sync returns one message and the local copy at
        // stored.get(0) is gone.
        assertEquals(1, sync().size());
        assertNull(rich.getMessageForDisplay(stored.get(0).getLocalDbId()));
    }

    @Test
    public void openingSendsReadThenReRead() throws Exception {
        // The first open marks the unread newest message read and records a Read event. The second
        // open passes the message reloaded from the store, now read, so it records Re-Read
        // instead.
        RichMessage newest = syncBoth().get(0);
        rich.openMessage(newest);
        server.await(EVENT, 1);
        rich.openMessage(rich.getMessageForDisplay(newest.getLocalDbId()));

        // Both opens send mark-read, and the later one carries 102. 101 is never opened, so one
        // unread message remains.
        assertEquals(102L, server.await(MARK_READ, 2).get(1).payload.get("notification_id"));
        server.await(EVENT, 2);
        assertEquals(List.of("Read", "Re-Read"), events());
        // The event carries the phash that was stored with the message from the server.
        assertEquals("rich-phash-0102", lastRequest(EVENT).get("phash"));
        assertEquals(1, RichMessageUtility.getUnreadCount(app));
    }

    @Test
    public void deleteRemovesLocallyAndOnTheServer() throws Exception {
        RichMessage newest = syncBoth().get(0);
        // The row is removed locally at once. The server then gets mark-deleted and a Delete
        // event, and the next sync does not bring 102 back.
        rich.deleteMessageFromDB(newest);

        assertNull(rich.getMessageForDisplay(newest.getLocalDbId()));
        assertEquals(102L, server.await(MARK_DELETED, 1).get(0).payload.get("notification_id"));
        server.await(EVENT, 1);
        assertEquals(List.of("Delete"), events());
        assertEquals(1, sync().size());
    }

    @Test
    public void aFlaggedMessageTheServerStillListsIsDeletedAgainNotFetched() throws Exception {
        // 101 is flagged for deletion before any sync, while the server still lists it.
        RichInboxInfo info = new RichInboxInfo(app, Settings.getInstance(app));
        info.flagForDeletion(101);

        // The sync sends mark-deleted for 101 again and stores only 102. The flag stays set as
        // long as the server still lists 101.
        sync();
        await(() -> rich.getAll().size() == 1);
        assertEquals(101L, server.await(MARK_DELETED, 1).get(0).payload.get("notification_id"));
        assertEquals(102, rich.getAll().get(0).getMessageId());
        assertTrue(info.isFlaggedForDeletion(101));

        // The next changed state (102 read elsewhere) no longer lists 101, so its flag goes.
        new RichMessageService(HttpClient.getInstance(app)).updateMessageReadStatus(102,
                Settings.getInstance(app).getTrackingId(), ProjectConstants.OL_APP_KEY);
        // Reading 102 elsewhere changes the server state, so the next check-state is a changed one
        // that no longer lists 101, and the sync clears its flag.
        server.await(MARK_READ, 1);
        sync();
        assertFalse(info.isFlaggedForDeletion(101));
    }

    @Test
    public void expiredMessagesAreRemovedAndTheLatestIsOpenedFirst() throws Exception {
        syncBoth();
        // The store keeps times in seconds, so now is taken in seconds. The added message has one
        // time 60 seconds in the past, and it is the row removeExpiredMessages takes out.
        long now = System.currentTimeMillis() / 1000;
        new DatabaseHandler(app).addMessage(new RichMessage(0, "Old", "", "", "", "", "#000000", "#FFFFFF",
                7, "old-phash", 0, now - 60, now));
        assertEquals(3, rich.getAll().size());

        rich.removeExpiredMessages();
        List<RichMessage> left = rich.getAll();
        assertEquals(2, left.size());
        assertEquals(102, left.get(0).getMessageId());

        // getLatestMessageId gives 102's local id, and afterwards the stored message reads as
        // read.
        assertEquals(left.get(0).getLocalDbId(), rich.getLatestMessageId());
        assertTrue(rich.getMessageForDisplay(left.get(0).getLocalDbId()).isReadStatus());
    }

    @Test
    public void gridShowsTheStoredCardsAndATapOpensTheDetail() throws Exception {
        List<RichMessage> stored = syncBoth();
        // setup() runs create, start and resume. The grid's adapter appears later, after the main
        // looper is idled, hence the wait.
        RichCardGridActivity grid = Robolectric.buildActivity(RichCardGridActivity.class).setup().get();
        GridView gridView = (GridView) content(grid).getChildAt(0);
        await(() -> gridView.getAdapter() != null);

        assertEquals(2, gridView.getAdapter().getCount());
        // Position 0 is the newest card, built as a Button labelled with the subject line.
        Button card = (Button) gridView.getAdapter().getView(0, null, gridView);
        assertEquals("A new hero has arrived", card.getText().toString());
        // Waits until the stub server has received the request for 102's card image before the
        // tap.
        server.await("/images/card-102.png", 1);
        card.performClick();
        // The tap starts the detail activity and passes the tapped message's local row id as
        // MESSAGE_DB_ID; -1 is used only if the extra is missing.
        Intent detail = shadowOf(grid).getNextStartedActivity();
        assertEquals(RichCardDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(stored.get(0).getLocalDbId(), detail.getIntExtra(RichCardGridActivity.MESSAGE_DB_ID, -1));
    }

    /** Sets a column of a stored message, as the server could have sent it. */
    private void store(String column, String value, int remoteId) {
        // The column name is concatenated into the SQL, so it must name a real column of messages,
        // while the value and id are bound as arguments. try-with-resources closes the handler
        // afterwards.
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            db.getWritableDatabase().execSQL("UPDATE messages SET " + column + " = ? WHERE remote_message_id = ?",
                    new Object[] {value, remoteId});
        }
    }

    @Test
    public void gridCardBorderIsTheForegroundColourAtHalfAlphaForAnyColourForm() throws Exception {
        syncBoth();
        // An ARGB hex form on 102 and a colour name on 101. The border keeps the RGB part and sets
        // alpha to 0x80, so #FF336699 becomes 0x80336699 and red, 0xFFFF0000, becomes 0x80FF0000.
        store("card_foreground_color", "#FF336699", 102);
        store("card_foreground_color", "red", 101);
        RichCardGridActivity grid = Robolectric.buildActivity(RichCardGridActivity.class).setup().get();
        GridView gridView = (GridView) content(grid).getChildAt(0);
        await(() -> gridView.getAdapter() != null);

        Button card = (Button) gridView.getAdapter().getView(0, null, gridView);
        assertEquals(0x80336699, shadowOf((GradientDrawable) card.getBackground()).getStrokeColor());
        card = (Button) gridView.getAdapter().getView(1, null, gridView);
        assertEquals(0x80FF0000, shadowOf((GradientDrawable) card.getBackground()).getStrokeColor());
    }

    @Test
    public void gridOfAnEmptyStoreShowsTheNoContentText() throws Exception {
        // Without a sync the store is empty, and the adapter holds a single placeholder item
        // instead of cards.
        RichCardGridActivity grid = Robolectric.buildActivity(RichCardGridActivity.class).setup().get();
        GridView gridView = (GridView) content(grid).getChildAt(0);
        await(() -> gridView.getAdapter() != null);

        assertEquals(1, gridView.getAdapter().getCount());
        TextView text = (TextView) gridView.getAdapter().getView(0, null, gridView);
        assertEquals(RichCardGridActivity.NO_CONTENT_TEXT, text.getText().toString());
    }

    @Test
    public void detailShowsTheMessageAndItsButtonOpensTheUrl() throws Exception {
        RichMessage newest = syncBoth().get(0);
        // SOURCE_VIEW tells the detail screen where it was opened from. GRID_VIEW here goes with
        // the Read Detail From Source event expected below.
        Intent intent = new Intent(app, RichCardDetailActivity.class)
                .putExtra(RichCardGridActivity.MESSAGE_DB_ID, newest.getLocalDbId())
                .putExtra(RichCardGridActivity.SOURCE_VIEW, "GRID_VIEW");
        RichCardDetailActivity detail = Robolectric.buildActivity(RichCardDetailActivity.class, intent).setup().get();

        List<TextView> texts = views(content(detail), TextView.class);
        assertEquals("A new hero has arrived", texts.get(0).getText().toString());
        Button button = views(content(detail), Button.class).get(0);
        assertEquals("Meet", button.getText().toString());
        // The two opening events may arrive in either order, so they are compared as a set.
        assertEquals(Set.of("Read", "Read Detail From Source"), new HashSet<>(server.await(EVENT, 2).stream()
                .map(r -> r.payload.get("event_type")).collect(Collectors.toList())));
        button.performClick();

        // The button starts an ACTION_VIEW for the message's URL and records Button Click as the
        // third event, with the message's phash.
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url() + "/offers/new-hero", opened.getDataString());
        assertEquals("Button Click", server.await(EVENT, 3).get(2).payload.get("event_type"));
        assertEquals("rich-phash-0102", lastRequest(EVENT).get("phash"));
    }

    @Test
    public void detailShowsHtmlWithHashPercentAndAccentsWhole() throws Exception {
        RichMessage newest = syncBoth().get(0);
        // The HTML holds a '#', a '%' and an accented letter, which must all survive being passed
        // through a data: URL.
        String html = "<p style=\"color:#FFFF99\">Héros: 50% more gold</p>";
        store("content", html, 102);
        Intent intent = new Intent(app, RichCardDetailActivity.class)
                .putExtra(RichCardGridActivity.MESSAGE_DB_ID, newest.getLocalDbId());
        RichCardDetailActivity detail = Robolectric.buildActivity(RichCardDetailActivity.class, intent).setup().get();

        // The WebView reads loadData's data as a data: URL: base64, or else %-escaped text that
        // ends at a '#'.
        ShadowWebView.LoadData loaded = shadowOf(views(content(detail), WebView.class).get(0)).getLastLoadData();
        // Base64 data is decoded as UTF-8. Otherwise the text before the first '#' is
        // percent-decoded. Either way the result must equal the stored HTML exactly.
        assertEquals(html, "base64".equals(loaded.encoding)
                ? new String(Base64.decode(loaded.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.decode(loaded.data.split("#")[0]));
        assertEquals("text/html; charset=utf-8", loaded.mimeType);
    }

    @Test
    public void detailOfAnUnknownMessageShowsNothing() throws Exception {
        syncBoth();
        // 999 stands as a local id that no stored message has.
        Intent intent = new Intent(app, RichCardDetailActivity.class).putExtra(RichCardGridActivity.MESSAGE_DB_ID, 999);
        RichCardDetailActivity detail = Robolectric.buildActivity(RichCardDetailActivity.class, intent).setup().get();
        // For an unknown id nothing is added to the content frame and no mark-read is sent.
        assertEquals(0, content(detail).getChildCount());
        assertTrue(server.received(MARK_READ).isEmpty());
    }

    /** Shows the banner fragment in an app's screen; returns the banner's view. */
    private LinearLayout showBanner(Activity host, RichCardBannerFragment banner) {
        // commitNow attaches the fragment synchronously, so its view exists by the time getView is
        // called.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, banner).commitNow();
        return (LinearLayout) banner.getView();
    }

    @Test
    public void bannerCyclesThroughTheCardsAndATapOpensTheDetail() throws Exception {
        List<RichMessage> stored = syncBoth();
        final List<String> told = new ArrayList<>();
        RichCardBannerFragment banner = new RichCardBannerFragment();
        banner.setRichCardBannerHandler(new RichCardBannerHandler() {
            @Override
            public void willDisplayBanner() {
                told.add("will");
            }

            @Override
            public void bannerDidDisplay() {
                told.add("did");
            }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout view = showBanner(host, banner);

        // The carousel starts once both card images have arrived.
        await(() -> view.getChildCount() == 1);
        assertEquals(2, server.received("/images/").size());
        assertEquals(List.of("will", "did"), told);
        assertEquals("A new hero has arrived", views(view, TextView.class).get(0).getText().toString());
        // Advancing the main looper by one animation period moves the carousel from 102 to the
        // second card, 101.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(RichCardBannerFragment.BANNER_ANIMATION_TIME_SECONDS));
        assertEquals("Double gold weekend", views(view, TextView.class).get(0).getText().toString());

        // Tapping the shown card opens the detail for 101, which is stored.get(1), with
        // TICKER_VIEW as the source.
        view.getChildAt(0).performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(RichCardDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(stored.get(1).getLocalDbId(), detail.getIntExtra(RichCardGridActivity.MESSAGE_DB_ID, -1));
        assertEquals("TICKER_VIEW", detail.getStringExtra(RichCardGridActivity.SOURCE_VIEW));
    }

    @Test
    public void bannerLeftWhileLoadingStartsNoCarouselOnceGone() throws Exception {
        syncBoth();
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        LinearLayout view = showBanner(host.get(), new RichCardBannerFragment());
        // The host is paused and stopped before the loading ends, while the fragment stays
        // attached.
        host.pause().stop();
        // The messages and both card images arrive after the screen stopped.
        await(() -> server.received("/images/").size() == 2);
        // Leaves time for the remaining answers to be posted and run while the screen is stopped.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        host.destroy();
        // After destroy, two full animation periods pass and no card view is added, showing that
        // no carousel started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2 * RichCardBannerFragment.BANNER_ANIMATION_TIME_SECONDS));
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void bannerOfAnEmptyStoreShowsTheNoContentText() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout view = showBanner(host, new RichCardBannerFragment());
        // With an empty store, the banner's single child is a TextView holding the no-content
        // text.
        await(() -> view.getChildCount() == 1);
        assertEquals(RichCardBannerFragment.NO_CONTENT_TEXT, ((TextView) view.getChildAt(0)).getText().toString());
    }
}
