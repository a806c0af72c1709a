/*
 * Shows a prompt asking the user to share the host app through one chosen target app, then a pager
 * of share messages. parseBundle fills appPackageToUse and appType from the params bundle, and
 * configurePage then builds either the styled first-phase prompt or the second-phase pager,
 * depending on the page mode. Choosing the share option swaps the activity content for a ViewPager
 * with one page per rule action. Tapping a page resolves a launch intent for the stored package
 * and reports a positive result. It then starts the target app for a result, unless a result
 * listener takes over.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.normezo.R;
import com.normezo.SupportLibrary.support.v4.view.ViewPager;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoConfiguration;
import com.normezo.sdk.NormeZoGeneralCons;
import com.normezo.sdk.NormeZoLogger;
import com.normezo.sdk.NormeZoRuleActionConfiguration;
import com.normezo.sdk.NormeZoSecondPhaseDialogConfiguration;
import com.normezo.view.base.NormeZoActivity;
import com.normezo.view.secondphase.NormeZoSecondPhaseAdapter;
import com.normezo.view.secondphase.NormeZoSecondPhaseRuleActionStylePageLayout;
import com.normezo.view.util.NormeZoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Page for the share-app event. The fixed byte 2 handed to the base constructor is passed through
 * unchanged.
 */
final class NormeZoShareAppPage extends NormeZoRulePageBase {
	
	/**
	 * Tags the share launch so that onActivityResult can tell its result apart from any other
	 * request.
	 */
	private static final int 								SHARE_APP_REQUEST_CODE 								= 1;
	
	/**
	 * Set only by parseBundle. The enum switches below dereference it, so a null value would throw
	 * NullPointerException there.
	 */
	private NormeZoGeneralCons.NormeZoAppType 			appType;
	/**
	 * Package of the app that receives the share. It is null until parseBundle finds the key.
	 */
	private String 											appPackageToUse;

	public NormeZoShareAppPage(Bundle params, NormeZoAdvancedListener.NormeZoEventTypes eventType, NormeZoPageMode normeZoPageMode) {
		super(params, eventType, (byte) 2, normeZoPageMode);
	}
	
	@Override
	public boolean parseBundle() {
		// Starts true, and each failed check flips it to false without returning early, so every
		// check runs and most problems are logged in one pass.
		boolean validData = true;
		Bundle params = getParams();
		if(params != null && !params.isEmpty()) {
			if(params.containsKey("TR_INTENT_APP_PACKAGE_NAME_PARAM")) {
				appPackageToUse = params.getString("TR_INTENT_APP_PACKAGE_NAME_PARAM");	
			}
			// Also runs when the key is absent, because appPackageToUse is then still null.
			// Example: a bundle holding only an app type fails here.
			if(TextUtils.isEmpty(appPackageToUse)) {
				validData = false;
				Log.e("NormeZo", "ShareAppEvent - no app package was provided");
			}
			if(params.containsKey("TR_INTENT_APP_TYPE_PARAM")) {
				int appTypeId = params.getInt("TR_INTENT_APP_TYPE_PARAM");
				// An id that getById does not recognize yields null and fails validation. An
				// absent type key fails too, in the else branch below, without a log line.
				appType = NormeZoGeneralCons.NormeZoAppType.getById(appTypeId);
				if(appType == null) {
					Log.e("NormeZo", "ShareAppEvent - Unknown app type with id - " + appTypeId);
					validData = false;
				}
			} else {
				validData = false;
			}
		} else {
			validData = false;
			Log.e("NormeZo", "ShareAppEvent - Please make sure that params bundle exists in the intent");
		}
		return validData;
	}
	
	@SuppressLint({ "ResourceAsColor", "CutPasteId" })
	@Override
	protected void configurePage(final NormeZoActivity activity) {
		// configureSecondPhasePage switches the mode to SECOND_PHASE, so any later call comes
		// straight here and rebuilds the pager instead of the prompt.
		switch (getPageMode()) {
		case FIRST_PHASE:
			configureFirstPhasePage(activity);
			break;
		case SECOND_PHASE:
			configureSecondPhasePage(activity);
			break;
		default:
			NormeZoLogger.innerErrorLog(getEventType().name() + " - Invalid page mode " + getPageMode());
			break;
		}
	}
	
	/**
	 * Sets shared defaults first, driven mostly by appType, and then lets the style id overwrite
	 * some of them. A later setter call replaces an earlier one: style 4 swaps the top icon for a
	 * heart and sets the main title again with false. The finished conf is handed to the base
	 * class's configurePage(activity, conf).
	 */
	private void configureFirstPhasePage(final NormeZoActivity activity) {
		NormeZoConfiguration.NormeZoPageConf pageConf = NormeZo.getConf().getUiConfByEventType(getEventType());
		
		NormeZoStyledPageConfiguration conf = new NormeZoStyledPageConfiguration();
		conf.setTopIconDrawable(pageConf, NormeZoUtils.getDefaultTopIconByAppType(appType), activity);
		conf.setSelectionBGColor(pageConf, R.color.tap_reason_default_selected_color, activity);
		conf.setMainTitle(pageConf, getDefaultMainTitle(), activity, true);
		conf.setSecondaryTitle(pageConf, activity, getDefaultSecondaryTitle());
		conf.setOption1BtnText(pageConf, activity, R.string.tap_reason_share_app_option_btn);
		conf.setOption1BtnTextIsBold(pageConf.isOption1BtnTextIsBold());
		conf.setOption1BtnDrawable(pageConf, NormeZoUtils.getDefaultTopIconByAppType(appType), activity);
		conf.setOption1BtnTextShowIcon(pageConf.isOption1BtnTextShowIcon());
		conf.setHeaderBGColor(pageConf, NormeZoUtils.getDefaultHeaderColorResource(appType), activity);
		conf.setBodyBGColor(pageConf, getDefaultBackgroundColor(), activity);
		
		// Styles 1 and 3 set up three option buttons. Styles 2 and 4 use only the first two, and
		// style 2 adds separator text between them. Any other id keeps just the defaults set
		// above.
		switch (getStyleTypeId()) {
		case 1:
			conf.setMainTitle(pageConf, getDefaultMainTitle(), activity, false);
			conf.setShowTopIcon(pageConf.isShowTopIcon());
			conf.setMainTitleTextColor(pageConf, R.color.tap_reason_white, activity);
			conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_white, activity);
			conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_white, activity);
			conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_black, activity);
			conf.setOption2BtnBGColor(pageConf, R.color.tap_reason_white, activity);
			conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, activity);
			conf.setOption2BtnText(pageConf, activity, R.string.tap_reason_share_app_leave_feedback);
			conf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
			conf.setShowOption2Btn(pageConf.isShowOption2Btn());
			conf.setOption3BtnBGColor(pageConf, R.color.tap_reason_white, activity);
			conf.setOption3BtnTextColor(pageConf, R.color.tap_reason_black, activity);
			conf.setOption3BtnText(pageConf, activity, R.string.tap_reason_share_app_remind_later_option_btn);
			conf.setOption3BtnTextIsBold(pageConf.isOption3BtnTextIsBold());
			conf.setShowOption3Btn(pageConf.isShowOption3Btn());
			break;
		case 2:
			conf.setShowTopIcon(pageConf.isShowTopIcon());
			conf.setMainTitleTextColor(pageConf, R.color.tap_reason_white, activity);
			conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_black, activity);
			conf.setOption1BtnBGColor(pageConf, NormeZoUtils.getDefaultHeaderColorResource(appType), activity);
			conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_white, activity);
			// Overrides the option 1 text and icon set earlier with this style's own values.
			conf.setOption1BtnText(pageConf, activity, getDefaultOption1Text());
			conf.setOption1BtnDrawable(pageConf, R.drawable.tap_reason_23, activity);
			conf.setOption2BtnBGColor(pageConf, android.R.color.transparent, activity);
			conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, activity);
			conf.setOption2BtnText(pageConf, activity, getDefaultOption2Text());
			conf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
			conf.setOption2BtnDrawable(pageConf, R.drawable.tap_reason_29, activity);
			conf.setOptionsSeparatorText(pageConf, activity, R.string.tap_reason_options_separator_text);
			break;
		case 3:
			conf.setHeaderBGColor(pageConf, android.R.color.transparent, activity);
			conf.setShowTopIcon(true);
			conf.setMainTitleTextColor(pageConf, R.color.tap_reason_pomegranate_red, activity);
			conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_concrete_grey, activity);
			conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_nephritis_green, activity);
			conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
			conf.setOption2BtnBGColor(pageConf, R.color.tap_reason_orange_orange, activity);
			conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
			conf.setOption2BtnText(pageConf, activity, R.string.tap_reason_share_app_leave_feedback);
			conf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
			conf.setShowOption2Btn(pageConf.isShowOption2Btn());
			conf.setOption3BtnTextIsBold(pageConf.isOption3BtnTextIsBold());
			conf.setOption3BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
			conf.setOption3BtnText(pageConf, activity, R.string.tap_reason_share_app_remind_later_option_btn);
			conf.setOption3BtnBGColor(pageConf, R.color.tap_reason_midnight_blue_grey, activity);
			conf.setShowOption3Btn(pageConf.isShowOption3Btn());
			break;
		case 4:
			conf.setTopIconDrawable(pageConf, R.drawable.tap_reason_pink_heart, activity);
			conf.setMainTitle(pageConf, getDefaultMainTitle(), activity, false);
			conf.setMainTitleTextColor(pageConf, R.color.tap_reason_black, activity);
			conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_black, activity);
			conf.setHeaderBGColor(pageConf, android.R.color.transparent, activity);
			conf.setBodyBGColor(pageConf, R.color.tap_reason_white, activity);
			conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_midnight_blue_grey, activity);
			conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_midnight_blue_grey, activity);
			conf.setOption2BtnDrawable(pageConf, R.drawable.tap_reason_29, activity);
			conf.setOption2BtnText(pageConf, activity, R.string.tap_reason_rate_dialog_remind_later_option);
			break;
		default:
			break;
		}
		
		configurePage(activity, conf);
	}
	
	/**
	 * Picks a per-app background color resource. Any app type not listed, for example one added to
	 * the enum later, falls back to white.
	 */
	private int getDefaultBackgroundColor() {
		int backgroundColor = R.color.tap_reason_white;
		switch (appType) {
		case TWITTER:
			backgroundColor = R.color.tap_reason_twitter_bg;
			break;
		case FACEBOOK:
			backgroundColor = R.color.tap_reason_facebook_bg;
			break;
		case WHATSAPP:
			backgroundColor = R.color.tap_reason_whatsapp_bg;
			break;
		case KAKAO:
			backgroundColor = R.color.tap_reason_kakao_bg;
			break;
		case VK:
			backgroundColor = R.color.tap_reason_vk_bg;
			break;
		case WECHAT:
			backgroundColor = R.color.tap_reason_wechat_bg;
			break;
		case KIK:
			backgroundColor = R.color.tap_reason_kik_bg;
			break;
		case LINE:
			backgroundColor = R.color.tap_reason_line_bg;
			break;
		case VIBER:
			backgroundColor = R.color.tap_reason_viber_bg;
			break;
		case SMS:
			backgroundColor = R.color.tap_reason_sms_bg;
			break;
		case HANGOUTS:
			backgroundColor = R.color.tap_reason_google_hangouts_bg;
			break;
		case SKYPE:
			backgroundColor = R.color.tap_reason_skype_bg;
			break;
		case SLACK:
			backgroundColor = R.color.tap_reason_slack_bg;
			break;
		case ODNOKLASSNIKI:
			backgroundColor = R.color.tap_reason_odnoklassniki_bg;
			break;
		case SNAPCHAT:
			backgroundColor = R.color.tap_reason_snapchat_bg;
			break;
		case INSTAGRAM:
			backgroundColor = R.color.tap_reason_instagram_bg;
			break;
		case PINTEREST:
			backgroundColor = R.color.tap_reason_pinterest_bg;
			break;
		case LINKEDIN:
			backgroundColor = R.color.tap_reason_linkedin_bg;
			break;
		case TUMBLER:
			backgroundColor = R.color.tap_reason_tumbler_bg;
			break;
		case GROUPME:
			backgroundColor = R.color.tap_reason_groupme_bg;
			break;
		case TANGO:
			backgroundColor = R.color.tap_reason_tango_bg;
			break;
		case IMO:
			backgroundColor = R.color.tap_reason_imo_bg;
			break;
		case TELEGRAM:
			backgroundColor = R.color.tap_reason_telegram_bg;
			break;
		case GOOGLE_MESSENGER:
			backgroundColor = R.color.tap_reason_google_messenger_bg;
			break;
		default:
			break;
		}
		return backgroundColor;
	}
	
	private int getDefaultMainTitle() {
		return R.string.tap_reason_share_app_main_title_text;
	}
	
	private int getDefaultSecondaryTitle() {
		return R.string.tap_reason_share_app_secondary_title_text;
	}
	
	private int getDefaultOption1Text() {
		return R.string.tap_reason_share_app_option_btn;
	}
	
	/**
	 * The second option's default label is the remind-later text, not a feedback text.
	 */
	private int getDefaultOption2Text() {
		return R.string.tap_reason_share_app_remind_later_option_btn;
	}
	
	/**
	 * Styles 1 and 3 are matched against the button ids, and every other style against the layout
	 * ids, in line with the two-option layouts of styles 2 and 4. Any Throwable is caught and
	 * logged, so a failing handler does not crash the activity.
	 */
	@Override
	public void onClick(final NormeZoActivity activity, View v) {
		try {
			int id = v.getId();
			switch (getStyleTypeId()) {
			case 1:
			case 3:
				// This is a separate if rather than else-if. Each view has one id, so only one
				// branch can run for a click.
				if(id == R.id.normeZoOption1Btn) {
					configureSecondPhasePage(activity);
				}
				if(id == R.id.normeZoOption2Btn) {
					onLeaveFeedbackClick(activity);
					// Leaving feedback and remind-later both close the prompt right after
					// reporting. Choosing share keeps the activity open for the pager.
					activity.finish();
				} else if(id == R.id.normeZoOption3Btn) {
					onRemindMeLaterClick(activity);
					activity.finish();
				}
				break;
			default:
				if(id == R.id.normeZoOption1BtnLayout) {
					configureSecondPhasePage(activity);
				} else if(id == R.id.normeZoOption2BtnLayout) {
					onRemindMeLaterClick(activity);
					activity.finish();
				}
				break;
			}
		} catch (Throwable e) {
			NormeZoLogger.innerErrorLog(e);
		}
	}
	
	
	/**
	 * Runs when a pager page is tapped. A missing launch intent for the package is reported as an
	 * error and closes the activity. Otherwise a positive second-phase result is reported and
	 * listeners are notified before anything is launched.
	 */
	private void onShareAppClick(NormeZoActivity activity, NormeZoRuleActionConfiguration ruleActionConfiguration) {
		Intent intent = NormeZoUtils.findIntentForPackage(activity.getPackageManager(), appPackageToUse);
		if(intent == null) {
			NormeZo.reportEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.ERROR, NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
			activity.finish();
		} else {
			NormeZoAdvancedListener.NormeZoEventResult eventResult = NormeZoAdvancedListener.NormeZoEventResult.POSITIVE;
			NormeZoAdvancedListener.NormeZoEventSubResult eventSubResult = NormeZoAdvancedListener.NormeZoEventSubResult.POSITIVE;
			NormeZo.reportSecondPhaseRuleEventResult(getEventType(), eventResult, eventSubResult, ruleActionConfiguration);
			
			notifyEventResult(getEventType(), eventResult, eventSubResult);
			
			// The app launches only when no listener is set or the listener declines to override.
			// If the listener overrides, the activity just finishes and the listener handles the
			// action.
			if(NormeZo.getConf().getOnEventResultListener() != null && NormeZo.getConf().getOnEventResultListener().shouldOverrideEventResultAction(getEventType(), eventResult, eventSubResult)) {
				activity.finish();
			} else {
				// Attaches the rule action's final message and image file to the launch intent.
				// The app is started for a result, so the outcome comes back through
				// onActivityResult.
				intent.putExtra(Intent.EXTRA_TEXT, ruleActionConfiguration.getFinalMsgToShare());
				NormeZoUtils.addShareImageIntentParams(intent, ruleActionConfiguration.getImgFilePath(), activity);
				activity.startActivityForResult(intent, SHARE_APP_REQUEST_CODE);
			}
		}
	}
	
	/**
	 * Only the first entry of the configuration map is used. Which entry comes first depends on
	 * the map's iteration order. A null or empty map, or an empty action list, is reported as
	 * NO_TWO_PHASE_CONFIGURATION and closes the activity. Otherwise the first phase is reported as
	 * positive and the content is replaced by the pager.
	 */
	public void configureSecondPhasePage(final NormeZoActivity activity) {	
		
		// Inflated with no parent. Its size is supplied later through the LayoutParams given to
		// setContentView.
		final View view = activity.getLayoutInflater().inflate(R.layout.tap_reason_second_phase_root_view_pager_layout, null);
		
		Map<NormeZoSecondPhaseDialogConfiguration, List<NormeZoRuleActionConfiguration>> secondPhaseDialogConfigurationMapping = NormeZo.getConf().getSecondPhaseDialogConfiguration(getEventType());
		if(secondPhaseDialogConfigurationMapping == null || secondPhaseDialogConfigurationMapping.isEmpty()) {
			NormeZo.reportEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.ERROR, NormeZoAdvancedListener.NormeZoEventSubResult.NO_TWO_PHASE_CONFIGURATION);
			activity.finish();
		} else {
			Map.Entry<NormeZoSecondPhaseDialogConfiguration, List<NormeZoRuleActionConfiguration>> secondPhaseDialogConfigurationEntry = secondPhaseDialogConfigurationMapping.entrySet().iterator().next();
			List<NormeZoRuleActionConfiguration> ruleActionConfigurationList = secondPhaseDialogConfigurationEntry.getValue();
			if(ruleActionConfigurationList == null || ruleActionConfigurationList.isEmpty()) {
				NormeZo.reportEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.ERROR, NormeZoAdvancedListener.NormeZoEventSubResult.NO_TWO_PHASE_CONFIGURATION);
				activity.finish();
			} else {
				NormeZo.reportEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);	
				notifyEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);
				
				final List<NormeZoSecondPhaseRuleActionStylePageLayout> ruleActionViews = new ArrayList<NormeZoSecondPhaseRuleActionStylePageLayout>();
				// One page layout per rule action, in list order. The page index therefore matches
				// the position in the configured list.
				for (NormeZoRuleActionConfiguration ruleActionConfiguration : ruleActionConfigurationList) {
					ruleActionViews.add(new NormeZoSecondPhaseRuleActionStylePageLayout(activity, ruleActionConfiguration));
				}
				
				NormeZoSecondPhaseAdapter adapter = new NormeZoSecondPhaseAdapter(secondPhaseDialogConfigurationEntry.getKey(), 
						ruleActionViews, 
						new NormeZoSecondPhaseAdapter.OnClickListener() {
					@Override
					public void ruleActionTapped(
							NormeZoRuleActionConfiguration ruleActionConfiguration) {
						onShareAppClick(activity, ruleActionConfiguration);
					}

					@Override
					public void dismissTapped(final NormeZoRuleActionConfiguration ruleActionConfiguration) {
						activity.finish();
						NormeZo.reportSecondPhaseRuleEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.POSITIVE, NormeZoAdvancedListener.NormeZoEventSubResult.NEGATIVE, ruleActionConfiguration);
						notifyEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.POSITIVE, NormeZoAdvancedListener.NormeZoEventSubResult.NEGATIVE);
					}

					@Override
					public void waterMarkTapped() {
						activity.onWatermarkClick();
					}
					
				});
				
				final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
				viewPager.setAdapter(adapter);
				// Setting the limit to the page count keeps every page instantiated, so swiping
				// never rebuilds a page.
				viewPager.setOffscreenPageLimit(ruleActionViews.size());
				viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
					// Shrinks pages and tilts them as they move away from the center. Position 0
					// gives scale 1 and no rotation. Position 0.5 gives |0.5-1| = 0.5, so scale
					// 0.75 and rotation -5. Position ±1 gives scale 0.5 and rotation ∓10 degrees.
					public void transformPage(View page, float position) {
						// setScaleX, setScaleY and setRotationY exist only from Honeycomb on.
						// Older devices show plain pages.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							float normalizedposition = Math.abs(Math.abs(position) - 1.0f);
							page.setScaleX(normalizedposition / 2 + 0.5f);
							page.setScaleY(normalizedposition / 2 + 0.5f);
							page.setRotationY(-10 * position);
						}
					}
				});

				// The pager is sized to the full display in pixels rather than to its parent.
				DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				final float screenHeightPixels = dm.heightPixels;
				final float screenWidthPixels = dm.widthPixels;
				
				// Hide the content until the new layout settles, then show it
				final View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
				rootView.setVisibility(View.INVISIBLE);
				
				activity.setContentView(view, new ViewGroup.LayoutParams((int)screenWidthPixels, (int)screenHeightPixels));
				
				// Must follow a successful setup. The error paths above leave the mode at first
				// phase.
				setPageMode(NormeZoPageMode.SECOND_PHASE);
				
				// A Handler created with no looper argument posts to the current thread's looper.
				// Here that is the UI thread running this setup, and the content becomes visible
				// 500 ms later.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						rootView.setVisibility(View.VISIBLE);
					}
				}, 500);
				
			}
		}
	}
	
	@Override
	public void onActivityResult(NormeZoActivity activity, int requestCode, int resultCode, Intent data) {
		// Only the share launch is handled. Other request codes are ignored.
		switch(requestCode) {
		case SHARE_APP_REQUEST_CODE:
			// A RESULT_OK from the target app is reported as an extra positive result. A cancelled
			// or other result reports nothing here, since the positive share result was already
			// sent before the launch.
			if(resultCode == Activity.RESULT_OK) {
				NormeZo.reportEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.POSITIVE, NormeZoAdvancedListener.NormeZoEventSubResult.TRIGGERED_ACTION_RESULT_OK);
			}
			break;
		default:
			break;
		}
	}
}
