/*
 * Tracks app sessions from activity resume and pause calls and posts session start, session end
 * and tracking-ID change requests. registerPause lowers a count of resumed activities and, once it
 * reaches zero, schedules a task that gets the session data 10 seconds later. registerResume then
 * either continues the current session, cancels that pending task, or ends the old session and
 * posts a new start. The pHash held in Settings is set by pushPhashForTracking or by a push intent
 * in registerIntent. It goes out with the next start request and is then cleared or restored from
 * lastpHash, depending on the branch taken.
 */
package com.pribelix.android.sdk.internal.tracking.session;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SessionService {
    /**
     * startSession sets the start date. The end date is set when a session is ended or the end
     * timer is armed. getSessionLength uses the gap between the two.
     */
    private Date startSessionDate;
    private Date endSessionDate;
    /**
     * The pHash to put back when a resume continues a session, and the one reported when a
     * push-opened resume ends the old session.
     */
    private String lastpHash = "";
    /**
     * Time in milliseconds of the last pause or session start. While it is null, handleOnResume
     * skips its 20-second continuation check.
     */
    private Long lastActivityTimestamp;
    /**
     * Time the end timer was armed. startSecondNewSession compares it with 10 seconds, and while
     * it is null that method sends no request.
     */
    private Long timerInProgressTimestamp;
    private boolean timerInProgress = false;
    /**
     * Set by registerIntent when the intent has a "p" extra. Cleared each time the end timer is
     * armed.
     */
    private boolean openedFromPush = false;
    /**
     * Resumes minus pauses. A pause that takes it to zero or below arms the end timer.
     */
    private int counter = 0;
    private boolean sessionInProgress = false;

    private Settings settings;
    private HttpClient httpClient;
    private InterstitialService interstitialService;

    private PayloadBuilder payloadBuilder;
    /**
     * A java.util.Timer cannot schedule tasks after cancel(), so every cancel in this class is
     * followed by a new Timer.
     */
    private Timer timer;


    public SessionService(Settings settings, HttpClient httpClient, InterstitialService interstitialService) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.interstitialService = interstitialService;
        // Used by sessionStart and sessionEnd. The other methods build a fresh builder on each
        // call.
        this.payloadBuilder = new PayloadBuilder(settings);
        this.timer = new Timer();
    }


    /**
     * Call this API method in your resume activity method
     *
     * @param activity The current activity
     */
    public void registerResume(Activity activity) {
        // The activity is stored first because handleOnResume reads it back from settings for the
        // interstitial placement.
        settings.setCurrentActivity(activity);
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject deviceJsonObj = payloadBuilder.constructDeviceJsonObject();
        handleOnResume(deviceJsonObj);
    }

    /**
     * Call this API method in your pause activity method
     *
     * @param activity The current activity
     */
    public void registerPause(Activity activity) {
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject deviceJsonObj = payloadBuilder.constructDeviceJsonObject();
        handleOnPause(deviceJsonObj);
    }


    /**
     * @param trackingID          Tracking ID
     * @param portfolioTrackingID Portfolio Tracking ID
     */
    public void setTrackingIdWithPortfolioTrackingId(String trackingID, String portfolioTrackingID) {
        setTrackingId(trackingID);
        setPortfolioTrackingId(portfolioTrackingID);
    }

    /**
     * Start an app session for a given Phash
     *
     * @param phash The pHash
     */
    public void appSessionStart(String phash) {
        // If phash is empty, the previous pHash stays in settings and a start request is still
        // posted with it.
        pushPhashForTracking(phash);
        trackLastPhashOpen();
    }


    /**
     * End the app session
     */
    public void appSessionEnd() {
        PayloadBuilder payloadBuilder = new PayloadBuilder(this.settings);
        JSONObject deviceJsonObj = payloadBuilder.constructDeviceJsonObject();
        // The length is measured from the startSessionDate of an earlier start, so a session must
        // have been started before this is called.
        endSessionDate = new Date();
        int sessionLength = getSessionLength();
        int averageSessionLength = SessionUtils.getAverageSessionLength(settings, startSessionDate, endSessionDate);
        sessionEnd(deviceJsonObj, settings.getPhash(), sessionLength, averageSessionLength);
    }

    /**
     * @param phash The pHash
     */
    public void pushPhashForTracking(String phash) {
        // Only a non-empty pHash replaces the current one, and the one it replaces is kept in
        // lastpHash.
        if (phash.length() > 0) {
            this.lastpHash = settings.getPhash();
            settings.setPhash(phash);
        } else {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: pHash empty or nil Error: pHash must not be nil or empty ");
        }
    }

    /**
     * Tracks the last opened phash
     */
    public void trackLastPhashOpen() {
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject deviceJsonObj = payloadBuilder.constructDeviceJsonObject();
        int sessionLength = 0;
        int averageSessionLength = 0;
        startSession(deviceJsonObj, sessionLength, averageSessionLength);
    }

    /**
     * Reads the pHash from a push message intent, if present
     *
     * @param mIntent The intent that opened the app
     * @return The same intent
     */
    public Intent registerIntent(Intent mIntent) {
        // Marking a push as opened makes handleOnResume skip the app-open interstitial.
        settings.setPushMessageOpened(true);
        if (settings.getPhash().length() > 0) {
            this.lastpHash = settings.getPhash();
        }
        try {
            final Bundle bundle = mIntent.getExtras();
            if (bundle != null) {

                if (bundle.get("p") != null) {
                    String phash = (String) bundle.get("p");
                    // A value under six characters is replaced by an empty pHash. For example,
                    // "ab12" becomes "", but openedFromPush is still set, so the next resume takes
                    // the push branches.
                    if (phash.length() < 6) {
                        Logger.e("OLAL-Lib", "OlAndroidLibrary: ###ERROR### - InValid PHash Length - Discarding it - PHash=" + phash);
                        phash = "";
                    } else {
                        Logger.v("OLAL-Lib", "OlAndroidLibrary: Phash Found in Push - Phash=" + phash);
                    }
                    settings.setPhash(phash);
                    openedFromPush = true;
                } else {
                    Logger.d("OLAL-Lib", "OlAndroidLibrary: NO PHASH FOUND IN THE PUSH");
                }
            }
        } catch (Exception ex) {
            // A "p" extra that is not a String throws a ClassCastException here, so the pHash and
            // the push flag stay as they were.
            Logger.e("OLAL-Lib", "OlAndroidLibrary: Exception Caught - ", ex);
        }
        return mIntent;
    }

    public String getAppKey() {
        return settings.getAppKey();
    }

    public String getTrackingId() {
        return settings.getTrackingId();
    }

    public String getPortfolioAppKey() {
        return settings.getPortfolioAppKey();
    }

    public String getPortfolioTrackingId() {
        return settings.getPortfolioTrackingId();
    }

    /**
     * @return The device UUID
     */
    public String getDeviceId() {
        return settings.getDeviceUuid();
    }

    /**
     * @return The device token
     */
    public String getDeviceToken() {
        return settings.getDeviceToken();
    }

    public boolean isSessionInProgress() {
        return sessionInProgress;
    }

    /**
     * Records the start time, then posts with the current pHash. It does not change
     * sessionInProgress; the callers set that.
     */
    private void startSession(JSONObject deviceJsonObj, int sessionLength, int averageDuration) {
        startSessionDate = new Date();
        sessionStart(deviceJsonObj, settings.getPhash(), sessionLength, averageDuration);
    }

    private void handleOnPause(JSONObject deviceJsonObj) {
        counter--;
        Logger.d("OLAL-Lib", "OlAndroidLibrary: SESSION STOP");
        this.lastActivityTimestamp = new Date().getTime();
        // The timer is armed once per run of pauses, so further pauses while it is pending do not
        // reschedule it.
        if (counter <= 0 && !timerInProgress) {
            startEndSessionTimer(deviceJsonObj);
        }
    }

    private void startEndSessionTimer(JSONObject deviceJsonObj) {

        Logger.d("OLAL-Lib", "OlAndroidLibrary: STARTING TIMER - Session will close if inactive for 10 secs.");
            // The end date is taken now, so the pending task gets the length up to the pause,
            // without the 10-second wait.
            endSessionDate = new Date();
            SessionEndTimerTask sessionEndTimerTask = new SessionEndTimerTask(settings, deviceJsonObj,
                            settings.getPhash(), startSessionDate, endSessionDate, this);
            timer.schedule(sessionEndTimerTask, 1000 * 10);

        // sessionInProgress is false while the timer is pending, so handleOnResume skips its
        // continuation check and goes to startSecondNewSession.
        timerInProgress = true;
        sessionInProgress = false;
        timerInProgressTimestamp = new Date().getTime();
        openedFromPush = false;
        this.lastpHash = settings.getPhash();
    }

    private boolean handleOnResume(JSONObject deviceJsonObj) {
        // The app-open interstitial is shown at most once per flag reset, and never after a push
        // open.
        if (!settings.isAppOpenInterstitialShown() && !settings.isPushMessageOpened()) {
            interstitialService.appOpenInterstitialPlacement(this.settings.getCurrentActivity());
            settings.setAppOpenInterstitialShown(true);
        }
        // This path runs when a pause left the count above zero, so no timer was armed. Example: a
        // resume 15,000 ms after the last pause is within 20,000 and continues the session; one at
        // 25,000 ms ends it and starts a new one.
        if (sessionInProgress && this.lastActivityTimestamp != null && !timerInProgress) {
            Long curTimestamp = new Date().getTime();
                if ((curTimestamp - this.lastActivityTimestamp) <= (1000 * 20)) {
                    Logger.v("OLAL-Lib", "OlAndroidLibrary: Last Session still active. Not starting new session.");
                    counter++;
                    this.lastActivityTimestamp = new Date().getTime();
                    settings.setPhash(this.lastpHash);
                    return true;
                } else {
                    // After endPreviousSession, both flags are false, so the check below goes on
                    // to startFirstNewSession.
                    endPreviousSession(deviceJsonObj);
                }
        }

        if (!sessionInProgress && !timerInProgress) {
            startFirstNewSession(deviceJsonObj);
        } else {
            startSecondNewSession(deviceJsonObj);

            // Cancelling here drops the pending end task, which keeps the session going when
            // startSecondNewSession chose to continue it.
            if (timerInProgress) {
                resetTimer();
            }
        }
        return false;
    }

    private void endPreviousSession(JSONObject deviceJsonObj) {
        Logger.d("OLAL-Lib", "OlAndroidLibrary: Closing previous session (if any).");
            this.endSessionDate = new Date();
            int sessionLength = getSessionLength();
            int averageSessionLength = SessionUtils.getAverageSessionLength(this.settings, this.startSessionDate, this.endSessionDate);
            sessionEnd(deviceJsonObj, this.settings.getPhash(), sessionLength, averageSessionLength);
            // The counter, both flags and the timer are reset so the next resume counts from a
            // clean state.
            this.counter = 0;
            this.sessionInProgress = false;
            this.timerInProgress = false;
            this.timer.cancel();
            this.timer = new Timer();
    }

    private void startSecondNewSession(JSONObject deviceJsonObj) {
        counter++;
        this.sessionInProgress = true;

        if (this.timerInProgressTimestamp != null) {
            Long curTimestamp = new Date().getTime();
                // Example: the timer was armed at 0 ms. A resume at 12,000 ms is over 10,000 and
                // posts a new start, while a resume at 4,000 ms continues the session.
                if ((curTimestamp - this.timerInProgressTimestamp) > (1000 * 10)) {
                    int sessionLength = 0;
                    int averageSessionLength = 0;
                    if (!openedFromPush) {
                        Logger.v("OLAL-Lib", "OlAndroidLibrary: STARTING SESSION (2)");

                        this.lastActivityTimestamp = new Date().getTime();

                        // Without a push, the pHash is cleared before the start request, so the
                        // new session carries none.
                        this.lastpHash = "";
                        settings.setPhash("");
                        startSession(deviceJsonObj, sessionLength, averageSessionLength);
                    } else {
                        Logger.v("OLAL-Lib", "OlAndroidLibrary: STARTING SESSION (2) WITH NOTIFICATION");

                        this.lastActivityTimestamp = new Date().getTime();

                        startSession(deviceJsonObj, sessionLength, averageSessionLength);
                        // With a push, the start request carries the push pHash, and it is then
                        // saved for later continuations.
                        this.lastpHash = settings.getPhash();
                    }
                } else {
                    if (!openedFromPush) {
                        Logger.v("OLAL-Lib", "OlAndroidLibrary: NO NEED TO START NEW SESSION");
                        // This is a quick return with no push, so the saved pHash is restored. The
                        // resetTimer call that follows cancels the pending end.
                        settings.setPhash(this.lastpHash);
                    } else {
                        Logger.d("OLAL-Lib", "OlAndroidLibrary: Closing previous session (if any).");
                        this.endSessionDate = new Date();
                        int sessionLength = getSessionLength();
                        int averageSessionLength = SessionUtils.getAverageSessionLength(this.settings, this.startSessionDate, this.endSessionDate);
                        // A push arrived within the 10 seconds. The old session is ended with the
                        // pHash saved when the timer was armed, and a new one starts with the push
                        // pHash.
                        sessionEnd(deviceJsonObj, this.lastpHash, sessionLength, averageSessionLength);
                        this.counter = 0;
                        this.timerInProgress = false;
                        this.timer.cancel();
                        this.timer = new Timer();

                        Logger.d("OLAL-Lib", "OlAndroidLibrary: STARTING NEW SESSION (2) WITH NOTIFICATION");
                        this.lastActivityTimestamp = new Date().getTime();
                        sessionLength = 0;
                        averageSessionLength = 0;
                        startSession(deviceJsonObj, sessionLength, averageSessionLength);
                        this.lastpHash = settings.getPhash();
                    }
                }
        }
    }

    private void startFirstNewSession(JSONObject deviceJsonObj) {
        counter++;
        Logger.d("OLAL-Lib", "OlAndroidLibrary: STARTING NEW SESSION");
        this.lastActivityTimestamp = new Date().getTime();
            int sessionLength = 0;
            int averageSessionLength = 0;
            startSession(deviceJsonObj, sessionLength, averageSessionLength);
        sessionInProgress = true;
        timerInProgress = false;
        timer.cancel();
        timer = new Timer();
        // Clearing the pHash after the start request means a pHash from pushPhashForTracking or a
        // push applies to this start only.
        this.lastpHash = "";
        settings.setPhash("");
    }

    private void resetTimer() {
        Logger.d("OLAL-Lib", "OlAndroidLibrary: TIMER CANCELLED");
        // sessionInProgress is not changed here. The caller has already set it.
        timerInProgress = false;
        timer.cancel();
        timer = new Timer();
    }

    private int getSessionLength() {
        long diffInMillies = this.endSessionDate.getTime() - this.startSessionDate.getTime();
        // TimeUnit.convert truncates, so 95,400 ms gives 95 seconds.
        return (int) TimeUnit.SECONDS.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Send session_start POST request
     */
    private void sessionStart(JSONObject deviceJsonObj, String phash, int sessionLength, int averageSessionLength) {
        JSONObject payload = this.payloadBuilder.constructPayloadObject(deviceJsonObj, phash, sessionLength, averageSessionLength);
        try {
            this.httpClient.httpPostWithPayload(PribelixEndpoints.sessionStartUrl, payload);
        } catch (final Exception ex) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: sessionStart exception caught", ex);
        }
    }

    /**
     * Send session_end POST request
     */
    public void sessionEnd(JSONObject deviceJsonObj, String phash, int sessionLength, int averageSessionLength) {
        JSONObject payload = this.payloadBuilder.constructPayloadObject(deviceJsonObj, phash, sessionLength, averageSessionLength);
        try {
            this.httpClient.httpPostWithPayload(PribelixEndpoints.sessionEndUrl, payload);
            // Settings are only updated for the session end if the post returns without throwing.
            this.settings.updateSettingsForSessionEnd();
        } catch (Exception ex) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: sessionEnd exception caught", ex);
        }
    }


    /**
     * Track the user for a specific trackingID
     *
     * @param trackingId The trackingID
     */
    public void setTrackingId(String trackingId) {
        // A first ID ("" to "A") is just stored. A change ("A" to "B") records "A" as the previous
        // ID and sends the change notice.
        if (isTrackingIdChanged(trackingId)) {
            String prevTrackingId = settings.getTrackingId();
            settings.setTrackingId(trackingId);
            if (prevTrackingId.length() > 0) {
                settings.setPreviousTrackingId(prevTrackingId);
                trackingIdWasChanged();
            }
        }
    }

    private boolean isTrackingIdChanged(String newTrackingId) {
        boolean isTrackingIdChanged = false;
        // A null or empty ID never counts as a change, so it is ignored.
        if (newTrackingId != null && newTrackingId.length() > 0) {
            String curTrackingId = settings.getTrackingId();
            if (!newTrackingId.equals(curTrackingId)) {
                isTrackingIdChanged = true;
            }
        }
        return isTrackingIdChanged;
    }

    private void trackingIdWasChanged() {
        // The change is posted first, then the device is registered again if it has a push token.
        postTrackingIdChange();
        registerDeviceForTrackingIdChange();
    }

    private void postTrackingIdChange() {
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject deviceJsonObj = payloadBuilder.constructDeviceJsonObject();
        int sessionLength = 0;
        int averageSessionLength = 0;
        JSONObject payload = payloadBuilder.constructPayloadObject(deviceJsonObj, settings.getPhash(),
                sessionLength, averageSessionLength);
        try {
            this.httpClient.httpPostWithPayload(PribelixEndpoints.trackingIdUrl, payload);
        } catch (Exception ex) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: Exception Caught", ex);
        }
    }

    private void registerDeviceForTrackingIdChange() {
        String deviceToken = this.settings.getDeviceToken();
        if (deviceToken != null && !deviceToken.isEmpty()) {
            OlAndroidLibrary.getInstance(settings.getContext()).registerDevice(deviceToken);
        }
    }

    /**
     * Track the user for a specific portfolio trackingID.
     *
     * @param portfolioTrackingId The portfolio trackingID
     */
    public void setPortfolioTrackingId(String portfolioTrackingId) {
        String prevPortfolioTrackingId = settings.getPortfolioTrackingId();
        // The new value is only compared with equals and is not checked for emptiness, so "A" to
        // "" also counts as a change. A change from an empty previous value is stored without a
        // notice.
        if (!prevPortfolioTrackingId.equals(portfolioTrackingId)) {
            settings.setPortfolioTrackingId(portfolioTrackingId);
            if (prevPortfolioTrackingId.length() > 0) {
                settings.setPrevPortfolioTrackingId(prevPortfolioTrackingId);
                trackingIdWasChanged();
            }
        }
    }

}
