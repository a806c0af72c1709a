/*
 * An image view that loads images through the SDK container's shared image loader and fades in
 * each new bitmap. Errors from loading or animating are caught and sent to
 * NormeZoLogger.innerErrorLog rather than thrown to the caller or the layout pass.
 */
package com.normezo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.normezo.volley.toolbox.NetworkImageView;

import java.lang.ref.WeakReference;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 */
public final class NormeZoNetworkImageView extends NetworkImageView {


    public NormeZoNetworkImageView(Context context) {
        super(context, null);
    }

    public NormeZoNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public NormeZoNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A throwable from the base class's loading is logged instead of thrown, so a failed load does
     * not break the layout pass that triggered it.
     */
    @Override
    protected void loadImageIfNecessary(boolean isInLayoutPass) {
        try {
            super.loadImageIfNecessary(isInLayoutPass);
        } catch (Throwable t) {
            NormeZoLogger.innerErrorLog(t);
        }
    }

    /**
     * If the container or its loader throws, the default resource is set so the view still shows
     * the placeholder, and the error is logged.
     */
    public void loadUrl(String imageUrl, int defaultImageResId) {
        try {
            NormeZoContainer.getInstance().getImageLoader().load(imageUrl, defaultImageResId, this);
        } catch (Throwable t) {
            setDefaultImageResId(defaultImageResId);
            NormeZoLogger.innerErrorLog(t);
        }


    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        AnimFadeIn animFadeIn = new AnimFadeIn(this);
        // A new 150 ms fade is attached for every bitmap set, replacing any animation set on the
        // view before.
        animFadeIn.setDuration(150);
        setAnimation(animFadeIn);

    }

    private class AnimFadeIn extends Animation {

        /**
         * Held weakly so that a running animation does not keep a removed view from being
         * collected.
         */
        private WeakReference<View> viewWrapper;

        AnimFadeIn(View view) {
            viewWrapper = new WeakReference<>(view);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            try {
                if (viewWrapper != null && viewWrapper.get() != null) {
                    ((ImageView) viewWrapper.get()).setAlpha(100 + Math.round(interpolatedTime * 155));
                    viewWrapper.get().requestLayout();
                    // getParent is null for a detached view; the exception that follows is caught
                    // below and logged.
                    viewWrapper.get().getParent().requestLayout();
                }
            } catch (Throwable e) {
                NormeZoLogger.innerErrorLog(e);
            }
        }
    }

}
