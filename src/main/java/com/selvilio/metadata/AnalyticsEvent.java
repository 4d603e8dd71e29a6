/*
 * Names the app events reported to analytics, each paired with a readable label.
 * sendLifecycleEvent sends name() rather than the label, so renaming a constant changes the
 * reported action.
 */
package com.selvilio.metadata;

public enum AnalyticsEvent {

    APP_LAUNCH("App Launch"),
    APP_FOREGROUND("App Foreground"),
    APP_BACKGROUND("App Background"),
    APP_TERMINATE("App Terminate"),
    GALLERY_OPENED("Gallery Opened"),
    CAMERA_OPENED("Camera Opened"),
    SETTINGS_OPENED("Settings Opened"),
    LEGAL_OPENED("Legal Opened"),
    INFO_OPENED("Info Opened");

    public String label;
    private AnalyticsEvent(String label){
        this.label = label;
    }

    public String getLabel(){
        return this.label;
    }
}
