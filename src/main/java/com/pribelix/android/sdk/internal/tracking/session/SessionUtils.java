package com.pribelix.android.sdk.internal.tracking.session;

import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Session length arithmetic. Lengths are whole seconds.
 */
public class SessionUtils {

    /**
     * @return seconds from start to end, 0 when no session was started
     */
    static int getSessionLength(Date startSessionDate, Date endSessionDate) {
        if (startSessionDate == null || endSessionDate == null) {
            return 0;
        }
        return (int) TimeUnit.SECONDS.convert(endSessionDate.getTime() - startSessionDate.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Notes the length of the session being ended in settings and returns the average length of
     * all ended sessions including this one, e.g. 10 s and 20 s ended before and 30 s now give 20.
     */
    public static int getAverageSessionLength(Settings settings, Date startSessionDate, Date endSessionDate) {
        int sessionLength = getSessionLength(startSessionDate, endSessionDate);
        settings.setLastSessionLength(sessionLength);
        return (int) ((settings.getTotalSessionLength() + sessionLength) / (settings.getSessionCount() + 1));
    }
}
