/*
 * Renders a rule action preview page by inflating one of three layouts picked from a
 * configuration's style id and filling it with a title, the message to share and the app icon,
 * plus extras that depend on the style. Only the constructor that takes a configuration shows
 * content; the other two pass null, so the view stays empty. Each colour read from the
 * configuration treats 0 as unset and swaps in a colour resource for the chosen style. Style 1
 * adds app name, store text and rating. Style 2 adds a shared image. Style 3 adds all of these.
 */
package com.normezo.view.secondphase;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoNetworkImageView;
import com.normezo.sdk.NormeZoRuleActionConfiguration;
import com.normezo.view.util.NormeZoUtils;

public class NormeZoSecondPhaseRuleActionStylePageLayout extends LinearLayout {

	/*
	 * ENUMS
	 */
	private enum SecondPhaseStyle {
		/**
		 * The id is compared with the configuration's style id. The layoutId is the layout
		 * inflated into this view for that style.
		 */
		RULE_ACTION_STYLE_1(1, R.layout.tap_reason_second_phase_rule_action_style_1),
		RULE_ACTION_STYLE_2(2, R.layout.tap_reason_second_phase_rule_action_style_2),
		RULE_ACTION_STYLE_3(3, R.layout.tap_reason_second_phase_rule_action_style_3);

		private int id;
		private int layoutId;

		private SecondPhaseStyle(int id, int layoutId) {
			this.id = id;
			this.layoutId = layoutId;
		}

		/**
		 * The lookup is a linear comparison that starts from style 1, so any unknown id, such as 0
		 * or 4, falls back to RULE_ACTION_STYLE_1. For example, id 3 selects the style 3 layout.
		 */
		static SecondPhaseStyle getById(int id) {
			SecondPhaseStyle secondPhaseStyle = RULE_ACTION_STYLE_1;

			if (id == RULE_ACTION_STYLE_1.id)
				secondPhaseStyle = RULE_ACTION_STYLE_1;
			else if (id == RULE_ACTION_STYLE_2.id)
				secondPhaseStyle = RULE_ACTION_STYLE_2;
			else if (id == RULE_ACTION_STYLE_3.id)
				secondPhaseStyle = RULE_ACTION_STYLE_3;

			return secondPhaseStyle;
		}
	}

	/*
	 * Data Members
	 */
	private NormeZoRuleActionConfiguration ruleActionConfiguration;

	/**
	 * No configuration is passed, so an instance built this way shows no content.
	 */
	public NormeZoSecondPhaseRuleActionStylePageLayout(Context context) {
		super(context);
		if (!isInEditMode())
			onCreateView(context, null);
	}

	/**
	 * The attribute set goes only to the superclass and the configuration is null, so an instance
	 * declared in XML stays empty.
	 */
	public NormeZoSecondPhaseRuleActionStylePageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
			onCreateView(context, null);

	}

	/**
	 * This is the only constructor that inflates content. The edit mode check skips inflation
	 * inside the layout editor.
	 */
	public NormeZoSecondPhaseRuleActionStylePageLayout(Context context,
			NormeZoRuleActionConfiguration ruleActionConfiguration) {

		super(context);

		if (!isInEditMode())
			onCreateView(context, ruleActionConfiguration);
	}

	/**
	 * Returns this layout itself, either unchanged when the configuration is null or as the root
	 * returned by inflate with attachToRoot true.
	 */
	private View onCreateView(Context context, NormeZoRuleActionConfiguration ruleActionConfiguration) {

		this.ruleActionConfiguration = ruleActionConfiguration;

		// Built with no configuration, the view stays an empty LinearLayout, as in edit mode.
		if (ruleActionConfiguration == null)
			return this;

		SecondPhaseStyle secondPhaseStyle = SecondPhaseStyle.getById(ruleActionConfiguration.getStyleId());

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The chosen layout is attached to this view. It must contain every id looked up below
		// without a null check; a missing one makes the following call throw NullPointerException.
		View view = layoutInflater.inflate(secondPhaseStyle.layoutId, this, true);

		TextView topTitleTextView = (TextView) view.findViewById(R.id.normeZoSecondPhaseRuleActionTopTitle);

		// A configured colour of 0, which is fully transparent in ARGB, can't be told apart from
		// unset, so it always gets the default title colour.
		if (ruleActionConfiguration.getTitleTextColor() == 0) {
			topTitleTextView.setTextColor(getResources().getColor(
					R.color.tap_reason_second_phase_rule_action_style_title_text_color));
		} else {
			topTitleTextView.setTextColor(ruleActionConfiguration.getTitleTextColor());
		}

		TextView mainContentTextView = (TextView) view.findViewById(R.id.normeZoSecondPhaseRuleActionMsgToShareText);

		// Set Msg to share
		mainContentTextView.setText(ruleActionConfiguration.getFinalMsgToShare());

		ImageView appIconImageView = (ImageView) view.findViewById(R.id.normeZoSecondPhaseRuleActionAppDataAppIconImage);

		// Set App Icon of the app
		appIconImageView.setImageDrawable(NormeZoUtils.getAppIcon(context));

		View ruleActionContainer = view.findViewById(R.id.normeZoSecondPhaseRuleActionContainer);

		// The silver border is used only by styles 1 and 2. Style 3 sets a flat background colour
		// with no border.
		int borderColor = getResources().getColor(R.color.tap_reason_silver_grey);

		if (secondPhaseStyle.equals(SecondPhaseStyle.RULE_ACTION_STYLE_1)) {

			// TextUtils.isEmpty covers both null and "", so either value falls back to the style 1
			// title string.
			String topTitleText = ruleActionConfiguration.getTitleText();
			if (TextUtils.isEmpty(topTitleText)) {
				topTitleText = context.getString(R.string.tap_reason_second_phase_style_1_secondary_title_text);
			}

			topTitleTextView.setText(topTitleText);

			int msgToShareTextColor = ruleActionConfiguration.getMsgTextColor();

			if (msgToShareTextColor == 0)
				msgToShareTextColor = getResources().getColor(
						R.color.tap_reason_second_phase_rule_action_style_1_msg_text_color);

			mainContentTextView.setTextColor(msgToShareTextColor);

			int backgroundColor = ruleActionConfiguration.getBackgroundColor();

			if (backgroundColor == 0) {
				backgroundColor = getResources().getColor(
						R.color.tap_reason_second_phase_rule_action_style_1_bg_color);
			}

			// Set Background Color
			NormeZoUtils.createBorderWithRoundedCorners(ruleActionContainer, backgroundColor, borderColor, 5f, 1);

			// One resolved colour is shared by the app name, the store text and the rating text so
			// that all three match.
			int appDataColor = 0;

			TextView appNameTextView = (TextView) view.findViewById(R.id.normeZoSecondPhaseRuleActionAppNameTextView);

			// The app name comes from the global NormeZo configuration, not from the rule action
			// configuration.
			String appName = NormeZo.getConf().getAppName();
			appNameTextView.setText(appName);

			// Set appName text color
			appDataColor = ruleActionConfiguration.getAppDataTextColor();

			if (appDataColor == 0) {
				appDataColor = context.getResources().getColor(
						R.color.tap_reason_second_phase_rule_action_style_1_app_data_text_color);
			}

			appNameTextView.setTextColor(appDataColor);

			TextView appStoreTextView = (TextView) view
					.findViewById(R.id.normeZoSecondPhaseRuleActionAppStoreTextView);

			// Set appStore text color
			appStoreTextView.setTextColor(appDataColor);

			NormeZoRatingView ratingView = (NormeZoRatingView) view
					.findViewById(R.id.normeZoSecondPhaseRuleActionRatingView);

			// Zero stars hides the rating. Any other value shows it with black stars here and
			// white stars in style 3.
			if (ruleActionConfiguration.getNumOfRatingStars() == 0) {
				ratingView.setVisibility(View.GONE);
			} else {

				ratingView.setVisibility(View.VISIBLE);
				ratingView.setTextColor(appDataColor);
				ratingView.setRatingStarColor(NormeZoRatingView.NormeZoRatingViewType.BLACK);

				// Set Rate
				ratingView.setRating(ruleActionConfiguration.getNumOfRatingStars());

				// Set Num of Ratings
				ratingView.setNumberOfRates(ruleActionConfiguration.getRatingCount());
			}
		} else if (secondPhaseStyle.equals(SecondPhaseStyle.RULE_ACTION_STYLE_2)) {
			// Style 2 has no app name or rating views. It adds the image to share and a border
			// around the app icon.
			String topTitleText = ruleActionConfiguration.getTitleText();

			if (TextUtils.isEmpty(topTitleText)) {
				topTitleText = context.getString(R.string.tap_reason_second_phase_style_2_secondary_title_text);
			}

			topTitleTextView.setText(topTitleText);

			int msgToShareTextColor = ruleActionConfiguration.getMsgTextColor();

			if (msgToShareTextColor == 0)
				msgToShareTextColor = context.getResources().getColor(
						R.color.tap_reason_second_phase_rule_action_style_2_msg_text_color);

			mainContentTextView.setTextColor(msgToShareTextColor);

			int backgroundColor = ruleActionConfiguration.getBackgroundColor();

			if (backgroundColor == 0) {
				backgroundColor = context.getResources().getColor(
						R.color.tap_reason_second_phase_rule_action_style_2_bg_color);
			}

			// Set Background Color
			NormeZoUtils.createBorderWithRoundedCorners(ruleActionContainer, backgroundColor, borderColor, 5f, 1);

			NormeZoNetworkImageView networkImageView = (NormeZoNetworkImageView) view
					.findViewById(R.id.normeZoSecondPhaseRuleActionStyle2ImgToShare);

			// An empty URL leaves a transparent rounded background. Otherwise the image is loaded
			// from the URL, with the drawable resource passed as the fallback.
			String imageToShare = ruleActionConfiguration.getMessageVersionImageUrl();

			// Set Image To Share
			if (TextUtils.isEmpty(imageToShare)) {
				networkImageView.setBackgroundResource(R.drawable.tap_reason_transparent_background_with_round_corners);
			} else {
				networkImageView.loadUrl(imageToShare, R.drawable.tap_reason_9);
			}

			// Going by the argument order used above (fill, then border), the icon gets a green
			// fill and a border in the container's resolved background colour, so the border
			// blends into the container.
			NormeZoUtils.createBorderWithRoundedCorners(appIconImageView,
					getResources().getColor(R.color.tap_reason_green), backgroundColor, 5f, 30);
		} else if (secondPhaseStyle.equals(SecondPhaseStyle.RULE_ACTION_STYLE_3)) {
			// Style 3 fills the app data and rating like style 1, then sets the background and
			// image like style 2. Its background is a plain colour, which replaces any rounded
			// border drawable.
			String topTitleText = ruleActionConfiguration.getTitleText();

			if (TextUtils.isEmpty(topTitleText)) {
				topTitleText = context.getString(R.string.tap_reason_second_phase_style_3_secondary_title_text);
			}

			topTitleTextView.setText(topTitleText);

			TextView appNameTextView = (TextView) view.findViewById(R.id.normeZoSecondPhaseRuleActionAppNameTextView);

			String appName = NormeZo.getConf().getAppName();
			appNameTextView.setText(appName);

			// Set appName text color
			int appDataColor = ruleActionConfiguration.getAppDataTextColor();

			if (appDataColor == 0) {
				appDataColor = context.getResources().getColor(
						R.color.tap_reason_second_phase_rule_action_style_3_app_data_text_color);
			}

			appNameTextView.setTextColor(appDataColor);

			TextView appStoreTextView = (TextView) view
					.findViewById(R.id.normeZoSecondPhaseRuleActionAppStoreTextView);

			appStoreTextView.setTextColor(appDataColor);

			NormeZoRatingView ratingView = (NormeZoRatingView) view
					.findViewById(R.id.normeZoSecondPhaseRuleActionRatingView);

			if (ruleActionConfiguration.getNumOfRatingStars() == 0) {
				ratingView.setVisibility(View.GONE);
			} else {

				ratingView.setVisibility(View.VISIBLE);
				ratingView.setTextColor(appDataColor);
				ratingView.setRatingStarColor(NormeZoRatingView.NormeZoRatingViewType.WHITE);

				// Set Rate
				ratingView.setRating(ruleActionConfiguration.getNumOfRatingStars());

				// Set Num of Ratings
				ratingView.setNumberOfRates(ruleActionConfiguration.getRatingCount());
			}

			// A setBackgroundColor call on the container is used instead of
			// createBorderWithRoundedCorners, so this style gets square corners and no border.
			int backgroundColor = ruleActionConfiguration.getBackgroundColor();

			if (backgroundColor == 0) {
				backgroundColor = context.getResources().getColor(
						R.color.tap_reason_second_phase_rule_action_style_3_bg_color);
			}

			// Set Background Color
			ruleActionContainer.setBackgroundColor(backgroundColor);

			NormeZoNetworkImageView networkImageView = (NormeZoNetworkImageView) view
					.findViewById(R.id.normeZoSecondPhaseRuleActionStyle3ImgToShare);

			String imageToShare = ruleActionConfiguration.getMessageVersionImageUrl();

			// Set Image To Share
			if (TextUtils.isEmpty(imageToShare)) {
				networkImageView.setBackgroundResource(R.drawable.tap_reason_transparent_background_with_round_corners);
			} else {
				networkImageView.loadUrl(imageToShare, R.drawable.tap_reason_9);
			}
		}

		// One of the three branches always runs, because getById never returns anything other than
		// the three styles.
		return view;
	}

	/**
	 * Returns null in edit mode, because onCreateView never runs there, and for a view built
	 * without a configuration.
	 */
	public NormeZoRuleActionConfiguration getRuleActionConfiguration() {
		return ruleActionConfiguration;
	}

}
