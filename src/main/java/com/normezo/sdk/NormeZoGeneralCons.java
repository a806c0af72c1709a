/*
 * Holds constants shared across the SDK: format strings for a watermark link and a dialog user id,
 * Intent extra keys, analytics names, and two byte-keyed enums. NormeZoSmartShareState lists the
 * outcomes of the smart share dialog, each with a one-byte id that getById turns back into a
 * constant, so a state can be carried as a single byte. NormeZoAppType ties each sharing app to a
 * byte id, an Android package name, a display label and an icon resource name, and getById turns a
 * stored id back into its app type.
 */
package com.normezo.sdk;

public interface NormeZoGeneralCons {

    /**
     * Takes three %s arguments, filled in order as the utm_medium, utm_campaign and utm_content
     * query values when passed to String.format; nothing here URL-encodes them, so they are
     * inserted exactly as given.
     */
    public static final String POWERED_BY_WATERMARK_ACTION_URL_FORMAT = "https://www.normezo.com/?utm_source=sdk&utm_medium=%s&utm_campaign=%s&utm_content=%s";

    /**
     * Takes one %s argument: formatting with the id abc gives abc-[DIALOG], which keeps it
     * distinct from the plain id.
     */
    public static final String SMART_SHARE_DIALOG_OPENED_FROM_BAR_USER_DEFAULT_ID_FORMAT = "%s-[DIALOG]";

    /**
     * Keys for Intent extras; sender and receiver must both go through these constants, because
     * the key strings differ from the constant names for all but the first.
     */
    public static final String TAP_REASON_SMART_SHARE_DIALOG_STATE_INTENT_PARAM = "TAP_REASON_SMART_SHARE_DIALOG_STATE_INTENT_PARAM";
    public static final String INTENT_EVENT_TYPE_PARAM = "TR_INTENT_EVENT_TYPE_PARAM";
    public static final String INTENT_APP_TYPE_PARAM = "TR_INTENT_APP_TYPE_PARAM";
    public static final String INTENT_APP_PACKAGE_NAME_PARAM = "TR_INTENT_APP_PACKAGE_NAME_PARAM";
    public static final String INTENT_BUNDLE_PARAM = "TR_INTENT_BUNDLE_PARAM";

    /**
     * Each state carries a distinct byte id from 0 to 8, so a state can be represented as a single
     * byte.
     */
    public static enum NormeZoSmartShareState {
        NONE(((byte) 0)), DISPLAYED(((byte) 1)), CHANNEL_CHOSEN(((byte) 2)), BACK_BUTTON(((byte) 3)),
        X_PRESSED(((byte) 4)), ERROR_PACKAGE_DOESNT_EXIST(((byte) 5)), ERROR_BUNDLE_PARAMS_INCOMPLETE(((byte) 6)),
        ERROR_NO_SOCIAL_CHANNELS(((byte) 7)), VIEW_ALL_CHANNELS_CLICKED(((byte) 8)),;

        private byte id;

        private NormeZoSmartShareState(final byte id) {
            this.id = id;
        }

        /**
         * Finds the state by comparing the byte to each constant's id in turn. 0, or any byte with
         * no match such as 9 or -1, falls through to NONE, so the result is never null.
         */
        static NormeZoSmartShareState getById(final byte id) {
            NormeZoSmartShareState state = NONE;

            if (id == DISPLAYED.id)
                state = DISPLAYED;

            else if (id == BACK_BUTTON.id)
                state = BACK_BUTTON;

            else if (id == CHANNEL_CHOSEN.id)
                state = CHANNEL_CHOSEN;

            else if (id == X_PRESSED.id)
                state = X_PRESSED;

            else if (id == ERROR_PACKAGE_DOESNT_EXIST.id)
                state = ERROR_PACKAGE_DOESNT_EXIST;

            else if (id == ERROR_BUNDLE_PARAMS_INCOMPLETE.id)
                state = ERROR_BUNDLE_PARAMS_INCOMPLETE;

            else if (id == ERROR_NO_SOCIAL_CHANNELS.id)
                state = ERROR_NO_SOCIAL_CHANNELS;
            else if (id == VIEW_ALL_CHANNELS_CLICKED.id)
                state = VIEW_ALL_CHANNELS_CLICKED;
            return state;
        }

        byte getId() {
            return id;
        }
    }

    /**
     * Ids run from 1 to 26 with no gaps, one per app, and 0 belongs to no type.
     */
    public static enum NormeZoAppType {
        TWITTER(((byte) 1), "com.twitter.android", "Twitter", "tap_reason_smart_share_twitter"),
        FACEBOOK(((byte) 2), "com.facebook.katana", "Facebook", "tap_reason_smart_share_facebook"),
        WHATSAPP(((byte) 3), "com.whatsapp", "Whatsapp", "tap_reason_smart_share_whatsapp"),
        WECHAT(((byte) 4), "com.tencent.mm", "WeChat", "tap_reason_smart_share_wechat"),
        KAKAO(((byte) 5), "com.kakao.talk", "KakaoTalk", "tap_reason_smart_share_kakao"),
        VK(((byte) 6), "com.vkontakte.android", "VKontakte", "tap_reason_smart_share_vk"),
        KIK(((byte) 7), "kik.android", "Kik", "tap_reason_smart_share_kik"),
        LINE(((byte) 8), "jp.naver.line.android", "Line", "tap_reason_smart_share_line"),
        VIBER(((byte) 9), "com.viber.voip", "Viber", "tap_reason_smart_share_viber"),
        SMS(((byte) 10), "com.android.mms", "SMS", "tap_reason_smart_share_sms"),
        HANGOUTS(((byte) 11), "com.google.android.talk", "Hangouts", "tap_reason_smart_share_hangouts"),
        EMAIL(((byte) 12), "com.google.android.gm", "Email", "tap_reason_smart_share_email"),
        GOOGLE_PLAY(((byte) 13), "com.android.vending", "Rate us", "tap_reason_smart_share_rating"),
        SKYPE(((byte) 14), "com.skype.raider", "Skype", "tap_reason_social_skype_1"),
        SLACK(((byte) 15), "com.Slack", "Slack", "tap_reason_social_slack_1"),
        ODNOKLASSNIKI(((byte) 16), "ru.ok.android", "Odnoklassniki", "tap_reason_social_odnoklassniki_1"),
        SNAPCHAT(((byte) 17), "com.snapchat.android", "Snapchat", "tap_reason_social_snapchat_1"),
        INSTAGRAM(((byte) 18), "com.instagram.android", "Instagarm", "tap_reason_social_instagram_1"),
        PINTEREST(((byte) 19), "com.pinterest", "Pinterest", "tap_reason_social_pinterest_1"),
        LINKEDIN(((byte) 20), "com.linkedin.android", "Linkedin", "tap_reason_social_linkedin_1"),
        TANGO(((byte) 21), "com.sgiggle.production", "Tango", "tap_reason_social_tango_1"),
        TUMBLER(((byte) 22), "com.tumblr", "tumblr", "tap_reason_social_tumbler_1"),
        GROUPME(((byte) 23), "com.groupme.android", "GroupMe", "tap_reason_social_groupme_1"),
        IMO(((byte) 24), "com.imo.android.imoim", "imo", "tap_reason_social_imo_1"),
        TELEGRAM(((byte) 25), "org.telegram.messenger", "Telegram", "tap_reason_social_telegram_1"),
        GOOGLE_MESSENGER(((byte) 26), "com.google.android.apps.messaging", "Google Messenger",
                "tap_reason_social_google_messanger_1");

        private byte id;
        /**
         * Package, label and icon name are kept as byte arrays made by String.getBytes in the
         * platform default charset. getDefaultPackage decodes the package into a new String on
         * each call, while the label and icon name are handed out as raw bytes.
         */
        private byte[] defaultPackage;
        private byte[] defaultLabel;
        private byte[] smartShareDefaultIconName;

        private NormeZoAppType(byte id, String defaultPackage, String defaultLabel, String smartShareDefaultIconName) {
            this.id = id;
            this.defaultPackage = defaultPackage.getBytes();
            this.defaultLabel = defaultLabel.getBytes();
            this.smartShareDefaultIconName = smartShareDefaultIconName.getBytes();
        }

        public byte getId() {
            return this.id;
        }

        public String getDefaultPackage() {
            return this.defaultPackage == null ? null : new String(this.defaultPackage);
        }

        /**
         * Returns the stored array itself, not a copy, so writing into it changes the label for
         * every later caller.
         */
        public byte[] getDefaultLabel() {
            return this.defaultLabel;
        }

        public byte[] getSmartShareDefaultIconName() {
            return this.smartShareDefaultIconName;
        }

        /**
         * The int argument is compared with each byte id after widening, so only 1 through 26 can
         * match. For example, 5 gives KAKAO, while 0, 27 or 300 give null, which callers must
         * handle. The checks run in a different order from the declarations, but each id is
         * unique, so the order does not affect the result.
         */
        public static NormeZoAppType getById(int id) {
            NormeZoAppType type = null;

            if (id == TWITTER.id)
                type = TWITTER;
            else if (id == FACEBOOK.id)
                type = FACEBOOK;
            else if (id == WHATSAPP.id)
                type = WHATSAPP;
            else if (id == KAKAO.id)
                type = KAKAO;
            else if (id == VK.id)
                type = VK;
            else if (id == WECHAT.id)
                type = WECHAT;
            else if (id == KIK.id)
                type = KIK;
            else if (id == LINE.id)
                type = LINE;
            else if (id == VIBER.id)
                type = VIBER;
            else if (id == SMS.id)
                type = SMS;
            else if (id == HANGOUTS.id)
                type = HANGOUTS;
            else if (id == EMAIL.id)
                type = EMAIL;
            else if (id == GOOGLE_PLAY.id)
                type = GOOGLE_PLAY;
            else if (id == SKYPE.id)
                type = SKYPE;
            else if (id == SLACK.id)
                type = SLACK;
            else if (id == ODNOKLASSNIKI.id)
                type = ODNOKLASSNIKI;
            else if (id == SNAPCHAT.id)
                type = SNAPCHAT;
            else if (id == INSTAGRAM.id)
                type = INSTAGRAM;
            else if (id == PINTEREST.id)
                type = PINTEREST;
            else if (id == LINKEDIN.id)
                type = LINKEDIN;
            else if (id == TANGO.id)
                type = TANGO;
            else if (id == TUMBLER.id)
                type = TUMBLER;
            else if (id == GROUPME.id)
                type = GROUPME;
            else if (id == IMO.id)
                type = IMO;
            else if (id == TELEGRAM.id)
                type = TELEGRAM;
            else if (id == GOOGLE_MESSENGER.id)
                type = GOOGLE_MESSENGER;

            return type;
        }
    }

    /**
     * The first is the category name for Google Analytics events; the rest name the in-app message
     * impression and click events and their channel type and feedback type parameters.
     */
    public static final String NORMEZO_3RD_PARTY_ANALYTICS_GOOGLE_ANALYTICS_CATEGORY_NAME = "NORMEZO";
    public static final String NORMEZO_INAPP_MESSAGE_IMPRESSION_EVENT_NAME = "NORMEZO_INAPP_MESSAGE_IMPRESSION";
    public static final String NORMEZO_INAPP_MESSAGE_CLICK_EVENT_NAME = "NORMEZO_INAPP_MESSAGE_CLICK";
    public static final String NORMEZO_INAPP_MESSAGE_CHANNEL_TYPE_PARAM_NAME = "NORMEZO_INAPP_MESSAGE_CHANNEL_TYPE";
    public static final String NORMEZO_INAPP_MESSAGE_FEEDBACK_TYPE_PARAM_NAME = "NORMEZO_INAPP_MESSAGE_FEEDBACK_TYPE";

}
