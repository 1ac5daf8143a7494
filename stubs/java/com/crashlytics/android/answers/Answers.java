package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the analytics service: writes each event to the log.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    /**
     * This stub only logs the event, while Answers uploads it to its analytics service.
     */
    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }

    public void logRating(RatingEvent event) {
        Log.i("Answers", "rating");
    }

    public void logShare(ShareEvent event) {
        Log.i("Answers", "share");
    }
}
