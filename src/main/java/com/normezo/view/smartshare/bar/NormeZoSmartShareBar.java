/*
 * Shows a horizontal bar of share channel icons. The items are added lazily on the first measure
 * that reports a positive width, and a trailing "view all" button is always appended. Each
 * constructor reads the item size and registers the bar with NormeZo, which returns the state
 * object that click handling depends on. The visible count is the smallest of three numbers: the
 * configured items, the configured maximum, and the number that fits minus one slot for the view
 * all button. A click on the view all button opens the share dialog, while a click on an item
 * builds an intent for its channel type. Any error in building or launching is caught and logged.
 */
package com.normezo.view.smartshare.bar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoConfiguration;
import com.normezo.sdk.NormeZoGeneralCons;
import com.normezo.sdk.NormeZoLogger;
import com.normezo.sdk.NormeZoNetworkImageView;
import com.normezo.sdk.NormeZoSmartShareControlState;
import com.normezo.view.util.NormeZoUtils;

public class NormeZoSmartShareBar extends LinearLayout implements View.OnClickListener {

	/*
	 * Data Members
	 */
	private LayoutParams layoutParams;
	/**
	 * The float pixel width from getDimension drives the fit calculation. The layoutParams use the
	 * integer pixel size of the same dimension for both sides, so every item is square.
	 */
	private float smartShareBarItemWidth;
	private NormeZoSmartShareControlState smartShareBarState;

	public NormeZoSmartShareBar(Context context) {
		super(context);
		initDataMembers();
	}

	public NormeZoSmartShareBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDataMembers();
	}

	@TargetApi(11)
	public NormeZoSmartShareBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDataMembers();
	}

	private void initDataMembers() {
		smartShareBarItemWidth = getResources().getDimension(R.dimen.tap_reason_smart_share_bar_item_img_width);
		layoutParams = new LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.tap_reason_smart_share_bar_item_img_width),
				getResources().getDimensionPixelSize(R.dimen.tap_reason_smart_share_bar_item_img_width));

		// The returned state may be null, and onClick then ignores every tap.
		smartShareBarState = NormeZo.showSmartShareBarShow(this, getContext());

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first measure pass gives the width that the item count is computed from.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// width can be zero when xml of the view define wrap_content
		int width = getMeasuredWidth();
		int childCount = getChildCount();
		try {

			// Children are built only once, on the first pass that has a positive width. Later
			// passes skip this block because childCount is then nonzero.
			if (childCount == 0 && width > 0) {
				NormeZoConfiguration.NormeZoSmartShareItemConfiguration items[] = NormeZo.getConf()
						.getSmartShareConfiguration().getItems();

				if (items != null && items.length != 0) {
					int avaibleNumOfItems = items.length;

					int maxNumOfItemsFromConfiguration = NormeZo.getConf().getSmartShareConfiguration()
							.getMaxNumOfItemsInShareBar();

					// A maximum of 0 or less means no cap is applied.
					if (maxNumOfItemsFromConfiguration > 0) {
						avaibleNumOfItems = Math.min(avaibleNumOfItems, maxNumOfItemsFromConfiguration);
					}

					// number of items based on width
					int numOfItems = calculateNumOfItemsBasedOnWidth(width);
					// This happens when the width is smaller than one item. Nothing is added, not
					// even the view all button.
					if (numOfItems == 0) {
						NormeZoLogger.innerErrorLog("[w]=" + width + " [biw]="
								+ smartShareBarItemWidth);
					} else {
						// For example, width 300 and item width 48 give floor(6.25) = 6 slots,
						// leaving 5 for items. With 8 configured items and a maximum of 4, the bar
						// shows 4 items plus view all. With exactly 1 slot, only view all is
						// shown.
						numOfItems--; // make space for the view all channels
										// item
						avaibleNumOfItems = Math.min(numOfItems, avaibleNumOfItems);

						for (int i = 0; i < avaibleNumOfItems; i++) {
							NormeZoNetworkImageView smartShareBarItemView = createItemView(items[i]);
							addView(smartShareBarItemView, layoutParams);
						}

						// ADD VIEW ALL CHANNELS BTN
						addView(
								createItemView(NormeZo.getConf().getSmartShareConfiguration().getShareAllItemImgUrl(),
										R.drawable.tap_reason_smart_share_all_channels, null), layoutParams);
					}

					// A second measure pass is needed so the newly added children are measured.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		} catch (Throwable e) {
			NormeZoLogger.innerErrorLog(e);
		}
	}

	private NormeZoNetworkImageView createItemView(NormeZoConfiguration.NormeZoSmartShareItemConfiguration item) {

		// The default icon is a drawable resource looked up by the name given by the channel's app
		// type. The item itself becomes the tag that onClick reads.
		return createItemView(
				item.getImgUrl(),
				NormeZoUtils.getDrawableResourceId(getContext(),
						new String(item.getChannelType().getAppType().getSmartShareDefaultIconName())), item);
	}

	/**
	 * A null tag marks the view all button. An empty URL sets only the default image; otherwise
	 * the URL is loaded with the default as the fallback.
	 */
	private NormeZoNetworkImageView createItemView(String imgUrl, int defaultImgResId, Object tag) {
		NormeZoNetworkImageView smartShareBarItemView = new NormeZoNetworkImageView(getContext());
		smartShareBarItemView.setClickable(true);
		smartShareBarItemView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		if (TextUtils.isEmpty(imgUrl)) {
			smartShareBarItemView.setDefaultImageResId(defaultImgResId);
		} else {
			smartShareBarItemView.loadUrl(imgUrl, defaultImgResId);
		}
		smartShareBarItemView.setTag(tag);
		smartShareBarItemView.setOnClickListener(this);

		return smartShareBarItemView;
	}

	private int calculateNumOfItemsBasedOnWidth(int width) {
		int numOfItems = 1;
		try {
			// Float division then floor, so 300 / 48.0 gives 6.25, which becomes 6. The initial
			// value of 1 is returned only if an exception is thrown.
			numOfItems = (int) Math.floor((width / smartShareBarItemWidth));
		} catch (Throwable e) {
			NormeZoLogger.innerErrorLog(e);
		}
		return numOfItems;
	}

	@Override
	public void onClick(View v) {

		try {
			if (smartShareBarState != null) {
				if (v.getTag() == null) { // in case the tag is null this is
											// the view all channels control
											// button
					String dialogId = NormeZo.showSmartShareDialog(
							String.format("%s-[DIALOG]", smartShareBarState.getUserGeneratedId()), getContext());
					// The dialog is opened under the bar's generated id with a "-[DIALOG]" suffix,
					// and the id it returns is reported to the state.
					smartShareBarState.onViewAllShareChannelsSelected(dialogId);

				} else {
					NormeZoConfiguration.NormeZoSmartShareItemConfiguration currentSelectedItem = (NormeZoConfiguration.NormeZoSmartShareItemConfiguration) v
							.getTag();

					if (currentSelectedItem != null) {
						// The state returns the message text, which the email and package intents
						// use. The Google Play intent ignores it.
						String msgToShare = smartShareBarState.onChannelSelected(currentSelectedItem);

						Intent intent = null;
						if (NormeZoGeneralCons.NormeZoAppType.GOOGLE_PLAY.equals(currentSelectedItem.getChannelType().getAppType())) {
							intent = NormeZo.generateGooglePlayIntent();
						} else if (NormeZoGeneralCons.NormeZoAppType.EMAIL.equals(currentSelectedItem.getChannelType().getAppType())) {
							intent = NormeZoUtils.generateEmailIntent(getContext().getPackageManager(),
									currentSelectedItem.getPackageToActivate(), NormeZo.getConf().getAppName(), null,
									msgToShare);
						} else {
							// The text and image extras are added only when an intent for the
							// package was found.
							intent = NormeZoUtils.findIntentForPackage(getContext().getPackageManager(),
									currentSelectedItem.getPackageToActivate());

							if (intent != null) {
								intent.putExtra(Intent.EXTRA_TEXT, msgToShare);
								NormeZoUtils.addShareImageIntentParams(intent,
										currentSelectedItem.getImgToShareLocalFilePath(), getContext());
							}

						}

						// A null intent from any of the three branches moves the state to the
						// error state instead of starting an activity.
						if (intent == null) {
							smartShareBarState.changeState(NormeZoGeneralCons.NormeZoSmartShareState.ERROR_PACKAGE_DOESNT_EXIST);
						} else {
							getContext().startActivity(intent);
						}
					}

				}
			}
		} catch (Throwable e) {
			// Any throwable, including the ActivityNotFoundException that startActivity can throw,
			// is logged and not propagated.
			NormeZoLogger.innerErrorLog(e);
		}

	}
}
