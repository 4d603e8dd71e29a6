package com.selvilio.metadata;

/**
 * Names the app's screens for analytics; sendScreenView reports each one by its label, such as
 * "Home".
 */
public enum Screen {

    HOME("Home"),
    EDIT("Edit"),
    SETTINGS("Settings"),
    INFO("Info"),
    LEGAL("Legal");

    public String label;
    private Screen(String label){
        this.label = label;
    }

    public String getLabel(){
        return this.label;
    }
}
