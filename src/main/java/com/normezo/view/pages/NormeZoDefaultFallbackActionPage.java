/*
 * Shows a fallback dialog with up to three options in one of four visual styles, chosen by the
 * page's style id. configurePage first fills a styled configuration with settings shared by all
 * styles, then with style-specific ones, and hands it to the base class overload. Each setting
 * draws on the per-event UI configuration and a built-in default resource. onClick closes the
 * activity and then maps the clicked view to an option handler, and which views count depends on
 * the style. The page needs no bundle parameters, so parsing always succeeds.
 */
package com.normezo.view.pages;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoConfiguration;
import com.normezo.view.base.NormeZoActivity;

public class NormeZoDefaultFallbackActionPage extends NormeZoRulePageBase {

    protected NormeZoDefaultFallbackActionPage(Bundle params, NormeZoAdvancedListener.NormeZoEventTypes eventType) {
        super(params,eventType,(byte)1);
    }

    @Override
    public void onClick(NormeZoActivity activity, View v) {
        // Finishing first means every click closes the dialog, including a click on a view that no
        // branch below matches.
        activity.finish();
        switch (getStyleTypeId()){
            // Styles 1 and 3 show three separate buttons: the first option, leaving feedback, and
            // remind-me-later.
            case 1:
            case 3:{
                int vId = v.getId();
                if(vId == R.id.normeZoOption1Btn){
                    onOption1Click(activity);
                }else if(vId == R.id.normeZoOption2Btn){
                    onLeaveFeedbackClick(activity);
                }else if(vId == R.id.normeZoOption3Btn){
                    onRemindMeLaterClick(activity);
                }
                break;
            }
            // Styles 2 and 4 use two button layouts, and the second one triggers remind-me-later
            // rather than feedback, which is why configurePage gives it the third option's text.
            // Any other style id ignores the click.
            case 2:
            case 4:{
                int vId = v.getId();
                if(vId == R.id.normeZoOption1BtnLayout){
                    onOption1Click(activity);
                }else if(vId == R.id.normeZoOption2BtnLayout){
                    onRemindMeLaterClick(activity);
                }
                break;
            }
        }
    }

    @Override
    protected void configurePage(NormeZoActivity activity) {
        // An exception while reading the configuration is caught and logged, so the base class
        // overload is not reached and the activity keeps running.
        try {
            NormeZoConfiguration.NormeZoPageConf pageConf = NormeZo.getConf().getUiConfByEventType(getEventType());
            NormeZoStyledPageConfiguration conf = new NormeZoStyledPageConfiguration();
            // Each setter receives the per-event page configuration together with a default
            // resource for that element.
            conf.setTopIconDrawable(pageConf,R.drawable.tap_reason_feedback_7,activity);
            conf.setSelectionBGColor(pageConf,R.color.tap_reason_default_selected_color,activity);
            conf.setMainTitle(pageConf,R.string.tap_reason_custom_dialog_main_title_text,activity,true);
            conf.setSecondaryTitle(pageConf,activity,R.string.tap_reason_custom_dialog_secondary_title_text);

            // In every style the first option's text is shown without an icon.
            conf.setOption1BtnTextShowIcon(false);

            conf.setOption1BtnText(pageConf,activity, R.string.tap_reason_custom_dialog_option_1_btn);
            conf.setOption1BtnTextIsBold(pageConf.isOption1BtnTextIsBold());

            conf.setOption2BtnText(pageConf,activity, R.string.tap_reason_custom_dialog_option_2_btn);
            conf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
            conf.setShowOption2Btn(pageConf.isShowOption2Btn());

            conf.setOption3BtnText(pageConf,activity,R.string.tap_reason_custom_dialog_option_3_btn);
            conf.setOption3BtnTextIsBold(pageConf.isOption3BtnTextIsBold());
            conf.setShowOption3Btn(pageConf.isShowOption3Btn());

            // Style-specific values are applied after the shared settings, so a style can replace
            // a shared value, as styles 2 and 4 do for the second button's text.
            switch (getStyleTypeId()){
                // Style 1 has a coloured header, white titles and three white buttons with black
                // text, and the top icon follows the page configuration.
                case 1:{
                    //Drawables
                    conf.setShowTopIcon(pageConf.isShowTopIcon());

                    //COLORS
                    conf.setHeaderBGColor(pageConf,R.color.tap_reason_belize_hole_blue,activity);

                    conf.setMainTitleTextColor(pageConf,R.color.tap_reason_white,activity);
                    conf.setSecondaryTitleTextColor(pageConf,R.color.tap_reason_white,activity);

                    conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_white,activity);
                    conf.setOption1BtnTextColor(pageConf,R.color.tap_reason_black,activity);

                    conf.setOption2BtnBGColor(pageConf, R.color.tap_reason_white,activity);
                    conf.setOption2BtnTextColor(pageConf,R.color.tap_reason_black,activity);

                    conf.setOption3BtnBGColor(pageConf, R.color.tap_reason_white,activity);
                    conf.setOption3BtnTextColor(pageConf,R.color.tap_reason_black,activity);
                    break;
                }
                // Style 2 has a white body, a blue first button and a transparent second button,
                // each with its own drawable, plus a separator text between the options.
                case 2:{
                    //Drawables
                    conf.setShowTopIcon(pageConf.isShowTopIcon());

                    //COLORS
                    conf.setMainTitleTextColor(pageConf,R.color.tap_reason_white,activity);
                    conf.setSecondaryTitleTextColor(pageConf,R.color.tap_reason_black,activity);
                    conf.setHeaderBGColor(pageConf,R.color.tap_reason_belize_hole_blue,activity);

                    conf.setBodyBGColor(pageConf,R.color.tap_reason_white,activity);


                    conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_belize_hole_blue,activity);
                    conf.setOption1BtnTextColor(pageConf,R.color.tap_reason_white,activity);
                    conf.setOption1BtnDrawable(pageConf,R.drawable.tap_reason_9,activity);

                    conf.setOption2BtnBGColor(pageConf, android.R.color.transparent,activity);
                    conf.setOption2BtnTextColor(pageConf,R.color.tap_reason_black,activity);
                    conf.setOption2BtnDrawable(pageConf,R.drawable.tap_reason_29,activity);

                    // Replaces the shared second-button text with the third option's string,
                    // because in this style the second control is remind-me-later.
                    conf.setOption2BtnText(pageConf,activity,R.string.tap_reason_custom_dialog_option_3_btn);

                    conf.setOptionsSeparatorText(pageConf,activity,R.string.tap_reason_options_separator_text);
                    break;
                }

                case 3:{
                    // Style 3 always shows the top icon, whatever the page configuration says.
                    conf.setShowTopIcon(true);

                    //COLORS
                    conf.setHeaderBGColor(pageConf,android.R.color.transparent,activity);
                    conf.setBodyBGColor(pageConf,R.color.tap_reason_white,activity);

                    conf.setMainTitleTextColor(pageConf,R.color.tap_reason_pomegranate_red,activity);
                    conf.setSecondaryTitleTextColor(pageConf,R.color.tap_reason_concrete_grey,activity);

                    conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_nephritis_green,activity);
                    conf.setOption1BtnTextColor(pageConf,R.color.tap_reason_3_btn_style2_btn_text_color,activity);

                    conf.setOption2BtnBGColor(pageConf, R.color.tap_reason_orange_orange,activity);
                    conf.setOption2BtnTextColor(pageConf,R.color.tap_reason_3_btn_style2_btn_text_color,activity);

                    conf.setOption3BtnBGColor(pageConf, R.color.tap_reason_midnight_blue_grey,activity);
                    conf.setOption3BtnTextColor(pageConf,R.color.tap_reason_3_btn_style2_btn_text_color,activity);
                    break;
                }

                // Style 4 sets only text colours and drawables for the buttons, leaving top icon
                // visibility and button backgrounds unset here.
                case 4:{
                    //COLORS
                    conf.setMainTitleTextColor(pageConf,R.color.tap_reason_black,activity);
                    conf.setSecondaryTitleTextColor(pageConf,R.color.tap_reason_black,activity);
                    conf.setHeaderBGColor(pageConf,android.R.color.transparent,activity);

                    conf.setBodyBGColor(pageConf,R.color.tap_reason_white,activity);

                    conf.setOption1BtnTextColor(pageConf,R.color.tap_reason_midnight_blue_grey,activity);
                    conf.setOption1BtnDrawable(pageConf,R.drawable.tap_reason_9,activity);

                    conf.setOption2BtnTextColor(pageConf,R.color.tap_reason_midnight_blue_grey,activity);
                    conf.setOption2BtnDrawable(pageConf,R.drawable.tap_reason_29,activity);

                    conf.setOption2BtnText(pageConf,activity,R.string.tap_reason_custom_dialog_option_3_btn);
                    break;
                }

            }

            // Only a fully built configuration is handed to the base class overload, together with
            // the activity.
            configurePage(activity,conf);

        }catch (Exception exception){
            Log.e("NormeZo","Error parsing feedback page configuration",exception);
        }
    }


    private void onOption1Click(NormeZoActivity activity){
        NormeZoAdvancedListener.NormeZoEventResult evtResult = NormeZoAdvancedListener.NormeZoEventResult.POSITIVE;
        // The positive result is reported and announced only when a result listener is registered
        // and asks to override the action for this event type. Otherwise an error with the
        // not-implemented sub-result is reported, and no notification is sent.
        if(NormeZo.getConf().getOnEventResultListener() != null && NormeZo.getConf().getOnEventResultListener().shouldOverrideEventResultAction(getEventType(),evtResult,NormeZoAdvancedListener.NormeZoEventSubResult.NONE)){
            NormeZo.reportEventResult(getEventType(),evtResult);
            notifyEventResult(getEventType(),evtResult);
        }else{
            NormeZo.reportEventResult(getEventType(),NormeZoAdvancedListener.NormeZoEventResult.ERROR, NormeZoAdvancedListener.NormeZoEventSubResult.ACTION_OVERRIDE_NOT_IMPLEMENTED_FOR_EVENT_TYPE);
        }
    }
    @Override
    public boolean parseBundle() {
        // This page reads nothing from the extras, so it is always valid once created.
        return true;
    }
}
