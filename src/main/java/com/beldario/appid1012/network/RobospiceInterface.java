/*
 * Declares a pair of no-argument start and stop callbacks for implementers.
 */
package com.beldario.appid1012.network;

public interface RobospiceInterface {
    void onStart();
    void onStop();
}
