package com.crashlytics.android.answers;

/**
 * Stand-in for the analytics service's rating event.
 */
public class RatingEvent {
}
