/*
 * Each test sets up the device state the games client answers from and calls GameHelper's Do* and
 * Get* methods. It runs the main looper so queued results arrive, then reads what was sent by
 * parsing log lines. Unity messages are logged under tag "Unity" as
 * "GoogleGamesManager.Method(text)", and room callbacks under their own tag. The helper is taken
 * from the activity's private field, so every test exercises the instance the app built.
 */
package com.almetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;
import com.solberen.doamobile.DoamActivity;
import com.solberen.doamobile.StartTest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Play Games: GameHelper as DoamActivity builds it, called as Unity calls it; the results are read
 * where Unity receives them (JSON to "GoogleGamesManager"). Play Games runs on its stand-in, which
 * answers from the device's state: Play services installed, a network, a Google account.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /**
     * signIn adds this account; the tests expect both the player id and the account name to be
     * this name, and the display name to be "player".
     */
    private static final Account ACCOUNT = new Account("player@example.com", "com.google");

    private DoamActivity activity;
    private GameHelper helper;

    /** Launches the app as Android does and takes the GameHelper DoamActivity made. */
    @Before
    public void start() throws Exception {
        activity = StartTest.start().get();
        // mHelper is private, so it is read by reflection; renaming that field makes every test
        // fail in setup.
        Field field = DoamActivity.class.getDeclaredField("mHelper");
        field.setAccessible(true);
        helper = (GameHelper) field.get(activity);
        // Drains work queued during launch so each test starts from a settled state.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper. Asynchronous results reach the log only after
        // this, so a check placed before it sees the earlier state, as the sign-out test shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A registered "com.google.android.gms" package is what the client treats as Play services
     * being installed; without it, sign-in fails at once with a dialog.
     */
    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Precondition of most tests: services, an account, a drained looper, and an empty-text
     * SignInSucceeded message to Unity.
     */
    private void signIn() {
        installPlayServices();
        shadowOf(AccountManager.get(activity)).addAccount(ACCOUNT);
        helper.DoSignIn();
        idle();
        assertEquals("", last("SignInSucceeded"));
    }

    /** Every method Unity's GoogleGamesManager was sent, in order. */
    private static List<String> unity() {
        List<String> methods = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Keeps the text before the first '(', so entries read "GoogleGamesManager.Method". A
            // message without '(' gives -1 and substring throws.
            methods.add(item.msg.substring(0, item.msg.indexOf('(')));
        }
        return methods;
    }

    /** The text of the last message Unity got for the method, null if none. */
    private static String last(String method) {
        String text = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // The prefix ends with '(' so that a method name which starts another, such as SignIn
            // within SignInSucceeded, does not match.
            String prefix = "GoogleGamesManager." + method + "(";
            if (item.msg.startsWith(prefix)) {
                // Drops the prefix and the closing ')'; "GoogleGamesManager.SignInSucceeded()"
                // yields "", which is what the sign-in checks compare with. The loop goes on, so
                // the latest match wins.
                text = item.msg.substring(prefix.length(), item.msg.length() - 1);
            }
        }
        // null means Unity never got the method, which several tests assert.
        return text;
    }

    private static JSONObject json(String method) {
        // json-simple parses whole numbers as Long, which is why the parsed values are compared
        // with 1L, 0L and so on.
        return (JSONObject) JSONValue.parse(last(method));
    }

    private static JSONObject item(JSONObject result, String key, int index) {
        return (JSONObject) ((JSONArray) result.get(key)).get(index);
    }

    private static List<String> roomLog() {
        List<String> lines = new ArrayList<String>();
        // Room callbacks are written only here, so room tests read this tag rather than Unity's.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BFS_GooglePlayGameServices")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void signInQueriesAndSignOut() {
        // Before any sign-in there is no connection and no player id.
        assertFalse(helper.GetIsConnected());
        assertNull(helper.GetCurrentPlayerId());

        signIn();
        assertTrue(helper.GetIsSignedIn());
        assertTrue(helper.GetIsConnected());
        assertFalse(helper.GetIsConnecting());
        assertEquals("YOUR_PLAY_GAMES_APP_ID", helper.GetAppId());
        assertEquals("player@example.com", helper.GetCurrentAccountName());
        assertEquals("player@example.com", helper.GetCurrentPlayerId());
        assertEquals("player", helper.GetCurrentPlayerDisplayName());
        assertTrue(helper.GetCurrentPlayerRetrievedTimestamp() > 0);
        assertFalse(helper.GetCurrentPlayerHasHiResImage());
        assertNull(helper.GetCurrentPlayerIconImagePath());

        // Unity hears of the sign-out at once, but the disconnect takes effect only after the
        // looper runs, and then the retrieval timestamp falls back to -1.
        helper.DoSignOut();
        assertEquals("", last("SignedOut"));
        assertTrue("the games client stays connected until its sign-out completes", helper.GetIsConnected());
        idle();
        assertFalse(helper.GetIsConnected());
        assertFalse(helper.GetIsSignedIn());
        assertEquals(-1, helper.GetCurrentPlayerRetrievedTimestamp());
    }

    @Test
    public void loadsGamePlayersAndInvitations() {
        signIn();
        // One score and one unlock give the loaded game a count of 1 leaderboard and 1
        // achievement.
        helper.DoSubmitScore("board", 10);
        helper.DoUnlockAchievement("first");

        helper.DoLoadGame();
        helper.DoLoadPlayer("player@example.com");
        idle();
        JSONObject game = item(json("GamesLoaded"), "games", 0);
        assertEquals(1L, game.get("leaderboardsCount"));
        assertEquals(1L, game.get("achievementCount"));
        // The game's display name is the application's label.
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(), game.get("displayName"));
        JSONObject player = item(json("PlayersLoaded"), "players", 0);
        assertEquals("player@example.com", player.get("playerId"));
        assertEquals("player", player.get("displayName"));

        // The invitable-players load sends an empty player list, which becomes the latest
        // PlayersLoaded.
        helper.DoLoadInvitablePlayers(10, true);
        helper.DoLoadInvitations();
        idle();
        assertEquals(0, ((JSONArray) json("PlayersLoaded").get("players")).size());
        assertFalse("invitation loads are not handed to Unity", unity().contains("GoogleGamesManager.InvitationsLoaded"));
    }

    @Test
    public void scoresAreSubmittedAndLoadedPerLeaderboard() {
        signIn();
        // The latest ScoreSubmitted belongs to the 50 submission. Its third span has time span 2,
        // and its result still holds 100 with newBest false, because 50 does not beat 100.
        helper.DoSubmitScore("board", 100);
        helper.DoSubmitScoreImmediate("board", 50);
        idle();
        JSONObject submitted = json("ScoreSubmitted");
        assertEquals(0L, submitted.get("statusCode"));
        JSONObject result = (JSONObject) submitted.get("result");
        assertEquals("board", result.get("leaderboardId"));
        assertEquals("player@example.com", result.get("playerId"));
        JSONArray spans = (JSONArray) result.get("scoreResultsCollection");
        assertEquals(3, spans.size());
        JSONObject allTime = (JSONObject) ((JSONObject) spans.get(2)).get("result");
        assertEquals(2L, ((JSONObject) spans.get(2)).get("timeSpan"));
        assertEquals(100L, allTime.get("rawScore"));
        assertEquals(false, allTime.get("newBest"));

        helper.DoLoadLeaderboardMetadata();
        idle();
        assertEquals("board", item(json("LeaderboardMetadataLoaded"), "leaderboards", 0).get("leaderboardId"));
        // An unknown id yields an empty leaderboard list, not a failure.
        helper.DoLoadLeaderboardMetadataSingle("unknown");
        idle();
        assertTrue(((JSONArray) json("LeaderboardMetadataLoaded").get("leaderboards")).isEmpty());

        helper.DoLoadTopScores("board", 2, 0, 25, true);
        idle();
        JSONObject top = json("LeaderboardScoresLoaded");
        JSONObject score = item(top, "scores", 0);
        assertEquals(100L, score.get("rawScore"));
        assertEquals(1L, score.get("rank"));
        assertEquals("player@example.com", ((JSONObject) score.get("scoreHolder")).get("playerId"));
        assertEquals("board", item(top, "leaderboards", 0).get("leaderboardId"));

        helper.DoLoadPlayerCenteredScores("board", 0, 1, 25, false);
        idle();
        assertEquals(100L, item(json("LeaderboardScoresLoaded"), "scores", 0).get("rawScore"));

        // The top-scores result names a buffer index. Loading more from it gives no further scores
        // and a new index two above it.
        int index = ((Long) top.get("scoreBufferIndex")).intValue();
        helper.DoLoadMoreScores(index, 25, 0);
        idle();
        JSONObject more = json("LeaderboardScoresLoaded");
        assertTrue(((JSONArray) more.get("scores")).isEmpty());
        assertEquals(index + 2L, more.get("scoreBufferIndex"));
    }

    @Test
    public void achievementsAreUnlockedIncrementedAndRevealed() {
        signIn();
        // The immediate unlock reports status 0 with its achievement id.
        helper.DoUnlockAchievementImmediate("unlocked");
        idle();
        JSONObject updated = json("AchievementUpdated");
        assertEquals(0L, updated.get("statusCode"));
        assertEquals("unlocked", updated.get("achievementId"));

        // These calls build the load order checked below: "unlocked", "steps" (2 + 3 = 5 steps),
        // "revealed", and "hidden", which is unlocked before being revealed.
        helper.DoRevealAchievement("unlocked");
        helper.DoIncrementAchievement("steps", 2);
        helper.DoIncrementAchievementImmediate("steps", 3);
        helper.DoRevealAchievementImmediate("revealed");
        helper.DoUnlockAchievement("hidden");
        helper.DoRevealAchievementImmediate("hidden");
        idle();
        assertEquals("hidden", json("AchievementUpdated").get("achievementId"));

        helper.DoLoadAchievements();
        idle();
        JSONObject loaded = json("AchievementsLoaded");
        JSONObject unlocked = item(loaded, "achievements", 0);
        JSONObject steps = item(loaded, "achievements", 1);
        // State 0 is what an unlocked achievement shows and 1 a revealed one; type 1 marks the
        // incremental one.
        assertEquals(0L, unlocked.get("state"));
        assertFalse("step keys only for incremental ones", unlocked.containsKey("currentSteps"));
        assertFalse("image keys only with an image", unlocked.containsKey("unlockedImagePath"));
        assertFalse(((JSONObject) unlocked.get("player")).containsKey("iconPath"));
        assertEquals("player@example.com", ((JSONObject) unlocked.get("player")).get("playerId"));
        assertEquals(1L, steps.get("type"));
        assertEquals(5L, steps.get("currentSteps"));
        assertEquals("5", steps.get("formattedCurrentSteps"));
        assertEquals(1L, item(loaded, "achievements", 2).get("state"));
        assertEquals("an unlocked achievement stays unlocked when revealed", 0L, item(loaded, "achievements", 3).get("state"));
    }

    @Test
    public void popupsFollowTheGravityAndNotificationsClear() {
        signIn();
        helper.DoUnlockAchievement("first");
        // Popups default to top, centred horizontally, with text "Achievement unlocked: " plus the
        // id.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());
        assertEquals("Achievement unlocked: first", ShadowToast.getTextOfLatestToast());

        helper.SetGravityForPopups(Gravity.BOTTOM);
        helper.DoUnlockAchievement("second");
        assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());

        helper.DoClearNotifications(1);
        helper.DoClearAllNotifications();
        helper.SetUseNewPlayerNotificationsFirstParty(true);
        // Only the two unlocks show toasts; clearing notifications and the first-party setting add
        // none.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void roomsAndInvitations() {
        signIn();
        helper.DoRegisterInvitationListener();
        // The created room is "room1", with the signed-in player as creator.
        helper.DoCreateRoom();
        idle();
        assertTrue(roomLog().contains("On Room Created with arg0 = [0], arg1 = [Room{room1, creator player@example.com}]."));

        // The first leave reports status 0 and the repeat reports 7002; joining without an
        // invitation also gets 7002 and a null room.
        helper.DoLeaveRoom("room1");
        helper.DoLeaveRoom("room1");
        helper.DoJoinRoom();
        idle();
        assertTrue(roomLog().contains("On Left Room with arg0 = [0], arg1 = [room1]."));
        assertTrue(roomLog().contains("On Left Room with arg0 = [7002], arg1 = [room1]."));
        assertTrue("no invitation to join", roomLog().contains("On Joined Room with arg0 = [7002], arg1 = [null]."));

        helper.DoDeclineRoomInvitation("none");
        helper.DoDismissRoomInvitation("none");
        helper.DoUnregisterInvitationListener();
        idle();
        assertFalse("room events are only logged", unity().contains("GoogleGamesManager.RoomCreated"));
    }

    @Test
    public void showScreensStartTheirIntents() {
        ShadowActivity shadow = shadowOf(activity);
        // Clears earlier starts so that only this test's screens are counted.
        shadow.clearNextStartedActivities();
        helper.DoShowAllLeaderboards();
        assertNull("nothing is shown while signed out", shadow.getNextStartedActivityForResult());

        signIn();
        helper.DoShowAllLeaderboards();
        helper.DoShowSingleLeaderboard("board");
        helper.DoShowAllAchievements();
        helper.DoShowInvitationInbox();
        helper.DoShowSelectPlayers(1, 3);
        helper.DoShowSettings();
        // the latest started comes first
        String[] screens = {"SETTINGS", "SELECT_PLAYERS", "INVITATIONS", "ACHIEVEMENTS", "LEADERBOARD", "LEADERBOARDS"};
        // Every screen starts for a result with request code 0 and an action built from the screen
        // name; only the single leaderboard carries a leaderboardId extra.
        for (String screen : screens) {
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals("com.google.android.gms.games.SHOW_" + screen, started.intent.getAction());
            assertEquals(0, started.requestCode);
            if (screen.equals("LEADERBOARD")) {
                assertEquals("board", started.intent.getStringExtra("leaderboardId"));
            }
        }
    }

    @Test
    public void withoutPlayServicesSignInFailsWithADialog() {
        // With no services package, failure is reported before any idle, a dialog shows, and no
        // connection is in progress.
        helper.DoSignIn();
        assertEquals("", last("SignInFailed"));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google Play services are correctly installed"));
        assertFalse(helper.GetIsConnecting());
    }

    @Test
    public void failureWithAResolutionStartsItAndSignsInOnItsResult() {
        // Services are present but no account is added, so the failure has a resolution: nothing
        // is reported yet and a resolve intent is started instead.
        installPlayServices();
        helper.DoSignIn();
        idle();
        assertNull("the user can fix it: no failure yet", last("SignInFailed"));
        assertEquals(GameHelper.RC_RESOLVE, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        shadowOf(AccountManager.get(activity)).addAccount(ACCOUNT);
        // the resolution's result comes back to DoamActivity, which hands it on to GameHelper
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ClassParameter.from(int.class, GameHelper.RC_RESOLVE), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, null));
        idle();
        assertEquals("", last("SignInSucceeded"));

        // Removing the account drops the connection, which Unity hears of as a failed sign-in.
        AccountManager.get(activity).removeAccountExplicitly(ACCOUNT);
        idle();
        assertEquals("a dropped connection is a failed sign-in", "", last("SignInFailed"));
        assertFalse(helper.GetIsSignedIn());
    }

    @Test
    public void failureWithoutAResolutionGivesUp() {
        installPlayServices();
        shadowOf(AccountManager.get(activity)).addAccount(ACCOUNT);
        // Without an active network the failure has no resolution, so the helper keeps error code
        // 7, shows a network dialog and starts no intent.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        helper.DoSignIn();
        idle();
        assertEquals("", last("SignInFailed"));
        assertTrue(helper.hasSignInError());
        assertEquals(7, helper.getSignInError().getErrorCode());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("network problem"));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    /** JSON leaves out a key whose value is missing, and keeps each score result's time span. */
    @Test
    public void jsonLeavesOutWhatIsMissing() {
        // A null player gives an empty object, and a score without a holder has no scoreHolder
        // key.
        assertTrue(JSONHelper.ToJSON((Player) null).isEmpty());
        assertFalse(JSONHelper.ToJSON(new LeaderboardScore(1, 7, 0, null)).containsKey("scoreHolder"));
        SubmitScoreResult.Result best = new SubmitScoreResult.Result(7, "7", true);
        // Null entries of the result array are skipped. The one kept retains time span 2 from its
        // position, compared with an int because this object was built in memory and not parsed.
        JSONObject submitted = JSONHelper.ToJSON(new SubmitScoreResult(0, "board", "p", new SubmitScoreResult.Result[] {null, null, best}));
        JSONArray spans = (JSONArray) submitted.get("scoreResultsCollection");
        assertEquals(1, spans.size());
        assertEquals(2, ((JSONObject) spans.get(0)).get("timeSpan"));
    }

    /** The client bitmask: clients connect one at a time in the order games, plus, appstate. */
    @Test
    public void clientsConnectInOrderAndSignOutStopsAutoSignIn() {
        installPlayServices();
        shadowOf(AccountManager.get(activity)).addAccount(ACCOUNT);
        GameHelper both = new GameHelper(activity);
        // The scope string lists each requested client's scope after "oauth2:", and asking for the
        // plus client, which is not in the mask, throws IllegalStateException.
        both.setup(UnityHelper.GetInstance(), GameHelper.CLIENT_GAMES | GameHelper.CLIENT_APPSTATE);
        assertEquals("oauth2:https://www.googleapis.com/auth/games https://www.googleapis.com/auth/appstate", both.getScopes());
        try {
            both.getPlusClient();
            fail("the plus client was not requested");
        } catch (IllegalStateException expected) {
        }

        // onStart connects the games client first; after the looper runs, both bits are set in
        // mConnectedClients.
        both.onStart(activity);
        assertEquals(GameHelper.CLIENT_GAMES, both.mClientCurrentlyConnecting);
        idle();
        assertEquals(GameHelper.CLIENT_GAMES | GameHelper.CLIENT_APPSTATE, both.mConnectedClients);
        assertTrue(both.isSignedIn());
        assertTrue(both.getAppStateClient().isConnected());

        // Sign-out disconnects both clients, and a later onStart does not reconnect.
        both.signOut();
        idle();
        assertFalse(both.getGamesClient().isConnected());
        assertFalse(both.getAppStateClient().isConnected());
        both.onStart(activity);
        assertFalse("signed out by the user: no automatic sign-in", both.getGamesClient().isConnecting());
    }

    /** An automatic sign-in only reports its failure; the user's next sign-in resolves the kept result. */
    @Test
    public void automaticSignInFailureIsKeptForTheUser() {
        installPlayServices();
        // onStart without an account tries to sign in automatically. Its failure goes to Unity,
        // but no resolution is started and no sign-in error is recorded.
        helper.onStart(activity);
        idle();
        assertEquals("", last("SignInFailed"));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertNull(helper.getSignInError());

        // DoSignIn starts the kept resolution instead of a new connection; cancelling it records
        // sign-in error code 4.
        helper.DoSignIn();
        assertFalse("no new connection: the kept result is resolved", helper.GetIsConnecting());
        assertEquals(GameHelper.RC_RESOLVE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        helper.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null);
        assertTrue(helper.hasSignInError());
        assertEquals(4, helper.getSignInError().getErrorCode());
    }
}
