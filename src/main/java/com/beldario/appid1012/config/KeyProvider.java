/*
 * Returns one fixed key string from getKey, independent of any state or input.
 */
package com.beldario.appid1012.config;

public class KeyProvider {
	public String getKey() {
		return "YOUR_API_KEY";
	}
}
