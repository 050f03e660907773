package com.quaradex.camp.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Re-measures this view and its children from the scaling mode (FIT by default) and the
 * width/height ratio given to setAspectRatio.
 */
public final class VideoFrameLayout extends FrameLayout {

    private static final String TAG = VideoFrameLayout.class.getSimpleName();


    private ScalingMode scalingMode = ScalingMode.FIT;

    /**
     * Maximum fractional deviation from the target aspect ratio for which we consider exact
     * equality to have been achieved.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;

    /**
     * The scaling modes for the camp wrapper view.
     */
    public enum ScalingMode {
        /**
         * Keep the measured size as is, ignoring the aspect ratio.
         */
        STRETCH,
        /**
         * Scale to fill the camp view orientation. Some of the camp view may be cropped.
         */
        ZOOM,
        /**
         * Scale to fit inside the camp view orientation. All of the camp view will be visible.
         */
        FIT,
        /**
         * Use the full measured width and a 16:9 height.
         */
        SIXTEEN_NINE

    }

    private float videoAspectRatio;

    public VideoFrameLayout(Context context) {
        super(context);
    }

    public VideoFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set aspect ratio for camp wrapped view.
     * If this ratio is 0, it is ignored.
     * @param videoAspectRatio width/height for camp wrapped view
     */
    public void setAspectRatio(float videoAspectRatio) {
        // Layout is requested only when the ratio changes, so repeated calls with the same value
        // cost nothing. A ratio of 0 means unset, and ZOOM and FIT then keep the first
        // measurement.
        if (this.videoAspectRatio != videoAspectRatio) {
            this.videoAspectRatio = videoAspectRatio;
            requestLayout();
        }
    }

    public ScalingMode getScalingMode() {
        return scalingMode;
    }

    public VideoFrameLayout setScalingMode(ScalingMode scalingMode) {
        if (this.scalingMode != scalingMode) {
            this.scalingMode = scalingMode;
            requestLayout();
        }
        return this;
    }

    private class MeasureSpecs {
        public int widthMeasureSpec;
        public int heightMeasureSpec;

        public MeasureSpecs(int widthMeasureSpec, int heightMeasureSpec) {
            this.widthMeasureSpec = widthMeasureSpec;
            this.heightMeasureSpec = heightMeasureSpec;
        }
    }

    /**
     * Override to implement scale mode.
     * @param widthMeasureSpec width to measure
     * @param heightMeasureSpec height to measure
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpecs measureSpecs;
        // Handle different scalingModes

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (scalingMode == ScalingMode.STRETCH) {
            // no need to check measureSpecs
            return;
        }

        switch(scalingMode) {
            case ZOOM:
                measureSpecs = getMeasureSpecsForScaleModeZoom();
                break;
            case FIT:
                measureSpecs = getMeasureSpecsForScaleModeFit();
                break;
            case SIXTEEN_NINE:
                measureSpecs = getMeasureSpecsForScaleMode16x9();
                break;

            default:
                measureSpecs = null;
                break;
        }

        // Null means the ratio is unset or already close enough, so the first-pass size stands.
        // Otherwise a second pass with EXACTLY specs fixes the size of this view and its children.
        if (measureSpecs != null) {
            super.onMeasure(measureSpecs.widthMeasureSpec, measureSpecs.heightMeasureSpec);
        }

    }

    /**
     * Enlarges one dimension so the ratio holds while still covering the measured area. For
     * example, ratio 16/9 in 1000x1000 gives 1777x1000, and the extra width is cropped.
     */
    private MeasureSpecs getMeasureSpecsForScaleModeZoom() {
        if (videoAspectRatio == 0) {
            // Aspect ratio not set.
            return null;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int _width;
        int _height;
        int _widthMeasureSpec;
        int _heightMeasureSpec;

        int specWidth = width;
        int specHeight = height;

        // fill the view in both dimensions, the overflowing one gets cropped
        int viewWidthFullScreen = (int) (specWidth / videoAspectRatio);
        _height = viewWidthFullScreen <= specHeight ? specHeight : viewWidthFullScreen;
        int viewHeightFullScreen = (int) (specHeight * videoAspectRatio);
        _width = viewHeightFullScreen > specWidth ? viewHeightFullScreen : specWidth;

        _widthMeasureSpec = MeasureSpec.makeMeasureSpec(_width, MeasureSpec.EXACTLY);
        _heightMeasureSpec = MeasureSpec.makeMeasureSpec(_height, MeasureSpec.EXACTLY);

        return new MeasureSpecs(_widthMeasureSpec, _heightMeasureSpec);
    }

    private MeasureSpecs getMeasureSpecsForScaleModeFit() {
        if (videoAspectRatio == 0) {
            // Aspect ratio not set.
            return null;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int _width = width;
        int _height = height;
        int _widthMeasureSpec;
        int _heightMeasureSpec;

        int specWidth = width;
        int specHeight = height;

        // For example, ratio 16/9 in 1000x1000 gives viewAspectRatio 1.0 and deformation 0.778.
        // That is positive, so the height shrinks to 562 for 1000x562. Within 1% the first-pass
        // size is kept.
        float viewAspectRatio = (float) specWidth / specHeight;
        float aspectDeformation = videoAspectRatio / viewAspectRatio - 1;
        if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
            return null;
        }
        if (aspectDeformation > 0) {
            _height = (int) (specWidth / videoAspectRatio);
        } else {
            _width = (int) (specHeight * videoAspectRatio);
        }
        _widthMeasureSpec = MeasureSpec.makeMeasureSpec(_width, MeasureSpec.EXACTLY);
        _heightMeasureSpec = MeasureSpec.makeMeasureSpec(_height, MeasureSpec.EXACTLY);

        return new MeasureSpecs(_widthMeasureSpec, _heightMeasureSpec);
    }

    /**
     * Ignores videoAspectRatio, so this mode applies even when the ratio is 0. A width of 1920
     * gives 1080; integer division truncates, so 1000 gives 562.
     */
    private MeasureSpecs getMeasureSpecsForScaleMode16x9() {
        int width = getMeasuredWidth();
        int _width = width;
        int _height = (width * 9 / 16);
        int _widthMeasureSpec;
        int _heightMeasureSpec;

        _widthMeasureSpec = MeasureSpec.makeMeasureSpec(_width, MeasureSpec.EXACTLY);
        _heightMeasureSpec = MeasureSpec.makeMeasureSpec(_height, MeasureSpec.EXACTLY);

        return new MeasureSpecs(_widthMeasureSpec, _heightMeasureSpec);
    }
}
