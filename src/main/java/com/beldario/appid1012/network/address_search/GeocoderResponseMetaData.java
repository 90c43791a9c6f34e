/*
 * Declares a public class with no fields or methods of its own.
 */
package com.beldario.appid1012.network.address_search;

public class GeocoderResponseMetaData {
}
