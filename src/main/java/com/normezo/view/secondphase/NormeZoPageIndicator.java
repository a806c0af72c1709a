/*
 * Draws a row of equal circles, one per page, centred in the view, with the current page's circle
 * opaque and the others at alpha 64. Sizes come from unprefixed XML attributes or from the
 * setters, and each setter calls invalidate() so the next onDraw uses the new value. onMeasure and
 * onDraw both rely on getDrawingWidth, so the measured width and the centred row always match.
 */
package com.normezo.view.secondphase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.normezo.R;

public class NormeZoPageIndicator extends View {

	static final String	TAG						= "PageIndicator";

	private int			pageCount				= 0;
	private int			currentPage				= 0;
	private float			indicatorRadius = 10;
	private int	indicatorGap	= 10;

	public NormeZoPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Views created from code have no attributes; keep the defaults then
		if (attrs != null) {
			// Attributes are read with a null namespace, so they must be written without a prefix
			// in the layout XML.
			pageCount = attrs.getAttributeIntValue(null, "page_count", pageCount);
			// The XML gives a diameter that is halved into the radius; the fallback passes 20, the
			// default diameter, so an absent attribute keeps the radius at 10.
			indicatorRadius = attrs.getAttributeFloatValue(null, "inidicator_diameter", indicatorRadius * 2) / 2;		
			indicatorGap = attrs.getAttributeIntValue(null, "inidicator_gap", indicatorGap);
		}
	}

	public NormeZoPageIndicator(Context context) {
		this(context, null);
	}

	public NormeZoPageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		// Keeps currentPage inside the new count; with a count of 0 it becomes -1, which onDraw
		// never reaches because it returns early.
		if (currentPage >= pageCount) {
			currentPage = pageCount - 1;
		}
		invalidate();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}

	public float getIndicatorRadius() {
		return indicatorRadius;
	}
	
	public void setIndicatorRadius(float indicatorRadius) {
		this.indicatorRadius = indicatorRadius;
		invalidate();
	}

	public int getIndicatorGap() {
		return indicatorGap;
	}

	public void setIndicatorGap(int indicatorGap) {
		this.indicatorGap = indicatorGap;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int w;
		int h;

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY) {
			w = widthSize;
		} else {
			w = getDrawingWidth();
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			h = heightSize;
		} else {
			// With wrap_content the height is one diameter plus vertical padding, e.g. radius 10
			// gives 20 px plus padding; with no pages it collapses to 0.
			if (pageCount <= 0) {
				h = 0;
			} else {
				h = (int) Math.ceil(indicatorRadius * 2) + getPaddingTop() + getPaddingBottom();
			}
		}
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);	
		if (pageCount == 0) {
			return;
		}
		float y = getHeight() / 2.0F;
		int viewWidth = getWidth();
		int drawingWidth = getDrawingWidth();
		// The first centre is the left edge of the centred row plus one radius; e.g. width 200, 3
		// pages, radius 10, gap 10: row 80, centres at 70, 100 and 130.
		float currentCenterX = (viewWidth - drawingWidth) / 2.0F + indicatorRadius;
		
		Paint paint = new Paint();
		paint.setColor(getContext().getResources().getColor(R.color.tap_reason_midnight_blue_grey));
		paint.setAntiAlias(true); 
		paint.setAlpha(64);
		
		for (int i = 0; i < pageCount; i++) {
			if(i == currentPage){
				// The dim alpha is saved and restored so the circles after the current one are
				// drawn dim again.
				int oldAlpha = paint.getAlpha();
				paint.setAlpha(255);
				canvas.drawCircle(currentCenterX, y, indicatorRadius, paint);
				paint.setAlpha(oldAlpha);
			} else {
				canvas.drawCircle(currentCenterX, y, indicatorRadius, paint);
			}
			currentCenterX += indicatorRadius*2 + indicatorGap;
		} 
	}

	private int getDrawingWidth() {
		if (pageCount == 0) {
			return 0;
		} else {
			// n diameters plus n-1 gaps, e.g. 3 pages, radius 10, gap 10 gives 3*20 + 2*10 = 80
			// px.
			return (int) ((pageCount - 1)*indicatorGap + pageCount * indicatorRadius*2);
		}
	}

}
