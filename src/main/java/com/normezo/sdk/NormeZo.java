package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * NormeZo SDK entry point.<br />
 * 
 * <span class="strong">Note: call init first, and call register before you reference it</span>
 * 
 */
public final class NormeZo {
	/*
	 * Initializes the NormeZo SDK.
	 */
	public static void init(String appId, String appKey, WeakReference<Context> applicationContext, String appName) {
		// The timestamp is taken before the call so that logTime covers the whole init. Nothing is
		// logged unless the logger is enabled.
		long timeStarted = System.currentTimeMillis();
		p.a().a(appId, appKey, applicationContext, appName);
		if (NormeZoLogger.enabled()) {
			NormeZoLogger.logTime("init", timeStarted);
		}
	}
	/**
	 * Register the NormeZo SDK in your activity.
	 */ 
	public static void register(Activity activity) {
		long timeStarted = System.currentTimeMillis();
		p.a().a(activity);
		if (NormeZoLogger.enabled()) {
			// This reads the activity's class. With logging enabled, a null activity fails here
			// after the registration call has already run.
			NormeZoLogger.logTime(activity.getClass().getName() + " register", timeStarted);
		}
	}
	/**
	 * Unregister the NormeZo SDK from your activity.
	 */
	public static void unRegister(Activity activity) {
		long timeStarted = System.currentTimeMillis();
		p.a().b(activity);
		if (NormeZoLogger.enabled()) {
			// With logging enabled, a null activity fails here after the unregister call has
			// already run.
			NormeZoLogger.logTime(activity.getClass().getName() + " unRegister", timeStarted);
		}
	}
	
	/**
	 * The four overloads differ in two ways: whether the event is a named string with a result or
	 * a predefined type, and whether the activity it occurred in is passed.
	 */
	public static void reportCustomEvent(String eventName,NormeZoCustomEvent.NormeZoCustomEventResult customEventResult, Activity ocurredInContext){
		p.a().a(eventName, customEventResult, ocurredInContext);
	}
	
	public static void reportCustomEvent(NormeZoCustomEvent.NormeZoCustomEventType customEventType, Activity ocurredInContext){
		p.a().a(customEventType, ocurredInContext);
	}
	
	public static void reportCustomEvent(String eventName,NormeZoCustomEvent.NormeZoCustomEventResult customEventResult){
		p.a().a(eventName, customEventResult);
	}
	
	public static void reportCustomEvent(NormeZoCustomEvent.NormeZoCustomEventType customEventType){
		p.a().a(customEventType);
	}

	/**
	 * The two-argument overload below leaves out the sub result. The four-argument one adds a
	 * free-form metadata string.
	 */
	public static void reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes eventType, NormeZoAdvancedListener.NormeZoEventResult eventResult, NormeZoAdvancedListener.NormeZoEventSubResult eventSubResult) {
		p.a().a(eventType, eventResult, eventSubResult);
	}
	
	public static void reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes eventType, NormeZoAdvancedListener.NormeZoEventResult eventResult, NormeZoAdvancedListener.NormeZoEventSubResult eventSubResult, String metadata) {
		p.a().a(eventType, eventResult, eventSubResult, metadata);
	}

	public static void reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes eventType, NormeZoAdvancedListener.NormeZoEventResult eventResult) {
		p.a().a(eventType, eventResult);
	}
	
	public static void reportSecondPhaseRuleEventResult(NormeZoAdvancedListener.NormeZoEventTypes eventType, NormeZoAdvancedListener.NormeZoEventResult eventResult, NormeZoAdvancedListener.NormeZoEventSubResult subResultCode, NormeZoRuleActionConfiguration ruleActionConfiguration) {
		p.a().a(eventType, eventResult, subResultCode, ruleActionConfiguration);
	}
	
	/**
	 * Register the NormeZo SDK with a Fragment in your activity.
	 **/ 
	public static void registerFragment(NormeZoFragment fragmentPage, Activity fragmentActivity) {
		long timeStarted = System.currentTimeMillis();
		p.a().a(fragmentPage, fragmentActivity);
		if (NormeZoLogger.enabled()) {
			// With logging enabled, a null fragmentPage fails here after the fragment call has
			// already run.
			NormeZoLogger.logTime(fragmentPage.getClass().getName() + " registerFragment", timeStarted);
		}
	}
	
	/** Use this method to unregister a fragment from your activity.
	 * @param fragmentPage the fragment that was registered
	 */
	public static void unRegisterFragment(NormeZoFragment fragmentPage, Activity fragmentActivity) {
		long timeStarted = System.currentTimeMillis();
		p.a().b(fragmentPage, fragmentActivity);
		if (NormeZoLogger.enabled()) {
			NormeZoLogger.logTime(fragmentPage.getClass().getName() + " unRegisterFragment", timeStarted);
		}
	}

	/**
	 * Returns NormeZo configuration object
	 * @return Configuration object
	 */
	public static NormeZoConfiguration getConf() {
		return p.a().k();
	}

	/**
	 * Report an in-app billing inside NormeZo SDK.
	 * @param productSKU product SKU name
	 * @param purchaseType type of the purchase
	 * @param purchaseTimestamp time of the purchase
	 * @param purchaseState state of the purchase
	 * @param productPrice price of the product
	 *
	 */
	public static void reportInAppBilling(String productSKU, String purchaseType, long purchaseTimestamp, int purchaseState, String productPrice){
		// The values are passed on as given, with no range or null checks at this level.
		p.a().a(productSKU, purchaseType, purchaseTimestamp, purchaseState, productPrice);
	}

    /**
	 * Report an in-app billing inside NormeZo SDK.
	 * @param purchaseData a JSONObject with the purchase information
	 * @param purchaseType type of the purchase
	 * @param productPrice price of the product
	 *
	 */
	public static void reportInAppBilling(JSONObject purchaseData, String purchaseType, String productPrice){
		p.a().a(purchaseData, purchaseType, productPrice);
	}
	

	/**
	 * Generates an Intent for the page of this event type.
	 * @param eventType the event type
	 */
	public static Intent generateIntentForPage(NormeZoAdvancedListener.NormeZoEventTypes eventType){
		// The cast selects the Bundle overload. A bare null would match both this overload and the
		// one taking a NormeZoEventResult, and would not compile.
		return p.a().a(eventType, (Bundle) null);
	}

	/**
	 * Generates an Intent for the page of this event type with optional parameters.
	 * @param eventType the event type
	 * @param params optional parameters
	 */
	public static Intent generateIntentForPage(NormeZoAdvancedListener.NormeZoEventTypes eventType, Bundle params){
		// params may be null. The one-argument overload passes exactly that.
		return p.a().a(eventType, params);
	}
	
	/**
	 * Returns the SDK version name
	 * @return the version of the SDK.
	 */
	public static String version() {
		return p.a().m();
	}
	public static Intent generateGooglePlayIntent(){
		return aK.e();
	}

	/**
	 * Shows share dialog
	 * @param userDialogId the dialog id
	 * @param contextToOpenTheActivity a context used to open the activity
	 */
	public static String showSmartShareDialog(String userDialogId, Context contextToOpenTheActivity) {
		return p.a().a(userDialogId, contextToOpenTheActivity);
	}

	/**
	 * Shows Smart Share bar
	 * @param smartShareBarView the view of the bar
	 * @param context the context
	 */
	public static NormeZoSmartShareControlState showSmartShareBarShow(View smartShareBarView, Context context) {
		return p.a().a(smartShareBarView, context);
	}

	/**
	 * Return a third party reporter object to use.
	 */
	public static NormeZo3rdPartyAnalyticsReporter get3rdPartyAnalyticsReporter(){
		return NormeZo3rdPartyAnalyticsReporter.getInstance();
	}

	/**
	 * Add message tag value to a global shared copy tag
	 * @param tagName the name of the tag
	 * @param tagValue the value of the tag
	 */
	public static void addGlobalMessageTagValue(String tagName, String tagValue){
		p.a().a(tagName, tagValue);
	}


	/**
	 * Add message tag value to a local shared copy tag
	 * @param tagName the name of the tag
	 * @param tagValue the value of the tag
	 */
	public static void addLocalMessageTagValue(String tagName, String tagValue){
		p.a().b(tagName, tagValue);
	}

	/**
	 * Add url to share to a global shared copy tag
	 * @param url the URL to be shared
	 */
	public static void addGlobalUrlToShare(String url){
		// This is the same as addGlobalMessageTagValue("[url]", url). The URL is kept under the
		// literal tag name "[url]", so a message tag with that name uses the same slot.
		p.a().a("[url]", url);
	}

	/**
	 * Add url to share to a local shared URL tag
	 * @param url the URL to be shared
	 */
	public static void addLocalUrlToShare(String url){
		// This is the same as addLocalMessageTagValue("[url]", url), using the same literal
		// "[url]" tag name as the global variant.
		p.a().b("[url]", url);
	}
}
