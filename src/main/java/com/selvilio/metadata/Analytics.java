/*
 * Wraps one shared Google Analytics tracker, built from an XML configuration, and sends screen
 * views and events through it.
 */
package com.selvilio.metadata;

import android.app.Application;

import com.selvilio.lighteq.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

    private static Tracker tracker;

    public static void init(Application app){
        // init must be called before any send method; until then tracker is null and each send
        // throws a NullPointerException.
        tracker = GoogleAnalytics.getInstance(app).newTracker(R.xml.global_tracker);
    }

    public static void sendScreenView(Screen screen){
        tracker.setScreenName(screen.getLabel());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void sendEvent(String category, String action){
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }

    public static void sendLifecycleEvent(AnalyticsEvent event){
        // The action is the enum constant's name, such as APP_LAUNCH, not its readable label.
        tracker.send(new HitBuilders.EventBuilder().setCategory("APP_LIFECYCLE").setAction(event.name()).build());
    }
}
