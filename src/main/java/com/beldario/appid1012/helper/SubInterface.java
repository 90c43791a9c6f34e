/*
 * Two hooks that SubActivity exposes; it leaves setActionBarTitle abstract for subclasses to
 * supply.
 */
package com.beldario.appid1012.helper;

public interface SubInterface {

    void setActionBarTitle();
    void loadLeftMenu();
}
