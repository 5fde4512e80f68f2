package com.almetec;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.Game;
import com.google.android.gms.games.GameBuffer;
import com.google.android.gms.games.OnGamesLoadedListener;
import com.google.android.gms.games.OnPlayersLoadedListener;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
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
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.OnInvitationsLoadedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One object receives all the Play Games callbacks. Each result is turned into a JSON string and
 * sent to the Unity GameObject named by GAME_OBJECT_NAME, with the event name as the method name.
 * Room callbacks only log. Invitation and connection callbacks do nothing.
 */
public class UnityHelper
        implements OnScoreSubmittedListener, OnPlayersLoadedListener, OnLeaderboardScoresLoadedListener,
                OnAchievementUpdatedListener, RoomUpdateListener, OnAchievementsLoadedListener,
                OnGamesLoadedListener, GameHelper.GameHelperListener, OnInvitationReceivedListener,
                OnInvitationsLoadedListener, OnLeaderboardMetadataLoadedListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
{
    // This is the name of the game object in the unity game to which we send all event messages.
    private static final String GAME_OBJECT_NAME = "GoogleGamesManager";

    // Tag for writing logs to the console.
    private static final String LOG_TAG = "BFS_GooglePlayGameServices";

    // Single instance...
    private static UnityHelper mInstance = null;

    //
    // Static Methods
    //

    public static UnityHelper GetInstance()
    {
        // Created on the first call; the same instance is returned after that.
        if(UnityHelper.mInstance == null)
        {
            UnityHelper.mInstance = new UnityHelper();
        }

        return UnityHelper.mInstance;
    }

    public static void UnitySendMessage(String a_MethodName, String a_Message)
    {
        // Events without a payload pass null. Unity receives "" for them, never null.
        if(a_Message == null)
        {
            a_Message = "";
        }

        // The Unity scene must contain a GameObject with exactly this name, with a script method
        // named a_MethodName. If not, the message has no receiver.
        UnityPlayer.UnitySendMessage(UnityHelper.GAME_OBJECT_NAME, a_MethodName, a_Message);
    }

    public static void Log(String a_Message)
    {
        Log.i(UnityHelper.LOG_TAG, a_Message);
    }

    public static void LogWarning(String a_Message)
    {
        Log.w(UnityHelper.LOG_TAG, a_Message);
    }

    public static void LogError(String a_Message)
    {
        Log.e(UnityHelper.LOG_TAG, a_Message);
    }

    //
    // GameHelper.GameHelperListener Interface
    //

    public void onSignInFailed()
    {
        // The sign-in events carry no data. The Unity handler gets an empty string.
        UnityHelper.UnitySendMessage("SignInFailed", null);
    }

    public void onSignInSucceeded()
    {
        UnityHelper.UnitySendMessage("SignInSucceeded", null);
    }

    public void onSignedOut()
    {
        UnityHelper.UnitySendMessage("SignedOut", null);
    }

    //
    // OnGamesLoadedListener Interface
    //

    public void onGamesLoaded(int a_StatusCode, GameBuffer a_Buffer)
    {
        // Create the local collection of games and add each one to it.
        ArrayList<Game> l_Games = new ArrayList<Game>();
        // The buffer must not be null, because its count is read without a check. The status code
        // is sent even on failure, and in that case "games" may be an empty array.
        int l_NumberOfGames = a_Buffer.getCount();
        for(int i = 0; i < l_NumberOfGames; i++)
        {
            Game l_Game = a_Buffer.get(i);
            l_Games.add(l_Game);
        }

        // Next, create a JSONObject to hold our collection of games.
        // This way we can convert it to a String and then pass it via
        // the UnitySendMessage.
        JSONObject l_JSONObject = new JSONObject();

        // Also, add the status code
        l_JSONObject.put("statusCode", a_StatusCode);

        // Now, for each item in the game collection, convert it to a
        // JSONObject and add it to a JSONArray. Pack the JSONArray into
        // the JSONObject.
        JSONArray l_GamesCollection = new JSONArray();
        for(int i = 0; i < l_NumberOfGames; i++)
        {
            // Index i is valid here because this list was filled with exactly l_NumberOfGames
            // elements above.
            Game l_Game = l_Games.get(i);
            JSONObject l_JSONGame = JSONHelper.ToJSON(l_Game);
            l_GamesCollection.add(l_JSONGame);
        }

        // Finally, add the collection of games to the JSONObject and
        // convert that to a JSON string and send it along.
        l_JSONObject.put("games", l_GamesCollection);
        a_Buffer.close();
        String l_JSONString = l_JSONObject.toJSONString();
        UnityHelper.UnitySendMessage("GamesLoaded", l_JSONString);
    }

    //
    // OnPlayersLoadedListener Interface
    //

    public void onPlayersLoaded(int a_StatusCode, PlayerBuffer a_PlayerBuffer)
    {
        // Create the local collection of players and add each one to it.
        ArrayList<Player> l_Players = new ArrayList<Player>();
        // The same pattern as onGamesLoaded applies. A null buffer is not handled, and "players"
        // can be empty.
        int l_NumberOfPlayers = a_PlayerBuffer.getCount();
        for(int i = 0; i < l_NumberOfPlayers; i++)
        {
            Player l_Player = a_PlayerBuffer.get(i);
            l_Players.add(l_Player);
        }

        // Next, create a JSONObject to hold our collection of players.
        // This way we can convert it to a String and then pass it via
        // the UnitySendMessage.
        JSONObject l_JSONObject = new JSONObject();

        // Also, add the status code
        l_JSONObject.put("statusCode", a_StatusCode);

        // Now, for each item in the player collection, convert it to a
        // JSONObject and add it to a JSONArray. Pack the JSONArray into
        // the JSONObject.
        JSONArray l_PlayersCollection = new JSONArray();
        for(int i = 0; i < l_NumberOfPlayers; i++)
        {
            Player l_Player = l_Players.get(i);
            JSONObject l_JSONPlayer = JSONHelper.ToJSON(l_Player);
            l_PlayersCollection.add(l_JSONPlayer);
        }

        // Finally, add the collection of players to the JSONObject and
        // convert that to a JSON string and send it along.
        l_JSONObject.put("players", l_PlayersCollection);
        a_PlayerBuffer.close();
        String l_JSONString = l_JSONObject.toJSONString();
        UnityHelper.UnitySendMessage("PlayersLoaded", l_JSONString);
    }

    //
    // OnLeaderboardScoresLoadedListener Interface
    //

    public void onLeaderboardScoresLoaded(int a_StatusCode, LeaderboardBuffer a_LeaderboardBuffer, LeaderboardScoreBuffer a_ScoresBuffer)
    {
        // Add the scores buffer to the GameHelper list of saved leaderboard score buffers.
        int l_ScoreBufferIndex = GameHelper.AddNewLeaderboardScoreBuffer(a_ScoresBuffer);

        // Create the local collection of leaderboard (metadata) and add each one to it.
        ArrayList<Leaderboard> l_Leaderboards = new ArrayList<Leaderboard>();
        // Leaderboard metadata and scores are counted separately. The two arrays need not have the
        // same length.
        int l_NumberOfLeaderboards = a_LeaderboardBuffer.getCount();
        for(int i = 0; i < l_NumberOfLeaderboards; i++)
        {
            Leaderboard l_Leaderboard = a_LeaderboardBuffer.get(i);
            l_Leaderboards.add(l_Leaderboard);
        }

        // Create the local collection of leaderboard scores and add each one to it.
        ArrayList<LeaderboardScore> l_LeaderboardScores = new ArrayList<LeaderboardScore>();
        int l_NumberOfLeaderboardScores = a_ScoresBuffer.getCount();
        for(int i = 0; i < l_NumberOfLeaderboardScores; i++)
        {
            LeaderboardScore l_LeaderboardScore = a_ScoresBuffer.get(i);
            l_LeaderboardScores.add(l_LeaderboardScore);
        }

        // Next, create a JSONObject to hold our collection of leaderboards.
        // This way we can convert it to a String and then pass it via
        // the UnitySendMessage.
        JSONObject l_JSONObject = new JSONObject();

        // Also, add the status code
        l_JSONObject.put("statusCode", a_StatusCode);

        // Now, for each item in the leaderboard metadata collection, convert it to a
        // JSONObject and add it to a JSONArray. Pack the JSONArray into
        // the JSONObject.
        JSONArray l_LeaderboardsCollection = new JSONArray();
        for(int i = 0; i < l_NumberOfLeaderboards; i++)
        {
            Leaderboard l_Leaderboard = l_Leaderboards.get(i);
            JSONObject l_JSONLeaderboard = JSONHelper.ToJSON(l_Leaderboard);
            l_LeaderboardsCollection.add(l_JSONLeaderboard);
        }

        // Add the collection of leaderboards to the JSONObject. Only the score buffer is kept.
        l_JSONObject.put("leaderboards", l_LeaderboardsCollection);
        a_LeaderboardBuffer.close();

        // Now, for each item in the leaderboard score collection, convert it to a
        // JSONObject and add it to a JSONArray. Pack the JSONArray into
        // the JSONObject.
        JSONArray l_ScoresCollection = new JSONArray();
        for(int i = 0; i < l_NumberOfLeaderboardScores; i++)
        {
            LeaderboardScore l_LeaderboardScore = l_LeaderboardScores.get(i);
            JSONObject l_JSONLeaderboardScore = JSONHelper.ToJSON(l_LeaderboardScore);
            l_ScoresCollection.add(l_JSONLeaderboardScore);
        }

        // Add the collection of scores to the JSONObject.
        l_JSONObject.put("scores", l_ScoresCollection);

        // Also, add the new buffer index for the leaderboard score buffer that
        // was just loaded.
        l_JSONObject.put("scoreBufferIndex", l_ScoreBufferIndex);

        // Send the finished JSON string on down to Unity.
        String l_JSONString = l_JSONObject.toJSONString();
        UnityHelper.UnitySendMessage("LeaderboardScoresLoaded", l_JSONString);
    }

    /**
     * This overload sends nothing to Unity. Only the LeaderboardBuffer form produces a
     * "LeaderboardScoresLoaded" message.
     */
    public void onLeaderboardScoresLoaded(int a_StatusCode, Leaderboard a_Leaderboard, LeaderboardScoreBuffer a_ScoresBuffer)
    {
    }

    //
    // OnScoreSubmittedListener Interface
    //

    public void onScoreSubmitted(int a_StatusCode, SubmitScoreResult a_Result)
    {
        // Create a JSON object to hold the status code and the submit score result.
        JSONObject l_JSONObject = new JSONObject();

        // Add the status
        l_JSONObject.put("statusCode", a_StatusCode);

        // Add the result
        JSONObject l_JSONSubmitScoreResult = JSONHelper.ToJSON(a_Result);
        // ToJSON returns {} for a null result, so "result" is always an object. Its fields may be
        // missing.
        l_JSONObject.put("result", l_JSONSubmitScoreResult);

        // Convert the object to a string.
        String l_JSONString = l_JSONObject.toJSONString();

        // Send the string to Unity
        UnityHelper.UnitySendMessage("ScoreSubmitted", l_JSONString);
    }

    //
    // OnLeaderboardMetadataLoadedListener
    //

    public void onLeaderboardMetadataLoaded(int a_StatusCode, LeaderboardBuffer a_LeaderboardBuffer)
    {
        // Create the local collection of leaderboards (just metadata) and add each one to it.
        ArrayList<Leaderboard> l_Leaderboards = new ArrayList<Leaderboard>();
        // A null buffer is not handled here. "leaderboards" can be an empty array.
        int l_NumberOfLeaderboards = a_LeaderboardBuffer.getCount();
        for(int i = 0; i < l_NumberOfLeaderboards; i++)
        {
            Leaderboard l_Leaderboard = a_LeaderboardBuffer.get(i);
            l_Leaderboards.add(l_Leaderboard);
        }

        // Next, create a JSONObject to hold our collection of leaderboards.
        // This way we can convert it to a String and then pass it via
        // the UnitySendMessage.
        JSONObject l_JSONObject = new JSONObject();

        // Also, add the status code
        l_JSONObject.put("statusCode", a_StatusCode);

        // Now, for each item in the leaderboard metadata collection, convert it to a
        // JSONObject and add it to a JSONArray. Pack the JSONArray into
        // the JSONObject.
        JSONArray l_LeaderboardsCollection = new JSONArray();
        for(int i = 0; i < l_NumberOfLeaderboards; i++)
        {
            Leaderboard l_Leaderboard = l_Leaderboards.get(i);
            JSONObject l_JSONLeaderboard = JSONHelper.ToJSON(l_Leaderboard);
            l_LeaderboardsCollection.add(l_JSONLeaderboard);
        }

        // Finally, add the collection of leaderboards to the JSONObject.
        l_JSONObject.put("leaderboards", l_LeaderboardsCollection);
        a_LeaderboardBuffer.close();

        // Send the finished JSON string on down to Unity.
        String l_JSONString = l_JSONObject.toJSONString();
        UnityHelper.UnitySendMessage("LeaderboardMetadataLoaded", l_JSONString);
    }

    //
    // OnAchievementUpdatedListener Interface
    //

    public void onAchievementUpdated(int a_StatusCode, String a_AchievementId)
    {
        // Create a JSON object to hold the status code and achievement id.
        JSONObject l_JSONObject = new JSONObject();

        // Add the status
        l_JSONObject.put("statusCode", a_StatusCode);

        // Add the achievement id
        l_JSONObject.put("achievementId", a_AchievementId);

        // Convert the object to a string.
        String l_JSONString = l_JSONObject.toJSONString();

        // Send the string to Unity
        UnityHelper.UnitySendMessage("AchievementUpdated", l_JSONString);
    }

    //
    // OnAchievementsLoadedListener Interface
    //

    public void onAchievementsLoaded(int a_StatusCode, AchievementBuffer a_AchievementBuffer)
    {
        // Create the local collection of achievements and add each one to it.
        ArrayList<Achievement> l_Achievements = new ArrayList<Achievement>();
        // The conversion drops the step fields for non-incremental achievements. Unity entries
        // therefore differ in which keys they contain.
        int l_NumberOfAchievements = a_AchievementBuffer.getCount();
        for(int i = 0; i < l_NumberOfAchievements; i++)
        {
            Achievement l_Achievement = a_AchievementBuffer.get(i);
            l_Achievements.add(l_Achievement);
        }

        // Next, create a JSONObject to hold our collection of achievements.
        // This way we can convert it to a String and then pass it via
        // the UnitySendMessage.
        JSONObject l_JSONObject = new JSONObject();

        // Also, add the status code
        l_JSONObject.put("statusCode", a_StatusCode);

        // Now, for each item in the achievement collection, convert it to a
        // JSONObject and add it to a JSONArray. Pack the JSONArray into
        // the JSONObject.
        JSONArray l_AchievementsCollection = new JSONArray();
        for(int i = 0; i < l_NumberOfAchievements; i++)
        {
            Achievement l_Achievement = l_Achievements.get(i);
            JSONObject l_JSONAchievement = JSONHelper.ToJSON(l_Achievement);
            l_AchievementsCollection.add(l_JSONAchievement);
        }

        // Finally, add the collection of achievements to the JSONObject and
        // convert that to a JSON string and send it along.
        l_JSONObject.put("achievements", l_AchievementsCollection);
        a_AchievementBuffer.close();
        String l_JSONString = l_JSONObject.toJSONString();
        UnityHelper.UnitySendMessage("AchievementsLoaded", l_JSONString);
    }

    //
    // RoomUpdateListener
    //

    public void onJoinedRoom(int a_StatusCode, Room a_Room)
    {
        // Room events are logged only and never reach Unity. A null room prints as "null" through
        // string concatenation.
        UnityHelper.Log("On Joined Room with arg0 = [" + a_StatusCode + "], arg1 = [" + a_Room + "].");
    }

    public void onLeftRoom(int a_StatusCode, String a_RoomId)
    {
        UnityHelper.Log("On Left Room with arg0 = [" + a_StatusCode + "], arg1 = [" + a_RoomId + "].");
    }

    public void onRoomConnected(int a_StatusCode, Room a_Room)
    {
        UnityHelper.Log("On Room Connected with arg0 = [" + a_StatusCode + "], arg1 = [" + a_Room + "].");
    }

    public void onRoomCreated(int a_StatusCode, Room a_Room)
    {
        UnityHelper.Log("On Room Created with arg0 = [" + a_StatusCode + "], arg1 = [" + a_Room + "].");
    }

    //
    // OnInvitationReceivedListener
    //

    public void onInvitationReceived(Invitation a_Invitation)
    {
    }

    /**
     * Invitation events are accepted and ignored, so nothing is sent to Unity for them.
     */
    public void onInvitationRemoved(String a_InvitationId)
    {
    }

    //
    // OnInvitationsLoadedListener Interface
    //

    public void onInvitationsLoaded(int a_StatusCode, InvitationBuffer a_InvitationBuffer)
    {
        a_InvitationBuffer.close();
    }

    //---------- GPGS Google Play Services Listeners ---------//

    @Override
    public void onConnected(Bundle aBundle) {

    }

    /**
     * Connection callbacks do nothing here. In this class, sign-in state reaches Unity only
     * through the GameHelperListener methods.
     */
    @Override
    public void onDisconnected() {

    }

    /**
     * A failed connection is not reported to Unity from this method.
     */
    @Override
    public void onConnectionFailed(ConnectionResult aConnectionResult) {

    }
}
