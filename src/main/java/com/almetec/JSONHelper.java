/*
 * Converts Google Play Games objects (achievements, score-submission results, games, players,
 * leaderboard scores and leaderboards) into json-simple JSONObject trees. UnityHelper serializes
 * these trees to strings and sends them to Unity. Every overload returns a new object, even for
 * null input, so callers can nest the result without null checks. The Achievement and
 * LeaderboardScore overloads call the Player overload to embed a nested player object. Image URIs
 * are reduced to their path component, and each image key is left out when the library returns no
 * URI.
 */
package com.almetec;

import android.net.Uri;

import com.google.android.gms.games.Game;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Only static overloads are declared here; each one builds a flat map of library getters under
 * fixed key names that the Unity side reads.
 */
public final class JSONHelper
{
    //
    // Static Methods
    //

    public static final JSONObject ToJSON(Achievement a_Achievement)
    {
        // A null argument skips the whole block, so the caller gets an empty object "{}" rather
        // than null.
        JSONObject l_JSONObject = new JSONObject();

        if(a_Achievement != null)
        {
            l_JSONObject.put("achievementId", a_Achievement.getAchievementId());
            l_JSONObject.put("description", a_Achievement.getDescription());

            // If the achievement is incremental...
            if(a_Achievement.getType() == Achievement.TYPE_INCREMENTAL)
            {
                // Step fields are written only for incremental achievements, so a standard
                // achievement's JSON has no currentSteps or totalSteps keys at all.
                l_JSONObject.put("currentSteps", a_Achievement.getCurrentSteps());
                l_JSONObject.put("formattedCurrentSteps", a_Achievement.getFormattedCurrentSteps());
                l_JSONObject.put("totalSteps", a_Achievement.getTotalSteps());
                l_JSONObject.put("formattedTotalSteps", a_Achievement.getFormattedTotalSteps());
            }

            l_JSONObject.put("lastUpdatedTimestamp", a_Achievement.getLastUpdatedTimestamp());
            l_JSONObject.put("name", a_Achievement.getName());
            l_JSONObject.put("state", a_Achievement.getState());
            l_JSONObject.put("type", a_Achievement.getType());

            // The revealed and unlocked image keys are optional; readers must treat a missing key
            // as no image.
            Uri l_RevealedImageUri = a_Achievement.getRevealedImageUri();
            if(l_RevealedImageUri != null)
            {
                // Only the path is stored, so the scheme and authority of the URI are dropped.
                l_JSONObject.put("revealedImagePath", l_RevealedImageUri.getPath());
            }

            Uri l_UnlockedImageUri = a_Achievement.getUnlockedImageUri();
            if(l_UnlockedImageUri != null)
            {
                l_JSONObject.put("unlockedImagePath", l_UnlockedImageUri.getPath());
            }

            Player l_Player = a_Achievement.getPlayer();
            if(l_Player != null)
            {
                // The player is serialized through the Player overload, so its keys match those in
                // the players list sent elsewhere.
                l_JSONObject.put("player", JSONHelper.ToJSON(l_Player));
            }
        }

        return l_JSONObject;
    }

    public static final JSONObject ToJSON(SubmitScoreResult a_SubmitScoreResult)
    {
        JSONObject l_JSONObject = new JSONObject();

        if(a_SubmitScoreResult != null)
        {
            l_JSONObject.put("leaderboardId", a_SubmitScoreResult.getLeaderboardId());
            l_JSONObject.put("playerId", a_SubmitScoreResult.getPlayerId());
            l_JSONObject.put("statusCode", a_SubmitScoreResult.getStatusCode());

            // Lets get all of the score result elements and
            // add them into our JSON container object.

            JSONArray l_ScoreResultCollection = new JSONArray();

            // Now, we have to get all of the individual score results.
            // Try the different types of time spans...

            for(int i = 0; i < 3; i++)
            {
                // The loop asks for the result of each span index 0, 1 and 2. A span with no
                // result returns null and is skipped, so the array can hold zero to three entries.
                SubmitScoreResult.Result l_ScoreResult = a_SubmitScoreResult.getScoreResult(i);

                if(l_ScoreResult != null)
                {
                    JSONObject l_ScoreResultWrapper = new JSONObject();
                    // The raw loop index is stored as the span, for example 2 for the third pass,
                    // and the receiver must map it back.
                    l_ScoreResultWrapper.put("timeSpan", i);

                    JSONObject l_ScoreResultJSON = new JSONObject();
                    l_ScoreResultJSON.put("formattedScore", l_ScoreResult.formattedScore);
                    l_ScoreResultJSON.put("newBest", l_ScoreResult.newBest);
                    // rawScore is the numeric value and formattedScore is its display string, so
                    // both forms reach the receiver.
                    l_ScoreResultJSON.put("rawScore", l_ScoreResult.rawScore);

                    l_ScoreResultWrapper.put("result", l_ScoreResultJSON);

                    // Add the new object to the collection...
                    l_ScoreResultCollection.add(l_ScoreResultWrapper);
                }
            }

            // Finally, pack the collection into the new object.
            l_JSONObject.put("scoreResultsCollection", l_ScoreResultCollection);
        }

        return l_JSONObject;
    }

    public static final JSONObject ToJSON(Game a_Game)
    {
        JSONObject l_JSONObject = new JSONObject();

        if(a_Game != null)
        {
            // The Game key names differ from the getter names, for example achievementCount and
            // leaderboardsCount, which consumers depend on.
            l_JSONObject.put("achievementCount", a_Game.getAchievementTotalCount());
            l_JSONObject.put("applicationId", a_Game.getApplicationId());
            l_JSONObject.put("description", a_Game.getDescription());
            l_JSONObject.put("developerName", a_Game.getDeveloperName());
            l_JSONObject.put("displayName", a_Game.getDisplayName());

            // Try and get the featured image for the game.
            Uri l_FeaturedImagePath = a_Game.getFeaturedImageUri();
            // Each of the three image URIs is checked separately, so any subset of the image path
            // keys may appear.
            if(l_FeaturedImagePath != null)
            {
                // Add the featured image path to our json object collection.
                l_JSONObject.put("featuredImagePath", l_FeaturedImagePath.getPath());
            }

            // Try and get the hires image for the game.
            Uri l_HiResImagePath = a_Game.getHiResImageUri();
            if(l_HiResImagePath != null)
            {
                // Add the hi res image path to the json object.
                l_JSONObject.put("hiResImagePath", l_HiResImagePath.getPath());
            }

            // Try and get the icon image for the game.
            Uri l_IconImagePath = a_Game.getIconImageUri();
            if(l_IconImagePath != null)
            {
                // Add the icon image path to the json object.
                l_JSONObject.put("iconImagePath", l_IconImagePath.getPath());
            }

            l_JSONObject.put("leaderboardsCount", a_Game.getLeaderboardCount());
            l_JSONObject.put("primaryCategory", a_Game.getPrimaryCategory());
            l_JSONObject.put("secondaryCategory", a_Game.getSecondaryCategory());
            // The flag is stored as a JSON boolean.
            l_JSONObject.put("isPlayEnabled", a_Game.isPlayEnabledGame());
        }

        return l_JSONObject;
    }

    public static final JSONObject ToJSON(Player a_Player)
    {
        JSONObject l_JSONObject = new JSONObject();

        if(a_Player != null)
        {
            l_JSONObject.put("playerId", a_Player.getPlayerId());
            l_JSONObject.put("displayName", a_Player.getDisplayName());
            // The retrieved timestamp is published under the plain key "timestamp".
            l_JSONObject.put("timestamp", a_Player.getRetrievedTimestamp());

            // Image paths are added only when the player reports having that image, so hiResPath
            // and iconPath are optional.
            if(a_Player.hasHiResImage())
            {
                String l_HiResPath = a_Player.getHiResImageUri().getPath();
                l_JSONObject.put("hiResPath", l_HiResPath);
            }

            if(a_Player.hasIconImage())
            {
                String l_IconPath = a_Player.getIconImageUri().getPath();
                l_JSONObject.put("iconPath", l_IconPath);
            }
        }

        return l_JSONObject;
    }

    public static final JSONObject ToJSON(LeaderboardScore a_Score)
    {
        JSONObject l_JSONObject = new JSONObject();

        if(a_Score != null)
        {
            // Both the numeric rank and its display text are kept, and the same holds for the
            // score in the next lines.
            l_JSONObject.put("rank", a_Score.getRank());
            l_JSONObject.put("displayRank", a_Score.getDisplayRank());
            l_JSONObject.put("rawScore", a_Score.getRawScore());
            l_JSONObject.put("displayScore", a_Score.getDisplayScore());
            l_JSONObject.put("timestampMillis", a_Score.getTimestampMillis());

            // The holder is nested under "scoreHolder" through the Player overload and is left out
            // when the score has no holder.
            Player l_ScoreHolder = a_Score.getScoreHolder();

            // If the score holder object is valid...
            if(l_ScoreHolder != null)
            {
                // Have the JSONHelper object convert it into a JSON player object and add it to the collection.
                l_JSONObject.put("scoreHolder", JSONHelper.ToJSON(l_ScoreHolder));
            }
        }

        return l_JSONObject;
    }

    public static final JSONObject ToJSON(Leaderboard a_Leaderboard)
    {
        JSONObject l_JSONObject = new JSONObject();

        if(a_Leaderboard != null)
        {
            l_JSONObject.put("leaderboardId", a_Leaderboard.getLeaderboardId());
            l_JSONObject.put("displayName", a_Leaderboard.getDisplayName());
            // scoreOrder is copied as the library's integer constant, not translated to text.
            l_JSONObject.put("scoreOrder", a_Leaderboard.getScoreOrder());

            // The icon path is added only when the leaderboard has an icon URI.
            Uri l_IconImageUri = a_Leaderboard.getIconImageUri();
            if(l_IconImageUri != null)
            {
                // Add the image path for the leaderboard icon.
                l_JSONObject.put("iconImagePath", l_IconImageUri.getPath());
            }
        }

        return l_JSONObject;
    }

}
