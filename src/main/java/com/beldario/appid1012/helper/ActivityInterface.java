/*
 * Contract for screens that can fetch JSON data and refresh themselves on resume.
 */
package com.beldario.appid1012.helper;

public interface ActivityInterface {
    public void downloadJSON();

    public void onResume();
}
