/*
 * Sets up analytics when the app starts, then reports launch and termination as lifecycle events.
 */
package com.selvilio.Application;

import android.app.Application;

import com.selvilio.metadata.Analytics;
import com.selvilio.metadata.AnalyticsEvent;

public class ACDApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // init must run before sendLifecycleEvent, because Analytics holds no tracker until then.
        Analytics.init(this);
        Analytics.sendLifecycleEvent(AnalyticsEvent.APP_LAUNCH);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Analytics.sendLifecycleEvent(AnalyticsEvent.APP_TERMINATE);
    }
}
