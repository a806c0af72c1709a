/*
 * Supplies the pages of a ViewPager dialog, one page per rule-action view in the list. Each page
 * inflates the same layout and styles its header, footer, action button and background from the
 * dialog configuration, where 0 or empty text means "use the default resource". It places the
 * page's rule-action view into a frame and shows a page indicator set to that page's position. It
 * wires the close, action and watermark taps to the listener, then sizes and aligns the container
 * for the current screen orientation. The inflated page layout itself is the key object the pager
 * tracks.
 */
package com.normezo.view.secondphase;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normezo.R;
import com.normezo.SupportLibrary.support.v4.view.PagerAdapter;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoNetworkImageView;
import com.normezo.sdk.NormeZoRuleActionConfiguration;
import com.normezo.sdk.NormeZoSecondPhaseDialogConfiguration;
import com.normezo.view.util.NormeZoUtils;

import java.util.List;

public class NormeZoSecondPhaseAdapter extends PagerAdapter {

	/**
	 * dismissTapped and ruleActionTapped receive the configuration of the rule-action view on the
	 * page that was tapped.
	 */
	public interface OnClickListener {
		void waterMarkTapped();

		void dismissTapped(NormeZoRuleActionConfiguration ruleActionConfiguration);

		void ruleActionTapped(NormeZoRuleActionConfiguration ruleActionConfiguration);

	}

	/**
	 * One entry per page; the same view objects are reused whenever a page is created again.
	 */
	private List<NormeZoSecondPhaseRuleActionStylePageLayout> subviews;
	private NormeZoSecondPhaseDialogConfiguration				conf;
	private OnClickListener										onClickListener;

	public NormeZoSecondPhaseAdapter(NormeZoSecondPhaseDialogConfiguration conf, List<NormeZoSecondPhaseRuleActionStylePageLayout> subviews, OnClickListener onClickListener) {
		this.subviews = subviews;
		this.conf = conf;
		this.onClickListener = onClickListener;
	}

	/**
	 * Click handlers keep the listener they were given when their page was built, so a new
	 * listener reaches only pages instantiated afterwards.
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Inflates without attaching so the page can be styled first, then adds it and returns it as
	 * the key that isViewFromObject compares by identity.
	 */
	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		LayoutInflater inflater = LayoutInflater.from(collection.getContext());
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tap_reason_second_phase_layout, collection, false);
		innerInstantiateItem(position, layout, subviews.get(position), onClickListener);

		collection.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages, so instantiateItem is never asked for a position.
		return subviews == null ? 0 : subviews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	private void innerInstantiateItem(final int position, final View view, final NormeZoSecondPhaseRuleActionStylePageLayout ruleActionView, final OnClickListener onClickListener) {

		NormeZoNetworkImageView normeZoTopImg = (NormeZoNetworkImageView) view.findViewById(R.id.normeZoHeaderTopImg);
		// Loads the configured icon, with the default top icon for the channel's app type as the
		// fallback.
		normeZoTopImg.loadUrl(conf.getTopIconName(), NormeZoUtils.getDefaultTopIconByAppType(conf.getChannelType().getAppType()));

		TextView normeZoHeaderTxt = (TextView) view.findViewById(R.id.normeZoSecondPhaseTopHeaderTxt);
		Context context = view.getContext();
		if (TextUtils.isEmpty(conf.getTopHeaderText())) {
			normeZoHeaderTxt.setText(context.getString(R.string.tap_reason_second_phase_main_title_text));
		} else {
			normeZoHeaderTxt.setText(conf.getTopHeaderText());
		}

		// A color of 0 counts as unset here and for the other colors below, so a fully transparent
		// color cannot be configured.
		if (conf.getTopHeaderTextColor() == 0) {
			normeZoHeaderTxt.setTextColor(context.getResources().getColor(R.color.tap_reason_second_phase_top_header_text_color));
		} else {
			normeZoHeaderTxt.setTextColor(conf.getTopHeaderTextColor());
		}

		int colorHeader = conf.getTopHeaderColor();
		if (colorHeader == 0) {
			colorHeader = context.getResources().getColor(NormeZoUtils.getDefaultHeaderColorResource(conf.getChannelType().getAppType()));
		}
		NormeZoUtils.setBackgroundColor(view.findViewById(R.id.normeZoSecondPhaseHeaderContainer), colorHeader);

		View footerContainer = view.findViewById(R.id.normeZoSecondPhaseFooterContainer);
		if (conf.getFooterColor() == 0) {
			footerContainer.setBackgroundColor(context.getResources().getColor(R.color.tap_reason_second_phase_footer_color));
		} else {
			footerContainer.setBackgroundColor(conf.getFooterColor());
		}

		Button ruleActionBtn = (Button) view.findViewById(R.id.normeZoSecondPhaseActionBtn);
		if (TextUtils.isEmpty(conf.getActionBtnText())) {
			ruleActionBtn.setText(context.getString(R.string.tap_reason_second_phase_action_button_text));
		} else {
			ruleActionBtn.setText(conf.getActionBtnText());
		}

		if (conf.getActionBtnTextColor() == 0) {
			ruleActionBtn.setTextColor(context.getResources().getColor(R.color.tap_reason_second_phase_action_btn_text_color));
		} else {
			ruleActionBtn.setTextColor(conf.getActionBtnTextColor());
		}

		int actionBtnColor = conf.getActionBtnColor();
		if (actionBtnColor == 0) {
			// With no configured button color, the button uses the same default resource as the
			// header.
			actionBtnColor = context.getResources().getColor(NormeZoUtils.getDefaultHeaderColorResource(conf.getChannelType().getAppType()));
		}
		NormeZoUtils.createBorderWithRoundedCorners(ruleActionBtn, actionBtnColor, 0, 10.0F);

		View poweredByView = view.findViewById(R.id.tap_reason_powered_by_layout);
		// Visibility comes from the global NormeZo configuration, not from this dialog's conf;
		// while GONE the view gets no taps.
		if (NormeZo.getConf().isUseLogoWatermark()) {
			poweredByView.setVisibility(View.VISIBLE);
		} else {
			poweredByView.setVisibility(View.GONE);
		}
		poweredByView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onClickListener != null) {
					onClickListener.waterMarkTapped();
				}
			}
		});

		int colorBG = conf.getBgColor();
		if (colorBG == 0) {
			colorBG = context.getResources().getColor(R.color.tap_reason_second_phase_bg_color);
		}
		NormeZoUtils.setBackgroundColor(view.findViewById(R.id.normeZoSecondPhaseMainContainer), colorBG);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.normeZoSecondPhaseRuleActionViewContainer);
		// A page instantiated again reuses its view, still held by the destroyed page's container.
		if (ruleActionView.getParent() != null) {
			((ViewGroup) ruleActionView.getParent()).removeView(ruleActionView);
		}
		frameLayout.addView(ruleActionView, params);
		frameLayout.invalidate();

		NormeZoPageIndicator pageIndicator = (NormeZoPageIndicator) view.findViewById(R.id.normeZoSecondPhasePageIndicator);
		// INVISIBLE, unlike GONE, keeps the indicator's space, so one-page and multi-page dialogs
		// get the same layout height.
		if (subviews.size() < 2) {
			pageIndicator.setVisibility(View.INVISIBLE);
		} else {
			// Each page has its own indicator, set to that page's position, so the highlight
			// changes as pages slide in rather than being redrawn on one view.
			pageIndicator.setPageCount(subviews.size());
			pageIndicator.setCurrentPage(position);
			pageIndicator.bringToFront();
		}

		ImageButton closeButton = (ImageButton) view.findViewById(R.id.normeZoSecondPhaseCloseBtn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickListener != null) {
					onClickListener.dismissTapped(ruleActionView.getRuleActionConfiguration());
				}
			}
		});

		ruleActionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickListener != null) {
					onClickListener.ruleActionTapped(ruleActionView.getRuleActionConfiguration());
				}
			}
		});

		// The container gets a fixed width from resources and wraps its content vertically.
		int width = context.getResources().getDimensionPixelSize(R.dimen.tap_reason_default_dialog_width);
		FrameLayout.LayoutParams rootContainer = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout rootContainerView = (LinearLayout) view.findViewById(R.id.normeZoSecondPhaseContainerView);
		// Orientation values other than the three listed leave the container's layout params as
		// they were.
		switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
			case Configuration.ORIENTATION_UNDEFINED:
				rootContainer.gravity = Gravity.CENTER;
				rootContainerView.setLayoutParams(rootContainer);
				rootContainerView.setGravity(Gravity.CENTER);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				float dpHeight = dm.heightPixels / dm.density;
				// Measures at the fixed width with unlimited height to get the container's natural
				// height before choosing its gravity.
				rootContainerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				float containerDpHeight = rootContainerView.getMeasuredHeight() / dm.density;
				// Both heights are divided by the same density, so this is a pixel comparison;
				// e.g. 720 px at density 2 gives 360 dp, and an 800 px container (400 dp) does not
				// fit, so it is anchored at the top and only centred horizontally.
				if (dpHeight > containerDpHeight) {
					rootContainer.gravity = Gravity.CENTER;
				} else {
					rootContainer.gravity = Gravity.CENTER_HORIZONTAL;
				}
				rootContainerView.setLayoutParams(rootContainer);
				rootContainerView.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
		}

	}

}
