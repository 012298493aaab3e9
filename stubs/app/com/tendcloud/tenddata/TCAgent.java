package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the TalkingData analytics agent, an outside service that is not rebuilt here: it
 * only logs what it is given while LOG_ON is set.
 */
public class TCAgent {
    public static boolean LOG_ON = false;

    public static void init(Context context, String appId, String channelId) {
        log("init appId=" + appId + " channel=" + channelId);
    }

    public static void setReportUncaughtExceptions(boolean report) {
        log("reportUncaughtExceptions=" + report);
    }

    public static void onEvent(Context context, String eventId) {
        log("event " + eventId);
    }

    private static void log(String msg) {
        if (LOG_ON) {
            Log.d("TCAgent", msg);
        }
    }
}
