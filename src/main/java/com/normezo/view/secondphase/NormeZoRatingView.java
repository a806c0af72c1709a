/*
 * Shows five star images and a rating-count label from an inflated layout, choosing a full, half
 * or empty drawable for each star from the selected star set. The views are looked up only outside
 * edit mode, so the setters work only on a real device. setRatingStarColor must run before
 * setRating, because ratingViewType starts null and setRating reads it. setTextColor must run
 * before setNumberOfRates, which is the only place the color is applied.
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

import java.util.ArrayList;
import java.util.List;

public class NormeZoRatingView extends LinearLayout {
	
	/**
	 * Each constant holds the drawable ids for its full, half and empty star.
	 */
	static enum NormeZoRatingViewType {
		WHITE(R.drawable.tap_reason_white_star_full, R.drawable.tap_reason_white_half_star_full, R.drawable.tap_reason_white_star_empty),
		BLACK(R.drawable.tap_reason_star_full, R.drawable.tap_reason_star_half, R.drawable.tap_reason_star_empty);
		
		private int fullStarResID;
		private int halfStarResID;
		private int emptyStarResID;
		
		private NormeZoRatingViewType(int fullStarResID, int halfStarResID, int emptyStarResID) {
			this.fullStarResID = fullStarResID;
			this.halfStarResID = halfStarResID;
			this.emptyStarResID = emptyStarResID;
		}
	}
	
	public NormeZoRatingView(Context context) {
		super(context);
		if(!isInEditMode()){
			onCreateView();
		}	

	}
	
	public NormeZoRatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()){
			onCreateView();
		}	
	}
	
	private List<ImageView> ratingViews;
	
	private NormeZoRatingViewType ratingViewType;
	/**
	 * Stays 0, a fully transparent ARGB color, until setTextColor is called.
	 */
	private int textColor;

	private static final int NUMBER_OF_RATING_STARS = 5;
	
	/**
	 * The layout is inflated into this view (attachToRoot true), so the returned view is this
	 * LinearLayout; the list order maps index 0 to star 1.
	 */
	private View onCreateView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.tap_reason_rating_view, this, true);
		
		ratingViews = new ArrayList<ImageView>();
		
		ratingViews.add(((ImageView) view.findViewById(R.id.rating1ImageView)));
		ratingViews.add(((ImageView) view.findViewById(R.id.rating2ImageView)));
		ratingViews.add(((ImageView) view.findViewById(R.id.rating3ImageView)));
		ratingViews.add(((ImageView) view.findViewById(R.id.rating4ImageView)));
		ratingViews.add(((ImageView) view.findViewById(R.id.rating5ImageView)));
		
		return view;
	}
	
	NormeZoRatingView setTextColor(int color) {
		textColor = color;
		return this;
	}

	/**
	 * A star is full when its number is at most the rating, half when it equals the rating rounded
	 * up, else empty; e.g. 3.5 gives stars 1-3 full, 4 half (ceil 4), 5 empty, while 3.0 leaves
	 * star 4 empty because ceil(3.0) is 3.
	 */
	void setRating(double rating) {
		ImageView starView;
		for (int starNumber = 1; starNumber <= NUMBER_OF_RATING_STARS; starNumber++) {
			
			starView = ratingViews.get(starNumber-1);
			if (starNumber <= rating) {
				starView.setImageDrawable(getContext().getResources().getDrawable(ratingViewType.fullStarResID));
				
			} else if (starNumber == Math.ceil(rating)) {
				starView.setImageDrawable(getContext().getResources().getDrawable(ratingViewType.halfStarResID));
				
			} else {
				starView.setImageDrawable(getContext().getResources().getDrawable(ratingViewType.emptyStarResID));
				
			}
			
		}		
	}

	void setRatingStarColor(NormeZoRatingViewType ratingViewType) {
		this.ratingViewType = ratingViewType;
	}

	/**
	 * Hidden for null, empty or "0"; "1" uses the singular text without the number, anything else
	 * fills the number into the plural format. The match is by exact string, so "1.0" takes the
	 * plural form.
	 */
	void setNumberOfRates(String numberOfRates) {
		TextView ratingTextView = (TextView) findViewById(R.id.ratingTextView);
		ratingTextView.setTextColor(textColor);
		if (TextUtils.isEmpty(numberOfRates) || "0".equals(numberOfRates)) {
			ratingTextView.setVisibility(View.GONE);
		} else {
			ratingTextView.setVisibility(View.VISIBLE);
			if ("1".equals(numberOfRates)) {
				ratingTextView.setText(getContext().getString(R.string.tap_reason_second_phase_rule_action_single_rating_text_format));
			} else {
				ratingTextView.setText(getContext().getString(R.string.tap_reason_second_phase_rule_action_rating_text_format, numberOfRates));
			}
		}
	}
	
}
