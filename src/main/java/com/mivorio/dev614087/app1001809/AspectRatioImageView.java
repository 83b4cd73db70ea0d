package com.mivorio.dev614087.app1001809;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from the drawable's aspect ratio, optionally capped to a fraction of
 * an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

    private final int targetViewId;
    private final boolean scaleHeightFromWidth;
    private final boolean scaleWidthFromHeight;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is a bit field: bit 1 scales height from width, bit 2 scales width from height,
        // and 3 sets both, which fits the drawable inside both limits.
        this.scaleHeightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        this.scaleWidthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        // Without a target id the ancestor cap is skipped.
        this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();

        int padWidth = pl + pr;
        int padHeight = pt + pb;

        // Content size without padding; an UNSPECIFIED spec usually gives 0 here.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padHeight;

        // With both ratios at 1 the ancestor is never searched, even when an id is set.
        if (targetViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            View target = null;
            ViewParent p = getParent();
            // Walks up the parents and takes the first one whose id matches. The window root above
            // the top view is not a View, and the walk ends there.
            while (p instanceof View) {
                View v = (View) p;
                if (v.getId() == targetViewId) {
                    target = v;
                    break;
                }
                p = v.getParent();
            }

            // Limit the available size to the requested fraction of the target ancestor's size.
            if (target != null) {
                ViewGroup.LayoutParams targetParams = target.getLayoutParams();
                if (targetParams != null) {
                    double lMaxWidth = -1;
                    double lMaxHeight = -1;
                    // A fixed positive layout size wins. MATCH_PARENT, WRAP_CONTENT and 0 fall
                    // back to the measured size, which is 0 before the target's first measure.
                    // Example: width 400, ratio 0.5, padding 20 gives a cap of 180.
                    if (targetParams.width > 0) {
                        lMaxWidth = targetParams.width * widthRatio - padWidth;
                    } else {
                        lMaxWidth = target.getMeasuredWidth() * widthRatio - padWidth;
                    }

                    if (targetParams.height > 0) {
                        lMaxHeight = targetParams.height * heightRatio - padHeight;
                    } else {
                        lMaxHeight = target.getMeasuredHeight() * heightRatio - padHeight;
                    }

                    // The cap only tightens, and a non-positive cap is ignored.
                    if (lMaxWidth > 0 && maxWidth > lMaxWidth) {
                        maxWidth = lMaxWidth;
                    }

                    if (lMaxHeight > 0 && maxHeight > lMaxHeight) {
                        maxHeight = lMaxHeight;
                    }
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            double width, height;

            if (scaleHeightFromWidth && scaleWidthFromHeight) {
                width = d.getIntrinsicWidth();
                height = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, which fails this check.
                if (width > 0 && height > 0) {
                    // Uniform fit inside both limits. Example: a 200x100 drawable in a 300x300
                    // area gives sw 1.5, sh 3, scale 1.5, so 300x150 plus padding.
                    double sw = Math.abs(maxWidth / width);
                    double sh = Math.abs(maxHeight / height);
                    double scale = Math.min(sw, sh);
                    width = (width * scale);
                    height = (height * scale);

                    // Add 0.5 to avoid truncation
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + padWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + padHeight, MeasureSpec.EXACTLY));
                    return;
                } else {
                    // not valid dimensions on the drawable, just measure normally
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                if (scaleHeightFromWidth) {
                    // desiredHeight = maxWidth * intrinsicHeight / intrinsicWidth

                    width = d.getIntrinsicWidth();

                    if (width > 0) {
                        height = d.getIntrinsicHeight();

                        // Example: a 200x100 drawable with maxWidth 300 gives height 150. EXACTLY
                        // can exceed the parent's AT_MOST height.
                        height = maxWidth * height / width;

                        // We add 0.5 to avoid truncation
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (height + 0.5) + padHeight, MeasureSpec.EXACTLY));
                        return;
                    } else {
                        // not valid dimensions on the drawable, just measure normally
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        return;
                    }
                } else if (scaleWidthFromHeight) {
                    // desiredWidth = maxHeight * intrinsicWidth / intrinsicHeight

                    height = d.getIntrinsicHeight();

                    if (height > 0) {
                        width = d.getIntrinsicWidth();

                        // Mirror of the height case: the width is forced EXACTLY and the parent's
                        // height spec is kept.
                        width = maxHeight * width / height;

                        // We add 0.5 to avoid truncation
                        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + padWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                        return;
                    } else {
                        // not valid dimensions on the drawable, just measure normally
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        return;
                    }
                } else {
                    // Neither height nor width scaled... just perform normal measurement
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        } else {
            // no drawable, just perform normal measurement
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
    }
}
