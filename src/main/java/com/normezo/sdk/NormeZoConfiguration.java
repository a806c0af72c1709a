/*
 * Holds the SDK's runtime settings and parses the JSON sections that fill them.
 * NormeZoSmartShareConfiguration.parseFromJson turns a share-dialog object into
 * NormeZoSmartShareItemConfiguration entries, keeps only those whose app can be used on the
 * device, and sorts them by position. NormeZoPageConf maps numbered UI properties onto its fields,
 * skipping any property a developer setter has already claimed. The outer class caches one
 * smart-share configuration and one NormeZoPageConf per event type behind two lock objects, and
 * also keeps channel package lists, second-phase dialog templates with their rules, the support
 * email, the result listener and several flags. Item getters fall back to the smart-share-level
 * message, id, hashtags and image path when the item's own value is unset.
 */
package com.normezo.sdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only code in this package can create it, since the constructor is package-private. Text values
 * are stored as byte arrays via getBytes and turned back into Strings on every get, using the
 * platform default charset (UTF-8 on Android), so each getter call returns a fresh String.
 */
public final class NormeZoConfiguration {
    
    /**
     * One channel entry of the share dialog. Instances come only from parseFromJson or
     * createWithDefaultConfiguration. filterInstalledSmartShareItems later sets packageToActivate
     * on the items it keeps, so that field stays null until filtering has run on the instance.
     */
    public static final class NormeZoSmartShareItemConfiguration {
        
        /**
         * Single-letter JSON keys that parseFromJson reads from each share item object. The
         * letters are the wire format, so renaming the value of any constant stops existing
         * payloads from parsing into that field. The outer NormeZoSmartShareConfiguration also
         * reads SMART_SHARE_DIALOG_CONF_CONTENT_CHANNEL_TYPE to pre-check each entry.
         */
        static final String SMART_SHARE_DIALOG_CONF_CONTENT_CHANNEL_TYPE       = "A";
        static final String SMART_SHARE_DIALOG_CONF_CONTENT_CHANNEL_LABEL       = "D";
        static final String SMART_SHARE_DIALOG_CONF_CONTENT_IMG_URL             = "C";
        static final String SMART_SHARE_DIALOG_CONF_CONTENT_POSITION            = "B";                
        static final String SMART_SHARE_DIALOG_CONF_CONTENT_PACKAGELIST         = "E";
        static final String SMART_SHARE_DIALOG_CONF_CONTENT_MSG                 = "F";
        static final String SMART_SHARE_DIALOG_CONF_CONTENT_MSG_ID              = "G";
        static final String SMART_SHARE_DIALOG_CONF_CONTENT_MSG_TO_SHARE_IMAGE_URL = "I";
        static final String SMART_SHARE_DIALOG_CONF_CONTENT_HASHTAG_IDS         = "H";
        
        /**
         * Ascending sort key used by filterInstalledSmartShareItems. parseFromJson casts the JSON
         * int to byte, so a value of 200 wraps to -56 and is treated as negative, which makes the
         * item parse fail and be replaced by the channel default.
         */
        private byte position;        
        private byte[] label;
        private byte[] imgUrl;
        /**
         * Candidate package names in priority order. Filtering walks them front to back, and the
         * first usable one becomes packageToActivate.
         */
        private String[] requestedPackages;
        private byte[] packageToActivate;
        private byte[] msg;
        /**
         * A value of 0 means unset: getMsgId then returns the smart-share-level id instead, while
         * getInternalMsgId returns the 0 as stored.
         */
        private long msgId;
        private long[] hashtagsIds;
        private byte[] msgImgToShareUrl;
        /**
         * Set only when the item has a share image URL, a non-zero msgId and
         * NormeZoUtils.getLocalImagePath returns a non-empty path. Otherwise
         * getImgToShareLocalFilePath falls back to the smart-share-level path.
         */
        private byte[] imgToShareLocalFilePath;
        private NormeZoAdvancedListener.NormeZoEventTypes channelType;
        
        /**
         * Raised by getMsg when it has to use the built-in template. getMsg sets it only to true,
         * never back to false, so the flag reflects whether any earlier getMsg call on this
         * instance fell back to the template.
         */
        boolean isDefaultMsg = false;
        
        public NormeZoAdvancedListener.NormeZoEventTypes getChannelType() {
            return channelType;
        }
        
        /**
         * The URL is stored exactly as the JSON gave it and run through NormeZoUtils.decodeUrl on
         * every call. The smart-share-level bgImgUrl and shareAllItemImgUrl, by contrast, are
         * decoded once at parse time.
         */
        public String getImgUrl() {
            if (imgUrl == null) {
                return null;
            }
            else {
                return new String(NormeZoUtils.decodeUrl(new String(imgUrl)));
            }
        }
        
        public String getLabel() {
            return label == null ? null : new String(label);
        }
        
        public int getPosition() {
            return position;
        }
        
        public String getPackageToActivate() {
            return packageToActivate == null ? null : new String(packageToActivate);
        }
        
        String[] getRequestedPackages() {
            return requestedPackages;
        }
        
        /**
         * The result depends only on channelType. No user, view or position data is passed in,
         * unlike generateLongUrlForSharing.
         */
        String generateServerSideShortUrlForSharing() {
            return NormeZoUtils.generateShortUrl(channelType);
        }
        
        /**
         * Builds a payload of user id, app id, session id and signature, then view id and
         * position, with the signature repeated at the end. For example, user "u1", app "a",
         * session "s", signature "sig", view "v" and position 3 give "u1;a;s;sig|v|3;sig". That
         * string is handed to NormeZoUtils.generateLongUrl together with the sharing type and the
         * channel.
         */
        String generateLongUrlForSharing(final String pViewId, final long pPosition, byte sharingType) {
            try {
                final String lUserId = NormeZoSdk.getInstance().getUserId();
                final String lDeviceId = NormeZoSdk.getInstance().getDeviceId();
                // The signature is computed from the device id and the user id only. The same
                // value appears twice in the payload: once closing the identity block and once
                // after the position.
                final String signature = NormeZoUtils.sign(lDeviceId, lUserId);

                StringBuilder dBuilder = new StringBuilder();
                dBuilder.append(lUserId)
                        .append(';')
                        .append(NormeZoSdk.getInstance().getAppId())
                        .append(';')
                        .append(NormeZoUtils.getSessionId())
                        .append(';')
                        .append(signature)
                        .append('|')
                        .append(pViewId)
                        .append('|')
                        .append(pPosition)
                        .append(';')
                        .append(signature);
                return NormeZoUtils.generateLongUrl(dBuilder.toString(), sharingType, channelType);
            }
            catch (Throwable t) {
                NormeZoLogger.innerErrorLog(channelType.name(), t);
            }
            return null;
        }
        
        /**
         * Precedence: the item's own message first, then the message from the current smart-share
         * configuration, then the built-in template. An empty string at either level counts as
         * absent and falls through to the next source.
         */
        String getMsg() {
            String lMsg = null;
            if (msg == null) {
                byte[] lSmartShareMsg = NormeZoSdk.getInstance().getConfiguration().getSmartShareConfiguration().getMsg();
                if (lSmartShareMsg != null) {
                    lMsg = new String(lSmartShareMsg);
                }
            }
            else {
                lMsg = new String(msg);
            }
            
            if (TextUtils.isEmpty(lMsg)) {
                // Built-in template used when neither level supplies text. isDefaultMsg is raised
                // here so callers can tell that no configured message existed.
                lMsg = "Check out #[app_name] for #Android [url]";
                isDefaultMsg = true;
            }
            
            // Every source, the built-in template included, passes through
            // NormeZoUtils.formatMessage, so configured text and the default are processed in the
            // same way before they are returned.
            return NormeZoUtils.formatMessage(lMsg);
        }
        
        /**
         * Returns the item's cached local image path when parseFromJson produced one. Otherwise it
         * returns the smart-share-level path, or null when neither exists.
         */
        public String getImgToShareLocalFilePath() {
            String lFilePath = null;
            if (imgToShareLocalFilePath == null) {
                byte[] lSmartShareImgToShareLocalFilePath = NormeZoSdk.getInstance().getConfiguration().getSmartShareConfiguration().getMsgImgToShareLocalFilePath();
                if (lSmartShareImgToShareLocalFilePath != null) {
                    lFilePath = new String(lSmartShareImgToShareLocalFilePath);
                }
            }
            else {
                lFilePath = new String(imgToShareLocalFilePath);
            }
            
            return lFilePath;
        }
        
        boolean isDefaultMsg() {
            return isDefaultMsg;
        }
        
        /**
         * Example: an item with msgId 0 and a smart-share-level id of 42 returns 42, while an item
         * parsed with msgId 7 returns 7 regardless of the smart-share-level value.
         */
        long getMsgId() {
            return msgId == 0 ? NormeZoSdk.getInstance().getConfiguration().getSmartShareConfiguration().getMsgId() : msgId;
        }
        
        /**
         * Raw stored id, with 0 still meaning unset. It skips the fallback that getMsgId applies.
         */
        long getInternalMsgId() {
            return msgId;
        }
        
        /**
         * An empty array counts as unset, just like null. The fallback can itself be null when the
         * smart-share configuration has no hashtag list.
         */
        long[] getHashtagsIds() {
            if (hashtagsIds == null || hashtagsIds.length == 0) {
                return NormeZoSdk.getInstance().getConfiguration().getSmartShareConfiguration().getHashtagsIds();
            }
            else {
                return hashtagsIds;
            }
        }
        
        /**
         * Raw bytes of the share image URL as parsed, with no decoding and no fallback to the
         * smart-share level.
         */
        byte[] getInternalMsgImgToShareUrl() {
            return msgImgToShareUrl;
        }
                        
        /**
         * Returns null for any of these: a null or empty object, an invalid channel id, a negative
         * position, a missing package list on a channel other than APP_RATE_CHANNEL, or any thrown
         * exception. The caller, NormeZoSmartShareConfiguration.parseFromJson, replaces a null
         * with the channel's default item.
         */
        static NormeZoSmartShareItemConfiguration parseFromJson(final JSONObject pShareItemConf) {
            NormeZoSmartShareItemConfiguration result = null;
            try {
                if (pShareItemConf != null && pShareItemConf.length() != 0) {                    
                    // optInt yields 0 when the key is missing or not numeric. The id then goes
                    // through the same isValidType check as any other value.
                    int lChannelTypeId = pShareItemConf.optInt(SMART_SHARE_DIALOG_CONF_CONTENT_CHANNEL_TYPE);
                    if ( !NormeZoAdvancedListener.NormeZoEventTypes.isValidType(lChannelTypeId) ) {
                        // A fresh Throwable is logged only to capture a stack trace alongside the
                        // offending JSON. result stays null.
                        NormeZoLogger.innerErrorLog("[" + lChannelTypeId + "]:" + pShareItemConf.toString(), new Throwable());
                    }
                    else {
                        NormeZoSmartShareItemConfiguration lConf = new NormeZoSmartShareItemConfiguration();
                        lConf.channelType = NormeZoAdvancedListener.NormeZoEventTypes.getById(lChannelTypeId);
                        String lLabel = pShareItemConf.optString(SMART_SHARE_DIALOG_CONF_CONTENT_CHANNEL_LABEL);
                        // An empty or missing label falls back to the app type's default label
                        // bytes, so label is never null after a successful parse.
                        if (TextUtils.isEmpty(lLabel)) {
                            lConf.label = lConf.channelType.getAppType().getDefaultLabel();
                        }
                        else {
                            lConf.label = lLabel.getBytes();
                        }
                        String lImgUrl = pShareItemConf.optString(SMART_SHARE_DIALOG_CONF_CONTENT_IMG_URL);
                        if (TextUtils.isEmpty(lImgUrl)) {
                            lConf.imgUrl = null;
                        }
                        else {
                            lConf.imgUrl = lImgUrl.getBytes();
                        }
                        lConf.position = (byte) pShareItemConf.optInt(SMART_SHARE_DIALOG_CONF_CONTENT_POSITION);
                        
                        // A negative position skips everything below, so result stays null. The
                        // outer parser then logs the entry and substitutes
                        // createWithDefaultConfiguration for this channel, whose position comes
                        // from getDefaultSmartShareDialogPosition instead of the JSON.
                        if (lConf.position >= 0) {
                            JSONArray lPackagesArray = pShareItemConf.optJSONArray(SMART_SHARE_DIALOG_CONF_CONTENT_PACKAGELIST);
                            if (lPackagesArray == null || lPackagesArray.length() == 0) {
                                // For every channel except APP_RATE_CHANNEL, a missing or empty
                                // package list makes the whole item fail, returning null.
                                if (! NormeZoAdvancedListener.NormeZoEventTypes.APP_RATE_CHANNEL.equals(lConf.channelType)) {
                                    return result;
                                }
                                else {
                                    // optJSONArray returns null for a missing key or a non-array
                                    // value. An array is created before the app-rate default
                                    // package is appended, so this channel always ends up with at
                                    // least one candidate package.
                                    if (lPackagesArray == null) {
                                        lPackagesArray = new JSONArray();
                                    }
                                    lPackagesArray.put(NormeZoAdvancedListener.NormeZoEventTypes.APP_RATE_CHANNEL.getAppType().getDefaultPackage());
                                }
                            }                            
                            // The array is sized after the possible append, so the default
                            // app-rate package is included. optString converts non-string elements
                            // to their text form.
                            lConf.requestedPackages = new String[lPackagesArray.length()];
                            
                            for (int i = 0; i < lPackagesArray.length(); i++) {
                                lConf.requestedPackages[i] = lPackagesArray.optString(i);
                            }
                                                                                            
                            String lMsg = pShareItemConf.optString(SMART_SHARE_DIALOG_CONF_CONTENT_MSG);
                            if (!TextUtils.isEmpty(lMsg)) {
                                lConf.msg = lMsg.getBytes();
                            }
                            // optLong defaults to 0, the unset marker that getMsgId later replaces
                            // with the smart-share-level id.
                            lConf.msgId = pShareItemConf.optLong(SMART_SHARE_DIALOG_CONF_CONTENT_MSG_ID, 0);
                            //HASHTAGS
                            JSONArray lHashtagsIdsArray = pShareItemConf.optJSONArray(SMART_SHARE_DIALOG_CONF_CONTENT_HASHTAG_IDS);
                            // Only a non-empty array replaces the null default. Elements that
                            // cannot be read as a long become 0.
                            if (lHashtagsIdsArray != null && lHashtagsIdsArray.length() > 0) {
                                lConf.hashtagsIds = new long[lHashtagsIdsArray.length()];
                                for (int i = 0; i < lHashtagsIdsArray.length(); i++) {
                                    lConf.hashtagsIds[i] = lHashtagsIdsArray.optLong(i, 0);
                                }
                            }
                            String lMsgImgUrl = pShareItemConf.optString(SMART_SHARE_DIALOG_CONF_CONTENT_MSG_TO_SHARE_IMAGE_URL);
                            if (TextUtils.isEmpty(lMsgImgUrl)) {
                                lConf.msgImgToShareUrl = null;
                            }
                            else {
                                lConf.msgImgToShareUrl = lMsgImgUrl.getBytes();

                                // The local path is looked up only when there is a non-zero msgId.
                                // getLocalImagePath receives both the URL and the id, so the same
                                // URL with different ids may map to different paths.
                                if (lConf.msgId != 0) {
                                    String lLocalFilePath = NormeZoUtils.getLocalImagePath(lMsgImgUrl, lConf.msgId);
                                    if (!TextUtils.isEmpty(lLocalFilePath)) {
                                        lConf.imgToShareLocalFilePath = lLocalFilePath.getBytes();
                                    }
                                }
                            }
                            result = lConf;
                        }
                    }
                }
            }
            catch (Throwable t) {
                // result is assigned only after every step has succeeded, so any exception leaves
                // it null and the method returns null.
                NormeZoLogger.innerErrorLog(t);
            }
            return result;
        }
                
        /**
         * Produces an item with one candidate package, the channel's default position and the app
         * type's default label. It has no message, image or hashtags, so those getters fall back
         * to the smart-share-level values. isValidType is not checked here, so callers must pass a
         * real channel type.
         */
        static NormeZoSmartShareItemConfiguration createWithDefaultConfiguration(final NormeZoAdvancedListener.NormeZoEventTypes pChannelType) {
            final NormeZoSmartShareItemConfiguration lConf = new NormeZoSmartShareItemConfiguration();
            lConf.channelType = pChannelType;
            lConf.requestedPackages = new String[] {pChannelType.getAppType().getDefaultPackage()};
            lConf.position = pChannelType.getDefaultSmartShareDialogPosition();
            lConf.label = pChannelType.getAppType().getDefaultLabel();
            return lConf;
        }
    }
    
    
    /**
     * The whole share dialog: the usable channel items plus optional colours, texts and shared
     * message data. Built by parseFromJson or createDefaultSmartShareDialogConfiguration. The
     * public setters adjust appearance fields afterwards and return this for chaining.
     */
    public static final class NormeZoSmartShareConfiguration {
        /**
         * Top-level keys. "A" holds the array of item objects and "B" holds the optional UI and
         * metadata object.
         */
        static final String SMART_SHARE_DIALOG_CONF_CONTENT = "A";
        static final String SMART_SHARE_DIALOG_CONF_UI_AND_METADATA = "B";
                
        /**
         * Keys read only from the nested "B" object. Their letters overlap with the item keys, but
         * each set is looked up in a different JSON object, so there is no clash.
         */
        static final String SMART_SHARE_DIALOG_CONF_UI_BG_COLOR_CODE = "A";
        static final String SMART_SHARE_DIALOG_CONF_UI_BG_IMG_CODE = "B";
        static final String SMART_SHARE_DIALOG_CONF_UI_FONT_COLOR_CODE = "C";
        static final String SMART_SHARE_DIALOG_CONF_UI_BORDER_COLOR_CODE = "D";
        static final String SMART_SHARE_DIALOG_CONF_UI_MAIN_TITLE_CODE = "E";
        static final String SMART_SHARE_DIALOG_CONF_UI_MAIN_TITLE_COLOR_CODE = "F";        
        static final String SMART_SHARE_DIALOG_CONF_UI_MSG_TO_SHARE = "G";
        static final String SMART_SHARE_DIALOG_CONF_UI_MSG_TO_SHARE_ID = "H";
        static final String SMART_SHARE_DIALOG_CONF_UI_MSG_TO_SHARE_HASHTAG_IDS = "I";
        static final String SMART_SHARE_DIALOG_CONF_UI_SHARE_ALL_IMG_URL = "L";        
        static final String SMART_SHARE_DIALOG_CONF_UI_MAX_NUM_OF_ITEMS_IN_BAR_ROW = "J";
        static final String SMART_SHARE_DIALOG_CONF_UI_MSG_TO_SHARE_IMG_URL = "K";
                        
        /**
         * After parseFromJson this array holds only items with packageToActivate set, sorted by
         * position, and it is never empty. From createDefaultSmartShareDialogConfiguration it may
         * be empty.
         */
        private NormeZoSmartShareItemConfiguration[] items;
        
        /**
         * Colours default to 0 and receive NormeZoUtils.parseColor results when the "B" object is
         * present.
         */
        private int bgColor = 0;
        private byte[] bgImgUrl = null;        
        private int fontColor = 0;
        private int borderColor = 0;
        private byte[] mainTitle = null;
        private int maintTitleColor = 0;
        private byte[] shareAllItemImgUrl = null;
        /**
         * 0 is the lower bound the setter enforces. The parser stores the cast value as given.
         */
        private byte maxNumOfItemsInShareBar = 0;
        private byte[] msg;
        private long msgId;
        private long[] hashtagsIds;
        private byte[] msgImgToShareUrl;
        /**
         * Filled only when the "B" object gives a share image URL together with a non-zero message
         * id, and getLocalImagePath returns a non-empty path.
         */
        private byte[] msgImgToShareLocalFilePath;
        
        /**
         * Flow: parse each entry of "A", substituting defaults for broken ones; fall back to the
         * full default set if nothing survives; drop items with no usable package and sort the
         * rest; then apply the optional "B" metadata. Returns null on a null input, a missing or
         * empty "A", an empty result after filtering, or any exception.
         */
        static NormeZoSmartShareConfiguration parseFromJson(final JSONObject pConfiguration) {
            NormeZoSmartShareConfiguration result = null;
            if (pConfiguration == null) {
                return result;
            }
            
            try {
                JSONArray lSharingItemsArray = pConfiguration.optJSONArray(SMART_SHARE_DIALOG_CONF_CONTENT);
                // Returning null here means setSmartShareConfiguration stores null. The next
                // getSmartShareConfiguration call then builds the default configuration instead.
                if (lSharingItemsArray == null || lSharingItemsArray.length() == 0) {                    
                    return result;
                }
                
                List<NormeZoSmartShareItemConfiguration> confs = new ArrayList<NormeZoSmartShareItemConfiguration>();
                for (int i = 0; i < lSharingItemsArray.length(); i++) {
                    JSONObject lCurrItem = lSharingItemsArray.optJSONObject(i);
                    // Entries that are not JSON objects are logged with their index and skipped.
                    // They are not replaced by defaults.
                    if (lCurrItem == null) {
                        NormeZoLogger.innerErrorLog("[" + i + "]:" + pConfiguration.toString(), new Throwable());
                    }
                    else {
                        int lChannelTypeId = lCurrItem.optInt(NormeZoSmartShareItemConfiguration.SMART_SHARE_DIALOG_CONF_CONTENT_CHANNEL_TYPE);
                        // An invalid channel id drops the entry entirely, because no channel
                        // exists to build a default for. Contrast this with entries that pass this
                        // check but fail detailed parsing.
                        if ( !NormeZoAdvancedListener.NormeZoEventTypes.isValidType(lChannelTypeId) ) {
                            NormeZoLogger.innerErrorLog("[" + i + "]:[" + lChannelTypeId + "]:" + pConfiguration.toString(), new Throwable());
                        }
                        else {
                            
                            NormeZoSmartShareItemConfiguration lItemConf = NormeZoSmartShareItemConfiguration.parseFromJson(lCurrItem);
                            // Example: an entry with a valid channel but a negative position "B"
                            // parses to null, so the channel's default item takes its place and
                            // the channel still appears in the dialog.
                            if (lItemConf == null) {
                                NormeZoLogger.innerErrorLog("[" + i + "]:[" + lChannelTypeId + "]:" + pConfiguration.toString(), new Throwable());
                                lItemConf = NormeZoSmartShareItemConfiguration.createWithDefaultConfiguration(NormeZoEventTypes.getById(lChannelTypeId));
                            }
                            confs.add(lItemConf);
                        }
                    }
                }
                
                // Reached when every entry was skipped. Then every event type flagged as a
                // smart-share channel gets a default item instead.
                if (confs.isEmpty()) {
                    confs.addAll(generateDefaultShareItemsConf());
                }

                // The list can still be empty here only if no event type reports
                // isSmartShareChannel.
                if (confs.isEmpty()) {
                    NormeZoLogger.innerErrorLog(new Throwable());
                    return result;
                }
                else {
                    // Filtering may drop every item, for example when none of the requested apps
                    // is installed. That returns null rather than a configuration with zero items.
                    confs = filterInstalledSmartShareItems(confs);
                    if (confs == null || confs.isEmpty()) {
                        NormeZoLogger.innerErrorLog(new Throwable());
                        return result;
                    }
                }
                
                // The list is copied into an array in the sorted order that
                // filterInstalledSmartShareItems produced.
                result = new NormeZoSmartShareConfiguration();
                result.items = new NormeZoSmartShareItemConfiguration[confs.size()];
                for (int i = 0; i < confs.size(); i++) {
                    result.items[i] = confs.get(i);
                }
                
                // The UI block is optional. When it is missing or empty, colours stay 0 and texts,
                // URLs and message data stay null.
                final JSONObject lUiAndMetaData = pConfiguration.optJSONObject(SMART_SHARE_DIALOG_CONF_UI_AND_METADATA);
                if (lUiAndMetaData != null && lUiAndMetaData.length() > 0) {
                    // optString returns an empty string for a missing key, so parseColor receives
                    // "" when a colour is absent.
                    result.bgColor = NormeZoUtils.parseColor(lUiAndMetaData.optString(SMART_SHARE_DIALOG_CONF_UI_BG_COLOR_CODE));
                    final String lBGImgUrl = lUiAndMetaData.optString(SMART_SHARE_DIALOG_CONF_UI_BG_IMG_CODE);
                    if (TextUtils.isEmpty(lBGImgUrl)) {
                        result.bgImgUrl = null;
                    }
                    else {
                        // The background URL is decoded once here, so getBgImgUrl only converts
                        // the stored bytes back to a String.
                        result.bgImgUrl = NormeZoUtils.decodeUrl(lBGImgUrl);
                    }

                    final String lMainTitle = lUiAndMetaData.optString(SMART_SHARE_DIALOG_CONF_UI_MAIN_TITLE_CODE);
                    if (TextUtils.isEmpty(lMainTitle)) {
                        result.mainTitle = null;
                    }
                    else {
                        // The title is stored raw, without the formatMessage pass that
                        // NormeZoPageConf applies to its titles.
                        result.mainTitle = lMainTitle.getBytes();
                    }
                    result.borderColor = NormeZoUtils.parseColor(lUiAndMetaData.optString(SMART_SHARE_DIALOG_CONF_UI_BORDER_COLOR_CODE));
                    result.fontColor = NormeZoUtils.parseColor(lUiAndMetaData.optString(SMART_SHARE_DIALOG_CONF_UI_FONT_COLOR_CODE));
                    result.maintTitleColor = NormeZoUtils.parseColor(lUiAndMetaData.optString(SMART_SHARE_DIALOG_CONF_UI_MAIN_TITLE_COLOR_CODE));
                    String lMsg = lUiAndMetaData.optString(SMART_SHARE_DIALOG_CONF_UI_MSG_TO_SHARE);
                    if (!TextUtils.isEmpty(lMsg)) {
                        result.msg = lMsg.getBytes();
                    }
                    // Same rule as for items: 0 means no message id, and a local image path is
                    // only resolved when the id is non-zero.
                    result.msgId = lUiAndMetaData.optLong(SMART_SHARE_DIALOG_CONF_UI_MSG_TO_SHARE_ID, 0);
                    String lMsgImgUrl = lUiAndMetaData.optString(SMART_SHARE_DIALOG_CONF_UI_MSG_TO_SHARE_IMG_URL);
                    if (TextUtils.isEmpty(lMsgImgUrl)) {
                        result.msgImgToShareUrl = null;
                    }
                    else {
                        result.msgImgToShareUrl = lMsgImgUrl.getBytes();
                        if (result.msgId != 0) {
                            String lLocalFilePath = NormeZoUtils.getLocalImagePath(lMsgImgUrl, result.msgId);
                            if (!TextUtils.isEmpty(lLocalFilePath)) {
                                result.msgImgToShareLocalFilePath = lLocalFilePath.getBytes();
                            }
                        }
                    }
                    //HASHTAGS
                    JSONArray lHashtagsIdsArray = lUiAndMetaData.optJSONArray(SMART_SHARE_DIALOG_CONF_UI_MSG_TO_SHARE_HASHTAG_IDS);
                    if (lHashtagsIdsArray != null && lHashtagsIdsArray.length() > 0) {
                        result.hashtagsIds = new long[lHashtagsIdsArray.length()];
                        for (int i = 0; i < lHashtagsIdsArray.length(); i++) {
                            result.hashtagsIds[i] = lHashtagsIdsArray.optLong(i, 0);
                        }
                    }
                    
                    // No clamping happens here: a JSON value of -3 is stored as -3, whereas
                    // setMaxNumOfItemsInShareBar would store 0. Values outside the byte range
                    // wrap.
                    result.maxNumOfItemsInShareBar = (byte)lUiAndMetaData.optInt(SMART_SHARE_DIALOG_CONF_UI_MAX_NUM_OF_ITEMS_IN_BAR_ROW, 0);
                    
                    final String lShareAllItemImgUrl = lUiAndMetaData.optString(SMART_SHARE_DIALOG_CONF_UI_SHARE_ALL_IMG_URL);
                    if (TextUtils.isEmpty(lShareAllItemImgUrl)) {
                        result.shareAllItemImgUrl = null;
                    }
                    else {
                        result.shareAllItemImgUrl = NormeZoUtils.decodeUrl(lShareAllItemImgUrl);
                    }
                }
            }
            catch (Throwable t) {
                // Any failure discards the partly built object, so callers either get a complete
                // configuration or null.
                NormeZoLogger.innerErrorLog(t);
                result = null;
            }
            
            return result;
        }
        
        /**
         * Keeps an item if any of its requested packages is usable, records that package in the
         * item's packageToActivate field, and sorts the kept items by position. Items are changed
         * in place, so the returned list holds the same objects as the input list. An item with an
         * empty package array is dropped.
         */
        private static List<NormeZoSmartShareItemConfiguration> filterInstalledSmartShareItems(List<NormeZoSmartShareItemConfiguration> pItems) {
            final List<NormeZoSmartShareItemConfiguration> result = new ArrayList<NormeZoSmartShareItemConfiguration>();
            for (final NormeZoSmartShareItemConfiguration currItem : pItems) {
                for (final String pack : currItem.requestedPackages) {
                    final boolean success;
                    // For the app-rate channel, availability depends only on whether a rate intent
                    // can be built, not on the package name. The first listed package is therefore
                    // always the one recorded.
                    if (NormeZoAdvancedListener.NormeZoEventTypes.APP_RATE_CHANNEL.equals(currItem.channelType)) {
                        success = NormeZoUtils.getRateAppIntent() != null;
                    }
                    else {
                        success = NormeZoUtils.isPackageInstalled((Context) NormeZoSdk.getInstance().getContextReference().get(), pack);
                    }
                    if (success) {
                        // The loop breaks after the first match, so each item is added at most
                        // once. Example: with candidates ["p1","p2"] where only p2 is installed,
                        // packageToActivate becomes "p2".
                        currItem.packageToActivate = pack.getBytes();
                        result.add(currItem);
                        break;
                    }
                }
            }
                        
            if (!result.isEmpty()) {    
                // Ascending order by position. Example: items at positions 3, 1 and 2 come out as
                // 1, 2, 3.
                Collections.sort(result, new Comparator<NormeZoSmartShareItemConfiguration>() {
                    public int compare(NormeZoSmartShareItemConfiguration pL, NormeZoSmartShareItemConfiguration pR) {
                        return (pL.position < pR.position) ? -1 : 1;
                    }
                });
            }
            
            return result;
        }
                
        /**
         * Builds the dialog from every smart-share channel's defaults, keeping only the usable
         * ones. Returns null only when no smart-share channel exists or an exception is thrown.
         */
        static NormeZoSmartShareConfiguration createDefaultSmartShareDialogConfiguration() {
            NormeZoSmartShareConfiguration result = null;
            try {
                List<NormeZoSmartShareItemConfiguration> confs = new ArrayList<NormeZoSmartShareItemConfiguration>();
                confs.addAll(generateDefaultShareItemsConf());
                if (confs.isEmpty()) {
                    NormeZoLogger.innerErrorLog(new Throwable());
                    return result;
                }
                else {
                    confs = filterInstalledSmartShareItems(confs);
                    // Unlike parseFromJson, an empty filtered list still produces a configuration
                    // with zero items. Because that result is non-null, getSmartShareConfiguration
                    // caches it and does not rebuild it on later calls.
                    if (confs == null || confs.isEmpty()) {
                        NormeZoLogger.innerErrorLog(new Throwable());
                        if (confs == null) {
                            confs = Collections.emptyList();
                        }
                    }
                }
                result = new NormeZoSmartShareConfiguration();
                result.items = new NormeZoSmartShareItemConfiguration[confs.size()];
                for (int i = 0; i < confs.size(); i++) {
                    result.items[i] = confs.get(i);
                }
            }
            catch (Throwable t) {
                NormeZoLogger.innerErrorLog(t);
                result = null;
            }
            return result;
        }
        
        /**
         * One default item per event type flagged isSmartShareChannel, in the enum's declaration
         * order. The final order comes later from the position sort in
         * filterInstalledSmartShareItems.
         */
        static List<NormeZoSmartShareItemConfiguration> generateDefaultShareItemsConf() {
            final List<NormeZoSmartShareItemConfiguration> result = new ArrayList<NormeZoSmartShareItemConfiguration>();
            for (NormeZoAdvancedListener.NormeZoEventTypes item : NormeZoAdvancedListener.NormeZoEventTypes.values()) {
                if (item.isSmartShareChannel()) {
                    result.add(NormeZoSmartShareItemConfiguration.createWithDefaultConfiguration(item));
                }                
            }
            return result;
        }
        
        public NormeZoSmartShareItemConfiguration[] getItems() {
            return items;
        }

        public int getBgColor() {
            return bgColor;
        }
        
        /**
         * The setters return this so calls can be chained. Colour values are stored exactly as
         * given.
         */
        public NormeZoSmartShareConfiguration setBgColor(int pBgColor) {
            bgColor = pBgColor;
            return this;
        }

        /**
         * An empty byte array is treated like null, so callers see either a non-empty String or
         * null.
         */
        public String getBgImgUrl() {
            return bgImgUrl == null || bgImgUrl.length == 0 ? null : new String(bgImgUrl);
        }
        
        public String getShareAllItemImgUrl() {
            return shareAllItemImgUrl == null || shareAllItemImgUrl.length == 0 ? null : new String(shareAllItemImgUrl);
        }
        
        /**
         * Stores the string as given, with no decoding. parseFromJson, by contrast, stores the
         * output of decodeUrl.
         */
        public NormeZoSmartShareConfiguration setBgImgUrl(String pBgImgUrl) {
            if (TextUtils.isEmpty(pBgImgUrl)) {
                bgImgUrl = null;
            }
            else {
                bgImgUrl = pBgImgUrl.getBytes();
            }
            return this;
        }

        public int getFontColor() {
            return fontColor;
        }
        
        public NormeZoSmartShareConfiguration setFontColor(int pFontColor) {
            fontColor = pFontColor;
            return this;
        }

        public int getBorderColor() {
            return borderColor;
        }
        
        public NormeZoSmartShareConfiguration setBorderColor(int pBorderColor) {
            borderColor = pBorderColor;
            return this;
        }

        public String getMainTitle() {
            return mainTitle == null ? null : new String(mainTitle);
        }
        
        public NormeZoSmartShareConfiguration setMainTitle(String pMainTitle) {
            if (TextUtils.isEmpty(pMainTitle))  {
                this.mainTitle = null;
            }
            else {
                this.mainTitle = pMainTitle.getBytes();
            }
            return this;
        }

        public int getMaintTitleColor() {
            return maintTitleColor;
        }
        
        public NormeZoSmartShareConfiguration setMaintTitleColor(int pMaintTitleColor) {
            maintTitleColor = pMaintTitleColor;
            return this;
        }
        
        byte[] getMsg() {
            return msg;
        }
        
        long getMsgId() {
            return msgId;
        }
        
        long[] getHashtagsIds() {
            return hashtagsIds;
        }
        
        public byte getMaxNumOfItemsInShareBar() {
            return maxNumOfItemsInShareBar;
        }
        
        /**
         * Zero and negative inputs are stored as 0. Example: -3 becomes 0, while 4 is kept as 4.
         */
        public NormeZoSmartShareConfiguration setMaxNumOfItemsInShareBar(byte pMaxNumOfItemsInShareBar) {
            if (pMaxNumOfItemsInShareBar <= 0) {
                maxNumOfItemsInShareBar = 0;
            }
            else {
                maxNumOfItemsInShareBar = pMaxNumOfItemsInShareBar;
            }
            return this;
        }
        
        /**
         * Returns the internal array itself, not a copy.
         */
        public byte[] getMsgImgToShareLocalFilePath() {
            return msgImgToShareLocalFilePath;
        }
        
        byte[] getMsgImgToShareUrl() {
            return msgImgToShareUrl;
        }
    }    

    /**
     * A non-static inner class, so every instance is tied to an enclosing NormeZoConfiguration;
     * getUiConfByEventType creates them. Values come from two sources, parseFromJson and the
     * public setters. Each setter records its property code, and parseFromJson leaves any recorded
     * code untouched, so a developer's value wins whichever order the two calls happen in.
     */
    public class NormeZoPageConf {
                
        /**
         * Numeric property codes, matched against the "A" field of each entry in the JSON "B"
         * array and recorded by the setters. The value -1 is used only to mark uiTemplateId, which
         * comes from the top-level "C" field rather than from an entry.
         */
        private static final long INTERNAL_UI_TEMPLATE_ID =             -1;
        private static final long SHOW_TOP_ICON_CODE =                   1;
        private static final long TOP_ICON_DRAWABLE_NAME =               2;
        private static final long MAIN_TITLE =                           3;
        private static final long MAIN_TITLE_TEXT_COLOR =               27;
        private static final long SECONDARY_TITLE =                      4;
        private static final long SECONDARY_TITLE_TEXT_COLOR =          28;        
        private static final long HEADER_BG_COLOR =                      5;
        private static final long BODY_BG_COLOR =                       22;
        private static final long DEFAULT_TEXT_COLOR =                  26;
        private static final long OPTION1_TEXT =                         6;
        private static final long OPTION1_TEXT_COLOR =                  18;
        private static final long OPTION1_BTN_BG_COLOR =                15;
        private static final long OPTION1_TEXT_IS_BOLD =                 7;
        private static final long OPTION1_TEXT_SHOW_ICON =               8;
        private static final long OPTION2_IND_SHOW =                    11;
        private static final long OPTION2_TEXT_IS_BOLD =                10;
        private static final long OPTION2_TEXT =                         9;
        private static final long OPTION2_BG_COLOR =                    16;
        private static final long OPTION2_TEXT_COLOR =                  19;
        private static final long OPTION3_TEXT_IS_BOLD =                13;
        private static final long OPTION3_IND_SHOW =                    14;
        private static final long OPTION3_TEXT =                        12;
        private static final long OPTION3_BG_COLOR =                    17;
        private static final long OPTION3_TEXT_COLOR =                  20;
        private static final long SELECTION_COLOR =                     21;
        private static final long OPTION_SEPARATOR_TEXT =               25;
        private static final long OPTION1_DRAWABLE_NAME =               23;
        private static final long OPTION2_DRAWABLE_NAME =               24;        
                
        /**
         * Layout ids exposed to callers. uiTemplateId starts as UI_TEMPLATE_NOT_SPECIFIED until
         * the JSON or setUiTemplateId supplies one.
         */
        public static final byte UI_TEMPLATE_NOT_SPECIFIED = -1;
        public static final byte UI_TEMPLATE_THREE_BUTTONS_STYLE_1 = 1;
        public static final byte UI_TEMPLATE_TWO_BUTTONS_STYLE_1 = 2;
        public static final byte UI_TEMPLATE_THREE_BUTTONS_STYLE_2 = 3;
        public static final byte UI_TEMPLATE_TWO_BUTTONS_STYLE_2 = 4;

                
        /**
         * When false, parseFromJson returns false without touching any field, including confId.
         */
        private boolean allowNormeZoCustomization = true;
        
        /**
         * 0 until a parse finds an "id" field. It is set even when no UI entry applies.
         */
        private long confId = 0;
        private byte uiTemplateId = UI_TEMPLATE_NOT_SPECIFIED;
        private boolean showTopIcon = true;
        private byte[] topIconDrawableUrl;
        private byte[] mainTitle;
        private int mainTitleTextColor = 0;
        private byte[] secondaryTitle;
        private int secondaryTitleTextColor = 0;
        private int headerBGColor = 0;
        private int selectionBGColor = 0;
        private int bodyBGColor = 0;
        private int defaultTextColor = 0;

        private byte[] option1BtnText;
        /**
         * Initial defaults: option 1 is bold and shows its icon, options 2 and 3 are not bold, and
         * every button is shown.
         */
        private boolean option1BtnTextIsBold = true;
        private boolean option1BtnTextShowIcon = true;
        private int option1BtnTextColor = 0;
        private int option1BtnBGColor = 0;
        
        private byte[] option2BtnText;
        private boolean option2BtnTextIsBold = false;
        private boolean showOption2Btn = true;
        private int option2BtnTextColor = 0;
        private int option2BtnBGColor = 0;
        
        private byte[] option3BtnText;
        private boolean option3BtnTextIsBold = false;
        private boolean showOption3Btn = true;
        private int option3BtnTextColor = 0;
        private int option3BtnBGColor = 0;
        
        private byte[] optionsSeparatorText;
        
        private byte[] option1BtnDrawableUrl;
        private byte[] option2BtnDrawableUrl;
        
        /**
         * Like every setter here except setAllowNormeZoCustomization, it records its code so later
         * JSON parses leave this value alone.
         */
        public final NormeZoPageConf setDefaultTextColor(int defaultTextColor) {
            this.defaultTextColor = defaultTextColor;
            updatePropertyChangedByUser(DEFAULT_TEXT_COLOR);
            return this;
        }
        
        long getConfId() {
            return confId;
        }
        
        /**
         * Applies one JSON UI definition. It returns true once "id" and "B" are present and the
         * loop completes, even if no entry matched a known code. It returns false when
         * customization is disabled, a required key is missing, or an exception interrupts
         * parsing.
         */
        boolean parseFromJson(final JSONObject metaData) {
            boolean result = false;
            try {                
                // getJSONArray throws if "B" is not an array. The exception is caught, the method
                // returns false, and confId keeps its previous value.
                if (allowNormeZoCustomization && metaData != null && metaData.has("id") && metaData.has("B")) {                    
                    final JSONArray lUIConfs = metaData.getJSONArray("B");
                    
                    // confId is assigned before the entry loop, so a failure partway through
                    // leaves the new id alongside only the entries applied so far.
                    confId = metaData.getLong("id");
                    
                    // A missing "C" or a value of 0 leaves the current template. A template chosen
                    // through setUiTemplateId is never replaced.
                    if (metaData.has("C") && metaData.optInt("C") != 0) {
                        if (propertiesChangedByUser == null || !propertiesChangedByUser.contains(INTERNAL_UI_TEMPLATE_ID)) {
                            uiTemplateId = (byte)metaData.getInt("C");
                        }
                    }
                    
                    for (int i = 0; i < lUIConfs.length(); i++) {                        
                        final JSONObject currJsonObject = lUIConfs.getJSONObject(i);
                        // Entries lacking "A" or "B" are skipped. A non-object element makes
                        // getJSONObject throw, which ends the whole loop through the catch.
                        if (currJsonObject != null && currJsonObject.has("A") && currJsonObject.has("B")) {
                            final long lCurrCode = currJsonObject.getLong("A");
                            final String lCurrCodeVal = currJsonObject.getString("B");
                            
                            // Example: after setMainTitle("Hi") has recorded code 3, an entry
                            // {"A":3,"B":"Hello"} is ignored, while {"A":5,"B":...} still sets the
                            // header colour. Codes that match no branch below are ignored.
                            if (propertiesChangedByUser == null || !propertiesChangedByUser.contains(lCurrCode)) {
                                if (lCurrCode == SHOW_TOP_ICON_CODE) {
                                    showTopIcon = NormeZoUtils.parseBoolean(lCurrCodeVal);
                                }
                                else if (lCurrCode == TOP_ICON_DRAWABLE_NAME) {
                                    topIconDrawableUrl = NormeZoUtils.decodeUrl(lCurrCodeVal);
                                }
                                else if (lCurrCode == MAIN_TITLE) {
                                    // Both titles pass through formatMessage. Option texts and the
                                    // separator text are stored raw.
                                    mainTitle = NormeZoUtils.formatMessage(lCurrCodeVal).getBytes();
                                }
                                else if (lCurrCode == MAIN_TITLE_TEXT_COLOR) {
                                    mainTitleTextColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                                else if (lCurrCode == SECONDARY_TITLE) {
                                    secondaryTitle = NormeZoUtils.formatMessage(lCurrCodeVal).getBytes();
                                }
                                else if (lCurrCode == SECONDARY_TITLE_TEXT_COLOR) {
                                    secondaryTitleTextColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                                else if (lCurrCode == HEADER_BG_COLOR) {
                                    headerBGColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                                else if (lCurrCode == BODY_BG_COLOR) {
                                    bodyBGColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION1_TEXT) {
                                    option1BtnText = lCurrCodeVal.getBytes();
                                }
                                else if (lCurrCode == OPTION1_TEXT_COLOR) {
                                    option1BtnTextColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION1_BTN_BG_COLOR) {
                                    option1BtnBGColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION1_TEXT_IS_BOLD) {
                                    option1BtnTextIsBold = NormeZoUtils.parseBoolean(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION1_TEXT_SHOW_ICON) {
                                    option1BtnTextShowIcon = NormeZoUtils.parseBoolean(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION2_IND_SHOW) {
                                    showOption2Btn = NormeZoUtils.parseBoolean(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION2_TEXT_IS_BOLD) {
                                    option2BtnTextIsBold = NormeZoUtils.parseBoolean(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION2_TEXT) {
                                    option2BtnText = lCurrCodeVal.getBytes();
                                }
                                else if (lCurrCode == OPTION2_BG_COLOR) {
                                    option2BtnBGColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION2_TEXT_COLOR) {
                                    option2BtnTextColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION3_TEXT_IS_BOLD) {
                                    option3BtnTextIsBold = NormeZoUtils.parseBoolean(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION3_IND_SHOW) {
                                    showOption3Btn = NormeZoUtils.parseBoolean(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION3_TEXT) {
                                    option3BtnText = lCurrCodeVal.getBytes();
                                }
                                else if (lCurrCode == OPTION3_BG_COLOR) {
                                    option3BtnBGColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION3_TEXT_COLOR) {
                                    option3BtnTextColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                                else if (lCurrCode == SELECTION_COLOR) {
                                    selectionBGColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                                else if (lCurrCode == OPTION_SEPARATOR_TEXT) {
                                    optionsSeparatorText = lCurrCodeVal.getBytes();
                                }
                                else if (lCurrCode == OPTION1_DRAWABLE_NAME) {
                                    option1BtnDrawableUrl = NormeZoUtils.decodeUrl(lCurrCodeVal);                                    
                                }
                                else if (lCurrCode == OPTION2_DRAWABLE_NAME) {
                                    option2BtnDrawableUrl = NormeZoUtils.decodeUrl(lCurrCodeVal);
                                }
                                else if (lCurrCode == DEFAULT_TEXT_COLOR) {
                                    defaultTextColor = NormeZoUtils.parseColor(lCurrCodeVal);
                                }
                            }
                        }
                    }
                    // Reached after the whole array has been read. Unknown or developer-owned
                    // codes do not affect the result.
                    result = true;
                }
            }
            catch (Throwable t) {
                NormeZoLogger.innerErrorLog(t);
            }
            return result;
        }
        
        /**
         * Lazily created set of codes a setter has touched. Nothing in this class removes entries,
         * so once set, a property keeps its developer value for the lifetime of this instance.
         */
        private Set<Long> propertiesChangedByUser;
        protected void updatePropertyChangedByUser(long pPropertyKey) {
            if (propertiesChangedByUser == null) {
                propertiesChangedByUser = new HashSet<Long>();
            }
            propertiesChangedByUser.add(pPropertyKey);
        }
        
        public int getDefaultSelectedBackgroundColor() {
            return selectionBGColor;
        }

        public final boolean isShowTopIcon() {
            return showTopIcon;
        }

        public final String getTopIconDrawableUrl() {
            return topIconDrawableUrl == null ? null : new String(topIconDrawableUrl);
        }        

        public final String getMainTitle() {
            return mainTitle == null ? null : new String(mainTitle);
        }

        public final String getSecondaryTitle() {
            return secondaryTitle == null ? null : new String(secondaryTitle);
        }

        public final int getHeaderBGColor() {
            return headerBGColor;
        }
        
        public final int getBodyBGColor() {
            return bodyBGColor;
        }
        
        public NormeZoPageConf setOption1BtnBGColor(int pOption1BtnBGColor) {
            option1BtnBGColor = pOption1BtnBGColor;
            updatePropertyChangedByUser(OPTION1_BTN_BG_COLOR);
            return this;
        }

        /**
         * An empty string stores null but still records the code. That keeps the JSON from later
         * filling the text, so the field stays null.
         */
        public NormeZoPageConf setOption1BtnText(String pOption1Text) {
            if (TextUtils.isEmpty(pOption1Text)) {
                option1BtnText = null;
            }
            else {
                option1BtnText = pOption1Text.getBytes();
            }
            updatePropertyChangedByUser(OPTION1_TEXT);
            return this;
        }
        
        public NormeZoPageConf setOption1BtnTextColor(int pOption1TextColor) {
            option1BtnTextColor = pOption1TextColor;
            updatePropertyChangedByUser(OPTION1_TEXT_COLOR);
            return this;
        }
        
        public NormeZoPageConf setOption1BtnTextIsBold(boolean pOption1TextIsBold) {
            option1BtnTextIsBold = pOption1TextIsBold;
            updatePropertyChangedByUser(OPTION1_TEXT_IS_BOLD);
            return this;
        }
        
        public NormeZoPageConf setOption1BtnTextShowIcon(boolean pOption1TextShowIcon) {
            option1BtnTextShowIcon = pOption1TextShowIcon;
            updatePropertyChangedByUser(OPTION1_TEXT_SHOW_ICON);
            return this;
        }
        
        public NormeZoPageConf setOption2BtnBGColor(int pOption2BtnBGColor) {
            option2BtnBGColor = pOption2BtnBGColor;
            updatePropertyChangedByUser(OPTION2_BG_COLOR);
            return this;
        }
        
        public NormeZoPageConf setOption2BtnTextColor(int pOption2TextColor) {
            option2BtnTextColor = pOption2TextColor;
            updatePropertyChangedByUser(OPTION2_TEXT_COLOR);
            return this;
        }
        
        public NormeZoPageConf setOption2BtnText(String pOption2Text) {
            if (TextUtils.isEmpty(pOption2Text)) {
                option2BtnText = null;
            }
            else {
                option2BtnText = pOption2Text.getBytes();
            }
            updatePropertyChangedByUser(OPTION2_TEXT);
            return this;
        }
        
        public NormeZoPageConf setOption2BtnTextIsBold(boolean pOption2TextIsBold) {
            option2BtnTextIsBold = pOption2TextIsBold;
            updatePropertyChangedByUser(OPTION2_TEXT_IS_BOLD);
            return this;
        }
                
        public NormeZoPageConf setOption3BtnBGColor(int pOption3BtnBGColor) {
            option3BtnBGColor = pOption3BtnBGColor;
            updatePropertyChangedByUser(OPTION3_BG_COLOR);
            return this;
        }
        
        public NormeZoPageConf setOption3BtnTextColor(int pOption3TextColor) {
            option3BtnTextColor = pOption3TextColor;
            updatePropertyChangedByUser(OPTION3_TEXT_COLOR);
            return this;
        }
        
        public NormeZoPageConf setOption3BtnText(String pOption3Text) {
            if (TextUtils.isEmpty(pOption3Text)) {
                option3BtnText = null;
            }
            else {
                option3BtnText = pOption3Text.getBytes();
            }
            updatePropertyChangedByUser(OPTION3_TEXT);
            return this;
        }

        public NormeZoPageConf setOption3BtnTextIsBold(boolean pOption3TextIsBold) {
            option3BtnTextIsBold = pOption3TextIsBold;
            updatePropertyChangedByUser(OPTION3_TEXT_IS_BOLD);
            return this;
        }
        
        public NormeZoPageConf setShowOption2Btn(boolean pShowOption2Btn) {
            showOption2Btn = pShowOption2Btn;
            updatePropertyChangedByUser(OPTION2_IND_SHOW);
            return this;
        }
        
        public NormeZoPageConf setShowOption3Btn(boolean pShowOption3Btn) {
            showOption3Btn = pShowOption3Btn;
            updatePropertyChangedByUser(OPTION3_IND_SHOW);
            return this;
        }
        
        public final String getOptionsSeparatorText() {
            return optionsSeparatorText == null ? null : new String(optionsSeparatorText);
        }
        
        public final String getOption1BtnDrawableUrl() {
            return option1BtnDrawableUrl == null ? null : new String(option1BtnDrawableUrl);
        }
    
        public final NormeZoPageConf setOption1BtnDrawable(String pOption1BtnDrawable) {
            if (TextUtils.isEmpty(pOption1BtnDrawable)) {
                option1BtnDrawableUrl = null;
            }
            else {
                option1BtnDrawableUrl = pOption1BtnDrawable.getBytes();
            }
            updatePropertyChangedByUser(OPTION1_DRAWABLE_NAME);
            return this;
        }
        
        public final String getOption2BtnDrawableUrl() {
            return option2BtnDrawableUrl == null ? null : new String(option2BtnDrawableUrl);
        }
    
        public final NormeZoPageConf setOption2BtnDrawable(String pOption2BtnDrawable) {
            if (TextUtils.isEmpty(pOption2BtnDrawable)) {
                option2BtnDrawableUrl = null;
            }
            else {
                option2BtnDrawableUrl = pOption2BtnDrawable.getBytes();
            }
            updatePropertyChangedByUser(OPTION2_DRAWABLE_NAME);
            return this;
        }

        public int getDefaultTextColor() {
            return defaultTextColor;
        }
        
        /**
         * Records no property code. It only affects the next parseFromJson call; values already
         * applied stay as they are.
         */
        public final NormeZoPageConf setAllowNormeZoCustomization(boolean allowNormeZoCustomization) {
            this.allowNormeZoCustomization = allowNormeZoCustomization;
            return this;
        }
        
        /**
         * Writes the same field and records the same code as setSelectionBGColor, so the two
         * setters are interchangeable.
         */
        public final NormeZoPageConf setDefaultSelectedBackgroundColor(int defaultSelectedBackgroundColor) {
            this.selectionBGColor = defaultSelectedBackgroundColor;
            updatePropertyChangedByUser(SELECTION_COLOR);
            return this;
        }

        public final NormeZoPageConf setShowTopIcon(boolean showTopIcon) {
            this.showTopIcon = showTopIcon;
            updatePropertyChangedByUser(SHOW_TOP_ICON_CODE);
            return this;
        }
        
        public final NormeZoPageConf setTopIconDrawable(String topIconDrawable) {
            if (TextUtils.isEmpty(topIconDrawable)) {
                topIconDrawableUrl = null;
            }
            else {
                topIconDrawableUrl = topIconDrawable.getBytes();
            }            
            updatePropertyChangedByUser(TOP_ICON_DRAWABLE_NAME);
            return this;
        }

        public final NormeZoPageConf setMainTitle(String mainTitle) {
            if (TextUtils.isEmpty(mainTitle)) {
                this.mainTitle = null;
            }
            else {
                this.mainTitle = mainTitle.getBytes();
            }
            updatePropertyChangedByUser(MAIN_TITLE);
            return this;
        }

        public final NormeZoPageConf setSecondaryTitle(String secondaryTitle) {
            if (TextUtils.isEmpty(secondaryTitle)) {
                this.secondaryTitle = null;
            }
            else {            
                this.secondaryTitle = secondaryTitle.getBytes();
            }
            updatePropertyChangedByUser(SECONDARY_TITLE);
            return this;
        }
        
        public final NormeZoPageConf setHeaderBGColor(int headerBGColor) {
            this.headerBGColor = headerBGColor;
            updatePropertyChangedByUser(HEADER_BG_COLOR);
            return this;
        }
        
        public final NormeZoPageConf setBodyBGColor(int bodyBGColor) {
            this.bodyBGColor = bodyBGColor;
            updatePropertyChangedByUser(BODY_BG_COLOR);
            return this;
        }

        public final NormeZoPageConf setMainTitleTextColor(int color) {
            mainTitleTextColor = color;
            updatePropertyChangedByUser(MAIN_TITLE_TEXT_COLOR);
            return this;
        }

        public final NormeZoPageConf setSecondaryTitleTextColor(int color) {
            secondaryTitleTextColor = color;
            updatePropertyChangedByUser(SECONDARY_TITLE_TEXT_COLOR);
            return this;
        }

        public final NormeZoPageConf setOptionsSeparatorText(String text) {
            if (TextUtils.isEmpty(text)) {
                optionsSeparatorText = null;
            }
            else {                
                optionsSeparatorText = text.getBytes();
            }
            updatePropertyChangedByUser(OPTION_SEPARATOR_TEXT);
            return this;
        }

        public int getMainTitleTextColor() {
            return mainTitleTextColor;
        }

        public int getSecondaryTitleTextColor() {
            return secondaryTitleTextColor;
        }
        
        public final int getSelectionBGColor() {
            return selectionBGColor;
        }
        
        public final NormeZoPageConf setSelectionBGColor(int selectionBGColor) {
            this.selectionBGColor = selectionBGColor;
            updatePropertyChangedByUser(SELECTION_COLOR);
            return this;
        }

        public final String getOption1BtnText() {
            return option1BtnText == null ? null : new String(option1BtnText);
        }

        public final boolean isOption1BtnTextIsBold() {
            return option1BtnTextIsBold;
        }

        public final boolean isOption1BtnTextShowIcon() {
            return option1BtnTextShowIcon;
        }

        public final int getOption1BtnTextColor() {
            return option1BtnTextColor;
        }

        public final int getOption1BtnBGColor() {
            return option1BtnBGColor;
        }

        public final String getOption2BtnText() {
            return option2BtnText == null ? null : new String(option2BtnText);
        }

        public final boolean isOption2BtnTextIsBold() {
            return option2BtnTextIsBold;
        }

        public final boolean isShowOption2Btn() {
            return showOption2Btn;
        }

        public final int getOption2BtnTextColor() {
            return option2BtnTextColor;
        }

        public final int getOption2BtnBGColor() {
            return option2BtnBGColor;
        }

        public final String getOption3BtnText() {
            return option3BtnText == null ? null : new String(option3BtnText);
        }

        public final boolean isOption3BtnTextIsBold() {
            return option3BtnTextIsBold;
        }

        public final boolean isShowOption3Btn() {
            return showOption3Btn;
        }

        public final int getOption3BtnTextColor() {
            return option3BtnTextColor;
        }
        
        public final int getOption3BtnBGColor() {
            return option3BtnBGColor;
        }

        public byte getUITemplateId() {
            return uiTemplateId;
        }

        /**
         * Recorded under the internal -1 code, which parseFromJson checks before applying "C".
         */
        public final NormeZoPageConf setUiTemplateId(byte uiTemplateId) {
            this.uiTemplateId = uiTemplateId;
            updatePropertyChangedByUser(INTERNAL_UI_TEMPLATE_ID);
            return this;
        }
        
        /**
         * Each image is requested in its own try block, so a failure on one URL does not stop the
         * others. The URLs are the decoded JSON values, or the raw strings given to the setters,
         * and both size arguments are passed as 0.
         */
        void prefetchNetworkDrawables() {
            try {
                if (!TextUtils.isEmpty(getTopIconDrawableUrl())) {
                    NormeZoSdk.getInstance().getImageLoader().loadImage(getTopIconDrawableUrl(), 0, 0);
                }
            }
            catch (Throwable t) {
                NormeZoLogger.innerErrorLog(t);
            }

            try {
                if (!TextUtils.isEmpty(getOption1BtnDrawableUrl())) {
                    NormeZoSdk.getInstance().getImageLoader().loadImage(getOption1BtnDrawableUrl(), 0, 0);
                }
            }
            catch (Throwable t) {
                NormeZoLogger.innerErrorLog(t);
            }

            try {
                if (!TextUtils.isEmpty(getOption2BtnDrawableUrl())) {
                    NormeZoSdk.getInstance().getImageLoader().loadImage(getOption2BtnDrawableUrl(), 0, 0);
                }
            }
            catch (Throwable t) {
                NormeZoLogger.innerErrorLog(t);
            }
        }
    }
        
    /**
     * Created lazily under uiConfLock. Holds at most one NormeZoPageConf per event type.
     */
    private Map<NormeZoEventTypes, NormeZoPageConf> uiConf;
    
    /**
     * Rebuilt from scratch by each parseChannelToPackageMapping call. It stays null when no entry
     * with packages was found.
     */
    private Map<NormeZoEventTypes, List<String>> channelToPackagesMapping;
    /**
     * Maps each channel to its templates, each template with its rule list.
     * parseSecondPhaseConfiguration stores one template per channel, while the public setter
     * accepts any map.
     */
    private Map<NormeZoEventTypes, Map<NormeZoSecondPhaseDialogConfiguration, List<NormeZoRuleActionConfiguration>>> secondPhaseDialogConfiguration;
    
    private byte[] supportEmail = null;
    private byte[] appName = null;
    private boolean isRtl = false;
    /**
     * At most one of these two references is non-null after setOnEventResultListener. Context
     * listeners go in the weak one and all other listeners in the hard one.
     */
    private NormeZoOnEventResultListener onEventResultListenerHardReference = null;
    private WeakReference<NormeZoOnEventResultListener> onEventResultListenerWeakReference = null;
    private byte[] shareAppUrl = null;    
    private NormeZoSmartShareConfiguration smartShareConfiguration = null;
    
    /**
     * These locks guard only uiConf and smartShareConfiguration. The other fields are read and
     * written without synchronization.
     */
    private Object uiConfLock = new Object();
    private Object smartShareConfLock = new Object();
    
    /**
     * The only volatile field, so a change to it is visible across threads without locking.
     */
    private volatile boolean monitorUserFeedback = false;
    /**
     * Once a developer sets the support email, setRemoteSupportEmail no longer applies remote
     * values.
     */
    private boolean supportEmailChangedByDeveloper = false;
    /**
     * Stored and returned unchanged; this class never interprets its bits.
     */
    private int analyticsReportToSendMask = 0;
    private boolean enablePublicLogging = false;
    private boolean useLogoWatermark = true;
    private boolean generateSecureUserId = false;
    private boolean enableHttpFallback = true; 
    
    NormeZoConfiguration() { }
    
    /**
     * Builds the default configuration on first use. If that returns null, after an exception or
     * when no smart-share channel exists, every later call tries again. A configuration with zero
     * items is cached.
     */
    public NormeZoSmartShareConfiguration getSmartShareConfiguration() {
        synchronized (smartShareConfLock) {
            if (smartShareConfiguration == null) {
                smartShareConfiguration = NormeZoSmartShareConfiguration.createDefaultSmartShareDialogConfiguration();
            }
            return smartShareConfiguration;
        }
    }
    
    /**
     * A null input resets to the default configuration. Otherwise the parse result is stored even
     * when it is null, and the next getSmartShareConfiguration call replaces that null with the
     * default.
     */
    void setSmartShareConfiguration(final JSONObject pSmartShareConf) {
        try {
            synchronized (smartShareConfLock) {
                if (pSmartShareConf == null) {
                    smartShareConfiguration = NormeZoSmartShareConfiguration.createDefaultSmartShareDialogConfiguration();
                }
                else {
                    smartShareConfiguration = NormeZoSmartShareConfiguration.parseFromJson(pSmartShareConf);
                }
            }
        }
        catch (Throwable t) {
            NormeZoLogger.innerErrorLog(t);
        }
    }
    
    /**
     * Reads entries with an "id" channel and an "A" package array. Each entry has its own try
     * block, so one malformed entry is logged together with the whole array and the loop moves on
     * to the next.
     */
    void parseChannelToPackageMapping(final JSONArray packagesJsonList) {
        // Cleared first, so every call fully replaces the earlier mapping. A null or empty input
        // leaves the mapping null.
        channelToPackagesMapping = null;
        if (packagesJsonList == null || packagesJsonList.length() == 0) {
            return;
        }
        
        for (int i = 0; i < packagesJsonList.length(); i++) {
            try {
                final JSONObject currList = packagesJsonList.optJSONObject(i);
                if (currList != null) {
                    // getInt throws when "id" is missing or not numeric. The catch below handles
                    // that for this entry only.
                    final int lChannelTypeInt = currList.getInt("id");
                    if ( !NormeZoAdvancedListener.NormeZoEventTypes.isValidType(lChannelTypeInt) ) {
                        NormeZoLogger.innerErrorLog(String.valueOf(lChannelTypeInt), new Throwable());
                    }
                    else {
                        final NormeZoEventTypes channelType = NormeZoEventTypes.getById(lChannelTypeInt);
                        final JSONArray jsonArray = currList.optJSONArray("A");                            
                        
                        // A channel whose "A" array is missing or empty is not added, so
                        // getPackagesMapping returns null for it.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            final List<String> currPackagesList = new ArrayList<String>(jsonArray.length());
                            for (int j = 0; j < jsonArray.length(); j++) {
                                // Inserting at index j appends, because the list grows one element
                                // per iteration in order.
                                currPackagesList.add(j, jsonArray.optString(j));
                            }
                            if (channelToPackagesMapping == null) {
                                channelToPackagesMapping = new HashMap<NormeZoAdvancedListener.NormeZoEventTypes, List<String>>();
                            }
                            // When two entries name the same channel, the later one replaces the
                            // earlier one.
                            channelToPackagesMapping.put(channelType, currPackagesList);
                        }
                    }
                }
            }
            catch (Throwable t) {
                NormeZoLogger.innerErrorLog(packagesJsonList.toString(), t);
            }
        }
    }
    
    List<String> getPackagesMapping(final NormeZoEventTypes channelType) {        
        return channelToPackagesMapping == null ? null : channelToPackagesMapping.get(channelType);
    }
    
    /**
     * Returns null when nothing has been configured, either for this channel or at all.
     */
    public Map<NormeZoSecondPhaseDialogConfiguration, List<NormeZoRuleActionConfiguration>> getSecondPhaseDialogConfiguration(NormeZoEventTypes channelType) {
        return secondPhaseDialogConfiguration == null ? null : secondPhaseDialogConfiguration.get(channelType);
    }
    
    /**
     * Replaces whatever map the channel had before, creating the outer map on first use. No lock
     * is taken.
     */
    public void setSecondPhaseDialogConfiguration(final NormeZoAdvancedListener.NormeZoEventTypes channelType, final Map<NormeZoSecondPhaseDialogConfiguration, List<NormeZoRuleActionConfiguration>> secondPhaseDialogConfiguration) {
        if (this.secondPhaseDialogConfiguration == null) {
            this.secondPhaseDialogConfiguration = new HashMap<NormeZoAdvancedListener.NormeZoEventTypes, Map<NormeZoSecondPhaseDialogConfiguration,List<NormeZoRuleActionConfiguration>>>();
        }
        this.secondPhaseDialogConfiguration.put(channelType, secondPhaseDialogConfiguration);
    }
    
    /**
     * Two passes: templates from "S" are grouped by channel, then rules from "T" are attached to
     * their template by id. Channels left with a template that has no rules are removed. An
     * exception, including one from a null argument, is logged and can leave the map partly built.
     */
    void parseSecondPhaseConfiguration(final JSONObject sdkConfiguration) {
        try {
            // Cleared before parsing, so the result reflects only this call's JSON. If "S" is
            // missing or empty, the map stays null.
            if (secondPhaseDialogConfiguration != null) {
                secondPhaseDialogConfiguration = null;
            }

            final JSONArray secondPhaseUIArray = sdkConfiguration.optJSONArray("S");
            if (secondPhaseUIArray != null && secondPhaseUIArray.length() != 0) {
                // Indexes each accepted template by its id so that rules in the second pass can
                // find their parent.
                final SparseArray<NormeZoSecondPhaseDialogConfiguration> templatesRef = new SparseArray<NormeZoSecondPhaseDialogConfiguration>();
                for (int i = 0; i < secondPhaseUIArray.length(); i++) {
                    final JSONObject currtemplateJson = secondPhaseUIArray.getJSONObject(i);
                    final NormeZoSecondPhaseDialogConfiguration currTemplate = NormeZoSecondPhaseDialogConfiguration.parse(currtemplateJson);
                    if (currTemplate != null) {
                        if (secondPhaseDialogConfiguration == null) {
                            secondPhaseDialogConfiguration = new HashMap<NormeZoAdvancedListener.NormeZoEventTypes, Map<NormeZoSecondPhaseDialogConfiguration,List<NormeZoRuleActionConfiguration>>>();
                        }
                        // The first template for a channel wins. Later ones are logged and never
                        // indexed in templatesRef, so any rules that point at them are logged as
                        // orphans in the next pass.
                        if (secondPhaseDialogConfiguration.containsKey(currTemplate.getChannelType())) {
                            NormeZoLogger.innerErrorLog(secondPhaseUIArray.toString(), new Throwable());
                        }
                        else {
                            secondPhaseDialogConfiguration.put(currTemplate.getChannelType(), new HashMap<NormeZoSecondPhaseDialogConfiguration, List<NormeZoRuleActionConfiguration>>());                            
                            secondPhaseDialogConfiguration.get(currTemplate.getChannelType()).put(currTemplate, new ArrayList<NormeZoRuleActionConfiguration>());
                            templatesRef.put(currTemplate.getId(), currTemplate);
                        }
                    }                    
                }
                
                final JSONArray rulesArray = sdkConfiguration.optJSONArray("T");
                if (rulesArray != null && rulesArray.length() != 0) {
                    for (int k = 0; k < rulesArray.length(); k++) {
                        final JSONObject currRuleJson = rulesArray.optJSONObject(k);                        
                        final NormeZoRuleActionConfiguration currRule = NormeZoRuleActionConfiguration.parse(currRuleJson);
                        
                        // A rule that fails to parse is skipped without logging.
                        if (currRule == null) {
                            continue;
                        }
                        
                        // Example: a rule naming template 12 is attached only if a template with
                        // id 12 was accepted. Otherwise its id and the template id are logged and
                        // the rule is dropped.
                        final NormeZoSecondPhaseDialogConfiguration parentTemplate = templatesRef.get(currRule.getSecondPhaseUIDialogTemplateId());
                        if (parentTemplate == null) {
                            NormeZoLogger.innerErrorLog(String.format("[%d][%d]", currRule.getId(), currRule.getSecondPhaseUIDialogTemplateId()), new Throwable());
                        }
                        else {
                            secondPhaseDialogConfiguration.get(parentTemplate.getChannelType()).get(parentTemplate).add(currRule);
                        }
                    }
                    
                    // Channels are collected first and removed after the loop, because removing
                    // from a HashMap while iterating its entrySet throws
                    // ConcurrentModificationException. A channel can be listed more than once, and
                    // removing a key that is already gone does nothing.
                    List<NormeZoEventTypes> channelsToCleanIfNecessary = new ArrayList<NormeZoAdvancedListener.NormeZoEventTypes>();
                    // Remove channels that have no templates or a template without triggers
                    for (Map.Entry<NormeZoEventTypes, Map<NormeZoSecondPhaseDialogConfiguration, List<NormeZoRuleActionConfiguration>>> channels : secondPhaseDialogConfiguration.entrySet()) {
                        final Map<NormeZoSecondPhaseDialogConfiguration, List<NormeZoRuleActionConfiguration>> currChannelTemplates = channels.getValue();
                        if (currChannelTemplates == null || currChannelTemplates.isEmpty()) {
                            channelsToCleanIfNecessary.add(channels.getKey());                            
                        }
                        
                        for (Map.Entry<NormeZoSecondPhaseDialogConfiguration, List<NormeZoRuleActionConfiguration>> currTemplates : currChannelTemplates.entrySet()) {
                            if (currTemplates.getValue() == null || currTemplates.getValue().isEmpty()) {
                                channelsToCleanIfNecessary.add(channels.getKey());
                            }
                        }
                    }
                    
                    for (NormeZoEventTypes channelToRemove : channelsToCleanIfNecessary) {
                        secondPhaseDialogConfiguration.remove(channelToRemove);
                    }
                }
                else if (templatesRef.size() > 0) {
                    NormeZoLogger.innerErrorLog(secondPhaseUIArray.toString(), new Throwable());
                }
            }
        }
        catch (Throwable e) {
            NormeZoLogger.innerErrorLog(e);
        }
    }
    
    public boolean isMonitorUserFeedback() {
        return monitorUserFeedback;
    }
    
    void setMonitorUserFeedback(boolean monitorUserFeedback) {
        this.monitorUserFeedback = monitorUserFeedback;
    }
    
    /**
     * Returns this for chaining. The flag is read back through the package-private
     * isGenerateSecureUserId.
     */
    public NormeZoConfiguration setGenerateSecureUserId(boolean generateSecureUserId) {
        this.generateSecureUserId = generateSecureUserId;
        return this;
    }
    
    boolean isGenerateSecureUserId() {
        return generateSecureUserId;
    }
    
    /**
     * Returns an empty string, not null, while no name has been set.
     */
    public String getAppName() {
        return appName == null ? "" : new String(appName);
    }
    
    /**
     * Empty or null names are ignored, so an earlier name stays in place.
     */
    void setAppName(final String appName) {
        if (!TextUtils.isEmpty(appName)) {
            this.appName = appName.getBytes();
        }
    }

    /**
     * True while no address has been stored, whether from a developer or from a remote value.
     */
    public boolean isDefaultSupportMail() {
        return supportEmail == null;
    }

    public String getSupportEmail() {
        return supportEmail == null ? getDefaultSupportEmail() : new String(supportEmail);
    }
    
    /**
     * Built on every call from the SDK's app id and publisher id, so it changes if either id
     * changes.
     */
    public String getDefaultSupportEmail() {
        return String.format("inapp_feedback-%s-%s@feedback-mail.example", NormeZoSdk.getInstance().getAppId(), NormeZoSdk.getInstance().getPublisherId());
    }
    
    public boolean isRtl() {
        return isRtl;
    }        
    
    public void setRtl(boolean isRtl) {
        this.isRtl = isRtl;
    }
    
    /**
     * Empty input is logged and ignored. A valid address also marks the email as developer-owned,
     * which blocks all later remote values.
     */
    public void setSupportEmail(final String supportemail) {
        if (TextUtils.isEmpty(supportemail)) {
            NormeZoLogger.e("Please use valid email address for support email");
        }
        else {
            supportEmailChangedByDeveloper = true;
            this.supportEmail = supportemail.getBytes();
        }
    }
    
    boolean isHttpFallbackEnabled() {
        return enableHttpFallback;
    }
    
    /**
     * One-way switch: no code here sets enableHttpFallback back to true.
     */
    public NormeZoConfiguration disableHttpFallback() {
        enableHttpFallback = false;
        return this;
    }
    
    /**
     * Applied only when no email is stored yet and no developer has set one, so the first
     * non-empty remote value sticks and later ones are ignored. If a developer sets an email after
     * the remote one, the developer's value overwrites it.
     */
    void setRemoteSupportEmail(final String supportemail) {
        if (!TextUtils.isEmpty(supportemail) && supportEmail == null && !supportEmailChangedByDeveloper) {
            supportEmail = supportemail.getBytes();
        }
    }
    
    /**
     * Prefers the weakly held listener while it is still reachable. After it has been collected,
     * the hard reference is null by construction, so the method returns null.
     */
    public NormeZoOnEventResultListener getOnEventResultListener() {
        return onEventResultListenerWeakReference != null && onEventResultListenerWeakReference.get() != null ?
                        onEventResultListenerWeakReference.get() :
                        onEventResultListenerHardReference;
    }
    
    /**
     * Contexts, such as activities and the Application, are held weakly so that this configuration
     * does not keep them alive. Any other listener is held strongly, and null clears both
     * references.
     */
    public void setOnEventResultListener(final NormeZoOnEventResultListener onEventResultListener) {
        if (onEventResultListener == null) {
            this.onEventResultListenerHardReference = null;
            this.onEventResultListenerWeakReference = null;
        }
        else if (onEventResultListener instanceof Context || onEventResultListener instanceof Application) {
            this.onEventResultListenerWeakReference = new WeakReference<NormeZoOnEventResultListener>(onEventResultListener);
            this.onEventResultListenerHardReference = null;
        }
        else {
            this.onEventResultListenerHardReference = onEventResultListener;
            this.onEventResultListenerWeakReference = null;
        }
    }

    /**
     * Returns an empty string, not null, while no URL has been set.
     */
    String getShareAppUrl() {
        return shareAppUrl == null ? "" : new String(shareAppUrl);
    }
    
    /**
     * Empty input is ignored and the earlier URL stays in place.
     */
    void setShareAppUrl(final String shareUrl) {
        if (!TextUtils.isEmpty(shareUrl)) {
            this.shareAppUrl = shareUrl.getBytes();
        }        
    }
    
    /**
     * Creates the page configuration for a type on first request and returns the same instance
     * afterwards. Setter calls on it therefore persist, and later parseFromJson calls respect
     * them. The HashMap also accepts a null type, stored as a single entry of its own.
     */
    public NormeZoPageConf getUiConfByEventType(final NormeZoEventTypes type) {
        synchronized (uiConfLock) {
            if (uiConf == null) {
                uiConf = new HashMap<NormeZoEventTypes, NormeZoConfiguration.NormeZoPageConf>();
            }
            if (!uiConf.containsKey(type)) {
                uiConf.put(type, new NormeZoPageConf());
            }
            return uiConf.get(type);
        }
    }
    
    public boolean isUseLogoWatermark() {
        return useLogoWatermark;
    }
    
    void setUseLogoWatermark(boolean useLogoWatermark) {
        this.useLogoWatermark = useLogoWatermark;
    }
    
    int getAnalyticsReportToSendMask() {
        return this.analyticsReportToSendMask;
    }
    
    /**
     * Stored as given, with no validation of which bits are set.
     */
    void setAnalyticsReportToSendMask(final int mask) {
        this.analyticsReportToSendMask = mask;
    }
    
    public boolean isLoggingEnabled() {
        return enablePublicLogging;
    }
    
    /**
     * Only updates the flag that isLoggingEnabled returns.
     */
    public void enableLogging(boolean enable) {
        this.enablePublicLogging = enable;
    }
}
