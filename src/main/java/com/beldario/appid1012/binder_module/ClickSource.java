/*
 * Selects the label openRegion sends: item click or map click.
 */
package com.beldario.appid1012.binder_module;

public enum ClickSource {
    BinderModule,
    MapBinding
}
