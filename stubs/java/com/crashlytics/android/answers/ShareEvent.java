package com.crashlytics.android.answers;

/**
 * Stand-in for the analytics service's share event.
 */
public class ShareEvent {
}
