/*
 * Holds the look and wording of a dialog for one channel type. It is filled either by parse, which
 * reads a JSON object, or by the chained setters, which each return this. parse keeps text as byte
 * arrays encoded by NormeZoUtils and turns color strings into ints. The text getters decode those
 * arrays back to String with NormeZoUtils.bytesToString, so each text field crosses an
 * encode/decode pair.
 */
package com.normezo.sdk;

import org.json.JSONObject;

public class NormeZoSecondPhaseDialogConfiguration {

    private static final String ID = "id";
    /**
     * parse reads each field under these JSON keys, so a renamed constant stops that field from
     * being read. Every key except ID is a single letter.
     */
    private static final String CHANNEL_TYPE = "A";
    private static final String TOP_ICON_NAME = "B";
    private static final String TOP_HEADER_TEXT = "C";
    private static final String TOP_HEADER_COLOR = "D";
    private static final String FOOTER_COLOR = "E";
    private static final String ACTION_BTN_TEXT = "F";
    private static final String ACTION_BTN_TEXT_COLOR = "G";
    private static final String ACTION_BTN_COLOR = "H";
    private static final String BG_COLOR = "I";
    private static final String TOP_HEADER_TEXT_COLOR = "J";

    /**
     * id has no setter. Only parse assigns it, so an instance built with new and the setters
     * reports 0.
     */
    private int id;
    private NormeZoAdvancedListener.NormeZoEventTypes channelType;
    /**
     * The text fields hold bytes, not Strings. parse fills them through encodeName or encodeText,
     * and each setter stores the caller's array reference directly, without a copy.
     */
    private byte[] topIconName;
    private byte[] topHeaderText;
    /**
     * The color fields are ints produced by NormeZoUtils.parseColor in parse, or whatever value a
     * setter receives.
     */
    private int topHeaderColor;
    private int topHeaderTextColor;
    private int footerColor;
    private byte[] actionBtnText;
    private int actionBtnTextColor;
    private int actionBtnColor;
    private int bgColor;

    public int getId() {
        return id;
    }

    public NormeZoAdvancedListener.NormeZoEventTypes getChannelType() {
        return channelType;
    }

    public NormeZoSecondPhaseDialogConfiguration setChannelType(NormeZoAdvancedListener.NormeZoEventTypes channelType) {
        this.channelType = channelType;
        return this;
    }

    /**
     * Decodes the stored bytes on every call, so the result depends on how those bytes were
     * produced: by parse or by setTopIconName.
     */
    public String getTopIconName() {
        return NormeZoUtils.bytesToString(topIconName);
    }

    /**
     * Takes raw bytes, so a caller must pass them in the form bytesToString expects. parse builds
     * this field with encodeName, while both other text fields use encodeText.
     */
    public NormeZoSecondPhaseDialogConfiguration setTopIconName(byte[] topIconName) {
        this.topIconName = topIconName;
        return this;
    }

    public String getTopHeaderText() {
        return NormeZoUtils.bytesToString(topHeaderText);
    }

    public NormeZoSecondPhaseDialogConfiguration setTopHeaderText(byte[] topHeaderText) {
        this.topHeaderText = topHeaderText;
        return this;
    }

    public int getTopHeaderColor() {
        return topHeaderColor;
    }

    public NormeZoSecondPhaseDialogConfiguration setTopHeaderColor(int topHeaderColor) {
        this.topHeaderColor = topHeaderColor;
        return this;
    }

    public int getFooterColor() {
        return footerColor;
    }

    public NormeZoSecondPhaseDialogConfiguration setFooterColor(int footerColor) {
        this.footerColor = footerColor;
        return this;
    }

    public String getActionBtnText() {
        return NormeZoUtils.bytesToString(actionBtnText);
    }

    public NormeZoSecondPhaseDialogConfiguration setActionBtnText(byte[] actionBtnText) {
        this.actionBtnText = actionBtnText;
        return this;
    }

    public int getActionBtnTextColor() {
        return actionBtnTextColor;
    }

    public NormeZoSecondPhaseDialogConfiguration setActionBtnTextColor(int actionBtnTextColor) {
        this.actionBtnTextColor = actionBtnTextColor;
        return this;
    }

    public int getActionBtnColor() {
        return actionBtnColor;
    }

    public NormeZoSecondPhaseDialogConfiguration setActionBtnColor(int actionBtnColor) {
        this.actionBtnColor = actionBtnColor;
        return this;
    }

    public int getBgColor() {
        return bgColor;
    }

    public NormeZoSecondPhaseDialogConfiguration setBgColor(int bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    public int getTopHeaderTextColor() {
        return topHeaderTextColor;
    }

    public NormeZoSecondPhaseDialogConfiguration setTopHeaderTextColor(int topHeaderTextColor) {
        this.topHeaderTextColor = topHeaderTextColor;
        return this;
    }

    /**
     * Returns null in three cases: null input, a channel type that isValidType rejects, or any
     * Throwable raised while reading. The failure paths are logged; null input is not. Otherwise
     * it returns a fully filled instance.
     */
    static NormeZoSecondPhaseDialogConfiguration parse(JSONObject jsonConfiguration) {
        NormeZoSecondPhaseDialogConfiguration configuration;

        if (null==jsonConfiguration) {
            configuration = null;

        } else {
            try {
                // optInt gives 0 for a missing or non-numeric key, so such a JSON object is
                // accepted only if isValidType accepts 0.
                final int type = jsonConfiguration.optInt(CHANNEL_TYPE);

                if (!NormeZoAdvancedListener.NormeZoEventTypes.isValidType(type)) {
                    // The fresh Throwable supplies a stack trace for the log entry, because no
                    // exception has been thrown at this point.
                    NormeZoLogger.innerErrorLog(jsonConfiguration.toString(), new Throwable());
                    configuration = null;

                } else {
                    configuration = new NormeZoSecondPhaseDialogConfiguration();
                    // A missing key gives 0 for id and an empty string for the text and color
                    // keys, since optInt and optString fall back to these defaults. Those empty
                    // strings are handed on to the NormeZoUtils encoders and parseColor.
                    configuration.id = jsonConfiguration.optInt(ID);
                    configuration.channelType = NormeZoAdvancedListener.NormeZoEventTypes.getById(type);
                    configuration.topIconName = NormeZoUtils.encodeName(jsonConfiguration.optString(TOP_ICON_NAME));
                    configuration.topHeaderText = NormeZoUtils.encodeText(jsonConfiguration.optString(TOP_HEADER_TEXT));
                    configuration.topHeaderColor = NormeZoUtils.parseColor(jsonConfiguration.optString(TOP_HEADER_COLOR));
                    configuration.topHeaderTextColor = NormeZoUtils.parseColor(jsonConfiguration.optString(TOP_HEADER_TEXT_COLOR));
                    configuration.footerColor = NormeZoUtils.parseColor(jsonConfiguration.optString(FOOTER_COLOR));
                    configuration.actionBtnText = NormeZoUtils.encodeText(jsonConfiguration.optString(ACTION_BTN_TEXT));
                    configuration.actionBtnTextColor = NormeZoUtils.parseColor(jsonConfiguration.optString(ACTION_BTN_TEXT_COLOR));
                    configuration.actionBtnColor = NormeZoUtils.parseColor(jsonConfiguration.optString(ACTION_BTN_COLOR));
                    configuration.bgColor = NormeZoUtils.parseColor(jsonConfiguration.optString(BG_COLOR));
                }
            } catch (final Throwable t) {
                NormeZoLogger.innerErrorLog((null==jsonConfiguration) ? "" : jsonConfiguration.toString()
                    , t);
                configuration = null;
            }
        }

        return configuration;
    }
}
