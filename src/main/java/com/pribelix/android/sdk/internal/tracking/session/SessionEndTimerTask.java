package com.pribelix.android.sdk.internal.tracking.session;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Ends the session when the app stayed paused for the timer's delay. The length runs from the
 * session start to the pause, not to the time the timer fires.
 */
public class SessionEndTimerTask extends TimerTask {
    private Settings settings;
    private JSONObject deviceJsonObj;
    private String phash;
    private Date startSessionDate;
    private Date endSessionDate;
    private SessionService sessionService;

    public SessionEndTimerTask(Settings settings, JSONObject deviceJsonObj, String phash, Date startSessionDate,
                               Date endSessionDate, SessionService sessionService) {
        this.settings = settings;
        this.deviceJsonObj = deviceJsonObj;
        this.phash = phash;
        this.startSessionDate = startSessionDate;
        this.endSessionDate = endSessionDate;
        this.sessionService = sessionService;
    }

    @Override
    public void run() {
        Logger.d("OLAL-Lib", "OlAndroidLibrary: SESSION ENDED - inactive for 10 secs.");
        int sessionLength = SessionUtils.getSessionLength(startSessionDate, endSessionDate);
        int averageSessionLength = SessionUtils.getAverageSessionLength(settings, startSessionDate, endSessionDate);
        sessionService.sessionEnd(deviceJsonObj, phash, sessionLength, averageSessionLength);
    }
}
