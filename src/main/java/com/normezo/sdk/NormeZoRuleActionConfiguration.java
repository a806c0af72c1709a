/*
 * Turns a JSON object with single-letter keys into a configuration describing what the share
 * dialog shows: template and style ids, share type, title and message text, image URL, colors,
 * rating data and hashtag ids. parse builds an instance from JSON. Text fields are stored as byte
 * arrays from NormeZoByteUtils and turned back into Strings by the getters, while colors arrive as
 * strings and are stored as the ints returned by NormeZoByteUtils.parseColor. The image file path,
 * final message and dynamic tags are not read from the JSON and are set afterwards; every setter
 * returns this so calls can be chained.
 */
package com.normezo.sdk;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NormeZoRuleActionConfiguration {

	/**
	 * JSON keys read by parse; for example, the dialog template id comes from J and the background
	 * color from I.
	 */
	private static final String MESSAGE_HASHTAGS = "E";
	private static final String MSG_TEXT_COLOR = "M";
	private static final String MESSAGE_VERSION_IMAGE_URL = "C";
	private static final String MESSAGE_VERSION_TEXT = "B";
	private static final String STYLE_ID = "A";
	private static final String SHARE_MESSAGE_VERSION_ID = "D";
	private static final String SHARE_TYPE = "F";
	private static final String SECOND_PHASE_UI_DIALOG_TEMPLATE_ID = "J";
	private static final String TITLE_TEXT = "G";
	private static final String APP_DATA_TEXT_COLOR = "N";
	private static final String NUM_OF_RATING_STARS = "L";
	private static final String RATING_COUNT = "K";
	private static final String TITLE_TEXT_COLOR = "H";
	private static final String ID = "id";
	private static final String BACKGROUND_COLOR = "I";

	/**
	 * Values expected in shareType. parse stores the F value as read and does not check it against
	 * these.
	 */
	public static final int SHARE_TYPE_TEXT = 1;
	public static final int SHARE_TYPE_TEXT_IMAGE = 2;
	public static final int SHARE_TYPE_VIDEO = 3;

	/**
	 * id, A,B,C,D,E,F,G,H,I,J,K,L,M,N
	 *
	 */

	private int styleId;
	/**
	 * Not read from JSON; it stays null until setImgFilePath is called.
	 */
	private String imgFilePath;
	private int id;
	// STYLE SECTION
	private int secondPhaseUIDialogTemplateId;

	// 1- text
	// 2- text+img
	// 3- video
	private int shareType;

	private byte[] titleText;
	private int titleTextColor;

	private int backgroundColor;

	private byte[] messageVersionText;
	private byte[] messageVersionImageUrl;
	private long messageVersionId;
	/**
	 * Stays null, not an empty array, when the E array is missing or empty, so callers of
	 * getMessageHashtagsIds must check for null.
	 */
	private long[] messageHashtagsIds;

	/**
	 * Not parsed; null until setFinalMsgToShare is called.
	 */
	private String finalMsgToShare;

	private byte[] ratingCount;
	private double numOfRatingStars;

	private int msgTextColor;
	private int appDataTextColor;


	/**
	 * Not parsed; the map passed to setDynamicTags is kept and returned as it is.
	 */
	private Map<String, String> dynamicTags;


	/**
	 * Returns null when json is null, when the dialog template id is missing or 0, or when any step
	 * throws. Missing keys fall back to defaults: ints and longs to 0, strings to "", and the star
	 * count to NaN.
	 */
	static NormeZoRuleActionConfiguration parse(JSONObject json) {

		NormeZoRuleActionConfiguration actionConfig = null;

		try {

			if (json != null) {

				actionConfig = new NormeZoRuleActionConfiguration();

				// Read first because a value of 0 here ends parsing before any other key is
				// touched.
				actionConfig.secondPhaseUIDialogTemplateId = json.optInt(SECOND_PHASE_UI_DIALOG_TEMPLATE_ID, 0);


				// If we dont have second phase UI template id - we don't have
				// anything to show to the user so no point going further
				if (actionConfig.secondPhaseUIDialogTemplateId == 0) {
					// The new Throwable only carries the current stack, so the report shows where
					// the empty template id was found, along with the raw JSON.
					NormeZoLogger.innerErrorLog(json.toString(), new Throwable());
					return null;
				}

				actionConfig.styleId = json.optInt(STYLE_ID);
				actionConfig.shareType = json.optInt(SHARE_TYPE);
				actionConfig.titleText = NormeZoByteUtils.toBytes(json.optString(TITLE_TEXT));
				actionConfig.titleTextColor = NormeZoByteUtils.parseColor(json.optString(TITLE_TEXT_COLOR));
				actionConfig.backgroundColor = NormeZoByteUtils.parseColor(json.optString(BACKGROUND_COLOR));

				actionConfig.messageVersionText = NormeZoByteUtils.toBytes(json.optString(MESSAGE_VERSION_TEXT));
				// The image URL goes through toUrlBytes, unlike the other text fields, which use
				// toBytes.
				actionConfig.messageVersionImageUrl = NormeZoByteUtils.toUrlBytes(json.optString(MESSAGE_VERSION_IMAGE_URL));
				actionConfig.messageVersionId = json.optLong(SHARE_MESSAGE_VERSION_ID);
				actionConfig.ratingCount = NormeZoByteUtils.toBytes(json.optString(RATING_COUNT));

				actionConfig.numOfRatingStars = json.optDouble(NUM_OF_RATING_STARS);
				actionConfig.msgTextColor = NormeZoByteUtils.parseColor(json.optString(MSG_TEXT_COLOR));

				actionConfig.appDataTextColor = NormeZoByteUtils
						.parseColor(json.optString(APP_DATA_TEXT_COLOR));

				actionConfig.id = json.optInt(ID);

				JSONArray array = json.optJSONArray(MESSAGE_HASHTAGS);

				// Each element is read with optLong and a fallback of 0, so [7, "x"] becomes {7,
				// 0}.
				if (array != null && array.length() > 0) {
					actionConfig.messageHashtagsIds = new long[array.length()];

					for (int i = 0; i < array.length(); i++) {
						actionConfig.messageHashtagsIds[i] = array.optLong(i, 0);
					}
				}

			}
		} catch (Throwable t) {
			// Any throwable, for example from a NormeZoByteUtils call, discards the partly filled
			// instance, so the caller never receives a half-parsed configuration.
			NormeZoLogger.innerErrorLog(json == null ? "" : json.toString(), t);
			actionConfig = null;
		}

		return actionConfig;
	}

	public int getSecondPhaseUIDialogTemplateId() {
		return secondPhaseUIDialogTemplateId;
	}

	public NormeZoRuleActionConfiguration setSecondPhaseUIDialogTemplateId(
			int secondPhaseUIDialogTemplateId) {
		this.secondPhaseUIDialogTemplateId = secondPhaseUIDialogTemplateId;
		return this;
	}

	public int getShareType() {
		return shareType;
	}

	public NormeZoRuleActionConfiguration setShareType(int shareType) {
		this.shareType = shareType;
		return this;
	}

	/**
	 * Each text getter decodes its bytes with NormeZoByteUtils.fromBytes on every call, while the
	 * matching setter takes bytes as they are, so bytes passed to setTitleText and the other byte
	 * setters must be encoded the way fromBytes expects.
	 */
	public String getTitleText() {
		return NormeZoByteUtils.fromBytes(titleText);
	}

	public NormeZoRuleActionConfiguration setTitleText(byte[] titleText) {
		this.titleText = titleText;
		return this;
	}

	public int getTitleTextColor() {
		return titleTextColor;
	}

	public NormeZoRuleActionConfiguration setTitleTextColor(int titleTextColor) {
		this.titleTextColor = titleTextColor;
		return this;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public NormeZoRuleActionConfiguration setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		return this;
	}

	public String getMessageVersionText() {
		return NormeZoByteUtils.fromBytes(messageVersionText);
	}

	public NormeZoRuleActionConfiguration setMessageVersionText(byte[] messageVersionText) {
		this.messageVersionText = messageVersionText;
		return this;
	}

	public String getMessageVersionImageUrl() {
		return NormeZoByteUtils.fromBytes(messageVersionImageUrl);
	}

	public NormeZoRuleActionConfiguration setMessageVersionImageUrl(byte[] messageVersionImageUrl) {
		this.messageVersionImageUrl = messageVersionImageUrl;
		return this;
	}

	public long getMessageVersionId() {
		return messageVersionId;
	}

	public NormeZoRuleActionConfiguration setMessageVersionId(long messageVersionId) {
		this.messageVersionId = messageVersionId;
		return this;
	}

	/**
	 * Returns the array itself, not a copy.
	 */
	public long[] getMessageHashtagsIds() {
		return messageHashtagsIds;
	}

	public NormeZoRuleActionConfiguration setMessageHashtagsIds(long[] messageHashtagsIds) {
		this.messageHashtagsIds = messageHashtagsIds;
		return this;
	}

	public String getRatingCount() {
		return NormeZoByteUtils.fromBytes(ratingCount);
	}

	public NormeZoRuleActionConfiguration setRatingCount(byte[] ratingCount) {
		this.ratingCount = ratingCount;
		return this;
	}

	/**
	 * NaN when key L was absent, so test with Double.isNaN rather than ==.
	 */
	public double getNumOfRatingStars() {
		return numOfRatingStars;
	}

	public NormeZoRuleActionConfiguration setNumOfRatingStars(double numOfRatingStars) {
		this.numOfRatingStars = numOfRatingStars;
		return this;
	}

	public int getMsgTextColor() {
		return msgTextColor;
	}

	public NormeZoRuleActionConfiguration setMsgTextColor(int msgTextColor) {
		this.msgTextColor = msgTextColor;
		return this;
	}

	public int getAppDataTextColor() {
		return appDataTextColor;
	}

	public NormeZoRuleActionConfiguration setAppDataTextColor(int appDataTextColor) {
		this.appDataTextColor = appDataTextColor;
		return this;
	}

	public int getId() {
		return id;
	}

	public NormeZoRuleActionConfiguration setId(int id) {
		this.id = id;
		return this;
	}


	public String getFinalMsgToShare() {
		return finalMsgToShare;
	}

	public NormeZoRuleActionConfiguration setFinalMsgToShare(String finalMsgToShare) {
		this.finalMsgToShare = finalMsgToShare;
		return this;
	}


	/**
	 * Package-private, like setImgFilePath, so only code in this package can attach these after
	 * parsing.
	 */
	NormeZoRuleActionConfiguration setDynamicTags(Map<String, String> dynamicTags) {
		this.dynamicTags = dynamicTags;
		return this;
	}

	NormeZoRuleActionConfiguration setImgFilePath(String imgFilePath) {
		this.imgFilePath = imgFilePath;
		return this;
	}

	public String getImgFilePath() {
		return imgFilePath;
	}


	public Map<String, String> getDynamicTags() {
		return dynamicTags;
	}

	public int getStyleId() {
		return styleId;
	}

	public NormeZoRuleActionConfiguration setStyleId(int styleId) {
		this.styleId = styleId;
		return this;
	}
}
