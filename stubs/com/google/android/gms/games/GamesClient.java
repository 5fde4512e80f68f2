/*
 * Stand-in for Google Play games services' GamesClient (2013 client API; the sign-in service is not
 * rebuilt). The one player is the device's Google account it signed in with. It keeps in memory what
 * the app sends - scores per leaderboard, achievement state, rooms, the invitation listener - and
 * answers loads from that later on the main looper; an unlock pops up a toast at the popup gravity.
 * There are no other players, so no invitations. The Show* screens are intents of its own actions.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.common.internal.SignInClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardMetadataLoadedListener;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.OnInvitationsLoadedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls on this stub work whether or not the client is connected, where the real GamesClient
 * throws IllegalStateException when it is not connected.
 */
public class GamesClient extends SignInClient {
    public static final int STATUS_OK = 0;
    public static final int STATUS_INVALID_REAL_TIME_ROOM_ID = 7002;
    /** Length of the daily, weekly and all-time spans, in ms. */
    private static final long[] TIME_SPANS = {86400000L, 7 * 86400000L, Long.MAX_VALUE};
    private static final String APP_ID_KEY = "com.google.android.gms.games.APP_ID";

    private int mGravity;
    private Player mPlayer;
    /** Per leaderboard, each submitted {score, time}. */
    private final Map<String, List<long[]>> mScores = new LinkedHashMap<String, List<long[]>>();
    private final Map<String, Achievement> mAchievements = new LinkedHashMap<String, Achievement>();
    private final Map<String, Room> mRooms = new LinkedHashMap<String, Room>();
    private int mRoomsCreated;
    private OnInvitationReceivedListener mInvitationListener;

    GamesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener, int gravity) {
        super(context, callbacks, failedListener);
        mGravity = gravity;
    }

    public String getAppId() {
        try {
            Bundle metaData = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(APP_ID_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getCurrentAccountName() {
        return mAccount == null ? null : mAccount.name;
    }

    public Player getCurrentPlayer() {
        if (mAccount == null) {
            return null;
        }
        if (mPlayer == null || !mPlayer.getPlayerId().equals(mAccount.name)) {
            // The player id here is the account name itself and the display name is the part
            // before its '@', where the real service gives the player's own id and profile name.
            mPlayer = new Player(mAccount.name, mAccount.name.split("@")[0], System.currentTimeMillis());
        }
        return mPlayer;
    }

    public String getCurrentPlayerId() {
        Player player = getCurrentPlayer();
        return player == null ? null : player.getPlayerId();
    }

    public void signOut(final OnSignOutCompleteListener listener) {
        // This only posts the callback, so the account and the connection stay as they were, where
        // the real signOut signs the user out.
        mHandler.post(() -> listener.onSignOutComplete());
    }

    public void setGravityForPopups(int gravity) {
        mGravity = gravity;
    }

    public void clearAllNotifications() {
        // The stand-in posts no notifications (it has no invitations): there is nothing to clear.
    }

    public void clearNotifications(int notificationTypes) {
        clearAllNotifications();
    }

    public void loadGame(final OnGamesLoadedListener listener) {
        String label = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
        final Game game = new Game(getAppId(), label, mAchievements.size(), mScores.size());
        mHandler.post(() -> listener.onGamesLoaded(STATUS_OK, new GameBuffer(Collections.singletonList(game))));
    }

    public void loadPlayer(final OnPlayersLoadedListener listener, String playerId) {
        final List<Player> players = new ArrayList<Player>();
        // Any id other than the signed-in player's gives an empty buffer with STATUS_OK here,
        // where the real service looks up other players too.
        if (playerId != null && playerId.equals(getCurrentPlayerId())) {
            players.add(getCurrentPlayer());
        }
        mHandler.post(() -> listener.onPlayersLoaded(STATUS_OK, new PlayerBuffer(players)));
    }

    /** Only other players can be invited, and the stand-in has none. */
    public void loadInvitablePlayers(final OnPlayersLoadedListener listener, int pageSize, boolean forceReload) {
        mHandler.post(() -> listener.onPlayersLoaded(STATUS_OK, new PlayerBuffer(new ArrayList<Player>())));
    }

    public void loadMoreInvitablePlayers(OnPlayersLoadedListener listener, int pageSize) {
        loadInvitablePlayers(listener, pageSize, false);
    }

    public void loadLeaderboardMetadata(final OnLeaderboardMetadataLoadedListener listener, boolean forceReload) {
        final List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
        // Only leaderboards scored on through this client object are listed, from memory, where
        // the real call lists every leaderboard set up for the game.
        for (String id : mScores.keySet()) {
            leaderboards.add(new Leaderboard(id));
        }
        mHandler.post(() -> listener.onLeaderboardMetadataLoaded(STATUS_OK, new LeaderboardBuffer(leaderboards)));
    }

    public void loadLeaderboardMetadata(final OnLeaderboardMetadataLoadedListener listener, String leaderboardId, boolean forceReload) {
        final LeaderboardBuffer leaderboards = leaderboard(leaderboardId);
        mHandler.post(() -> listener.onLeaderboardMetadataLoaded(STATUS_OK, leaderboards));
    }

    public void submitScore(String leaderboardId, long score) {
        record(leaderboardId, score);
    }

    public void submitScoreImmediate(final OnScoreSubmittedListener listener, String leaderboardId, long score) {
        final SubmitScoreResult result = record(leaderboardId, score);
        mHandler.post(() -> listener.onScoreSubmitted(STATUS_OK, result));
    }

    /**
     * leaderboardCollection and forceReload are ignored here, where the real call picks the public
     * or social list by the collection.
     */
    public void loadTopScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        loadScores(listener, leaderboardId, span, maxResults);
    }

    /** With one player, the page around the player is the top page. */
    public void loadPlayerCenteredScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        loadScores(listener, leaderboardId, span, maxResults);
    }

    /** The one player's score is on the first page: there are no more pages either way. */
    public void loadMoreScores(final OnLeaderboardScoresLoadedListener listener, LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        final String id = buffer.getLeaderboardId();
        mHandler.post(() -> listener.onLeaderboardScoresLoaded(STATUS_OK, leaderboard(id),
                new LeaderboardScoreBuffer(id, new ArrayList<LeaderboardScore>())));
    }

    private void loadScores(final OnLeaderboardScoresLoadedListener listener, final String leaderboardId, int span, int maxResults) {
        final List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
        long[] best = best(leaderboardId, span);
        if (best != null && maxResults > 0) {
            scores.add(new LeaderboardScore(1, best[0], best[1], getCurrentPlayer()));
        }
        mHandler.post(() -> listener.onLeaderboardScoresLoaded(STATUS_OK, leaderboard(leaderboardId),
                new LeaderboardScoreBuffer(leaderboardId, scores)));
    }

    private LeaderboardBuffer leaderboard(String leaderboardId) {
        List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
        if (mScores.containsKey(leaderboardId)) {
            leaderboards.add(new Leaderboard(leaderboardId));
        }
        return new LeaderboardBuffer(leaderboards);
    }

    /** The best {score, time} submitted to the leaderboard within the time span, or null. */
    private long[] best(String leaderboardId, int span) {
        long[] best = null;
        List<long[]> scores = mScores.get(leaderboardId);
        if (scores != null && span >= 0 && span < TIME_SPANS.length) {
            long now = System.currentTimeMillis();
            for (long[] score : scores) {
                // Spans here are rolling windows back from now: a score 25 hours old is out of the
                // daily span but still in the weekly one. The real daily and weekly leaderboards
                // reset at fixed times instead.
                if (now - score[1] < TIME_SPANS[span] && (best == null || score[0] > best[0])) {
                    best = score;
                }
            }
        }
        return best;
    }

    private SubmitScoreResult record(String leaderboardId, long score) {
        if (!mScores.containsKey(leaderboardId)) {
            mScores.put(leaderboardId, new ArrayList<long[]>());
        }
        SubmitScoreResult.Result[] results = new SubmitScoreResult.Result[TIME_SPANS.length];
        for (int span = 0; span < TIME_SPANS.length; span++) {
            long[] best = best(leaderboardId, span);
            boolean newBest = best == null || score > best[0];
            long kept = newBest ? score : best[0];
            results[span] = new SubmitScoreResult.Result(kept, String.valueOf(kept), newBest);
        }
        mScores.get(leaderboardId).add(new long[] {score, System.currentTimeMillis()});
        return new SubmitScoreResult(STATUS_OK, leaderboardId, getCurrentPlayerId(), results);
    }

    public void loadAchievements(final OnAchievementsLoadedListener listener, boolean forceReload) {
        final List<Achievement> achievements = new ArrayList<Achievement>(mAchievements.values());
        mHandler.post(() -> listener.onAchievementsLoaded(STATUS_OK, new AchievementBuffer(achievements)));
    }

    /**
     * Any id is accepted and made on first use here, and a plain Toast naming the id shows in
     * place of the real service's achievement popup.
     */
    public void unlockAchievement(String achievementId) {
        Achievement achievement = achievement(achievementId);
        if (achievement.state != Achievement.STATE_UNLOCKED) {
            achievement.state = Achievement.STATE_UNLOCKED;
            Toast toast = Toast.makeText(mContext, "Achievement unlocked: " + achievement.getName(), Toast.LENGTH_SHORT);
            toast.setGravity(mGravity, 0, 0);
            toast.show();
        }
    }

    public void unlockAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId) {
        unlockAchievement(achievementId);
        answer(listener, achievementId);
    }

    /**
     * Steps only add up here and never unlock the achievement, since there is no total, where the
     * real service unlocks it once the steps reach the total.
     */
    public void incrementAchievement(String achievementId, int numSteps) {
        Achievement achievement = achievement(achievementId);
        achievement.type = Achievement.TYPE_INCREMENTAL;
        achievement.currentSteps += numSteps;
    }

    public void incrementAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId, int numSteps) {
        incrementAchievement(achievementId, numSteps);
        answer(listener, achievementId);
    }

    public void revealAchievement(String achievementId) {
        Achievement achievement = achievement(achievementId);
        if (achievement.state == Achievement.STATE_HIDDEN) {
            achievement.state = Achievement.STATE_REVEALED;
        }
    }

    public void revealAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId) {
        revealAchievement(achievementId);
        answer(listener, achievementId);
    }

    /** The achievement as kept, made on first use, stamped as updated now. */
    private Achievement achievement(String achievementId) {
        Achievement achievement = mAchievements.get(achievementId);
        if (achievement == null) {
            achievement = new Achievement(achievementId, getCurrentPlayer());
            mAchievements.put(achievementId, achievement);
        }
        achievement.lastUpdatedTimestamp = System.currentTimeMillis();
        return achievement;
    }

    private void answer(final OnAchievementUpdatedListener listener, final String achievementId) {
        mHandler.post(() -> listener.onAchievementUpdated(STATUS_OK, achievementId));
    }

    public void registerInvitationListener(OnInvitationReceivedListener listener) {
        mInvitationListener = listener;
    }

    public void unregisterInvitationListener() {
        mInvitationListener = null;
    }

    public void loadInvitations(final OnInvitationsLoadedListener listener) {
        mHandler.post(() -> listener.onInvitationsLoaded(STATUS_OK, new InvitationBuffer(Collections.emptyList())));
    }

    public void createRoom(RoomConfig config) {
        final Room room = new Room("room" + (++mRoomsCreated), getCurrentPlayerId());
        mRooms.put(room.getRoomId(), room);
        final RoomUpdateListener listener = config.getRoomUpdateListener();
        mHandler.post(() -> listener.onRoomCreated(STATUS_OK, room));
    }

    /** A room is joined through an invitation from another player; the stand-in has none. */
    public void joinRoom(RoomConfig config) {
        final RoomUpdateListener listener = config.getRoomUpdateListener();
        mHandler.post(() -> listener.onJoinedRoom(STATUS_INVALID_REAL_TIME_ROOM_ID, null));
    }

    public void leaveRoom(final RoomUpdateListener listener, final String roomId) {
        final int status = mRooms.remove(roomId) != null ? STATUS_OK : STATUS_INVALID_REAL_TIME_ROOM_ID;
        mHandler.post(() -> listener.onLeftRoom(status, roomId));
    }

    public void declineRoomInvitation(String invitationId) {
        // No invitation reaches the stand-in (it has no other players): there is none to decline.
    }

    public void dismissRoomInvitation(String invitationId) {
        // As declineRoomInvitation: there is no invitation to dismiss.
    }

    public Intent getAllLeaderboardsIntent() {
        return screen("LEADERBOARDS");
    }

    public Intent getLeaderboardIntent(String leaderboardId) {
        return screen("LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }

    public Intent getAchievementsIntent() {
        return screen("ACHIEVEMENTS");
    }

    public Intent getInvitationInboxIntent() {
        return screen("INVITATIONS");
    }

    public Intent getRealTimeWaitingRoomIntent(Room room, int minParticipantsToStart) {
        return screen("WAITING_ROOM").putExtra("roomId", room.getRoomId()).putExtra("minParticipants", minParticipantsToStart);
    }

    public Intent getSelectPlayersIntent(int minPlayers, int maxPlayers) {
        return screen("SELECT_PLAYERS").putExtra("minPlayers", minPlayers).putExtra("maxPlayers", maxPlayers);
    }

    public Intent getSettingsIntent() {
        return screen("SETTINGS");
    }

    private Intent screen(String name) {
        return new Intent("com.google.android.gms.games.SHOW_" + name).setPackage("com.google.android.gms");
    }

    public static final class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;
        private int mGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public Builder setGravityForPopups(int gravity) {
            mGravity = gravity;
            return this;
        }

        /**
         * Scopes are ignored here, where the real builder adds them to the sign-in request.
         */
        public Builder setScopes(String... scopes) {
            return this;
        }

        public GamesClient create() {
            return new GamesClient(mContext, mCallbacks, mFailedListener, mGravity);
        }
    }
}
