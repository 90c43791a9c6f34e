/*
 * Keys for MyApplication.getTracker, which maps each name to one cached analytics Tracker.
 */
package com.beldario.appid1012;

//analytics tracker types
public enum TrackerName {
    APP_TRACKER, // Tracker used only in this app.
    INVITATION_TRACKER, // Tracker for invitation info
    ANALYTICS_FOR_REMINDERS,// Tracker for remind
    ANALYTICS_FOR_REMINDERS_CITY_GUIDES,
    ANALYTICS_FOR_SEPARATE_GUIDE,
    ANALYTICS_FOR_GUIDE,
    ANALYTICS_FOR_EASYMAP
}
