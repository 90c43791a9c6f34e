package com.beldario.appid1012.billing;

/**
 * Tells BillingHelper.setEventSuffix which prompt started a purchase, used in event names.
 */
public enum PromptSource {
	BANNER, 
	ALERT;
}
