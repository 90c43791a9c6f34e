package com.beldario.appid1012.start;

/**
 * One entry of the pop-up list. MainJsonHelper saves a list of these with Gson and PopUpActivity
 * reads it back, so the fields stay plain. type: 0 opens the app whose package is link, 1 passes
 * link to IntentChooser as a menu type, 2 opens link as a promo url, 3 labels the button "show".
 * An iconRes of 0 means no icon.
 */
public class AppItem {
    public String title;
    public String subtitle;
    public String link;
    public int type;
    public int iconRes;

    public AppItem(String title, String subtitle, String link, int type, int iconRes) {
        this.title = title;
        this.subtitle = subtitle;
        this.link = link;
        this.type = type;
        this.iconRes = iconRes;
    }
}
