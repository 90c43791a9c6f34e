package com.beldario.appid1012.binder_module;

/**
 * Field type of BindActivity.cache, which is only ever cleared. Holds nothing.
 */
public class BindCache {
}
