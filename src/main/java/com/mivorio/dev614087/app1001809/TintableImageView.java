/*
 * An ImageView that tints its image with a color filter whose color comes from a ColorStateList,
 * chosen for the view's current drawable state. The list comes from the tintColors styled
 * attribute when the view is built, or later from setTintList. drawableStateChanged re-applies the
 * filter when a stateful list may pick a different color. The mode defaults to SRC_IN.
 */
package com.mivorio.dev614087.app1001809;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The mode must be set before loadAttributes, because updateTint passes tintMode straight
        // to setColorFilter.
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attributeSet, defStyle);
    }

    private void updateTint() {
        if (this.tintList != null) {
            // A state with no entry in the list yields Color.TRANSPARENT. With SRC_IN, a
            // transparent color makes the image draw fully transparent.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), this.tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        if (context != null) {
            // defStyle is used as the default style attribute, and no default style resource is
            // given.
            TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);
            // A resource that cannot be resolved is swallowed, which leaves tintList as it was:
            // null at construction, so no filter is applied.
            try {
                // The tint may be given as a color state list resource or as a plain color
                int resourceId = typedArray.getResourceId(R.styleable.TintableImageView_tintColors, 0);
                this.tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : typedArray.getColorStateList(R.styleable.TintableImageView_tintColors);
                updateTint();
            } catch (Resources.NotFoundException e) {
            } finally {
                // Recycling in finally returns the typed array even when the lookup throws.
                typedArray.recycle();
            }
        }
    }

    public final void setTintList(ColorStateList list, PorterDuff.Mode mode) {
        this.tintList = list;
        this.tintMode = mode;
        // This path calls super directly instead of updateTint and invalidates so the new color is
        // drawn. A null list removes the filter.
        if (list != null) {
            super.setColorFilter(list.getColorForState(getDrawableState(), Color.TRANSPARENT), mode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color in every state, so only stateful lists
        // are re-evaluated.
        if (this.tintList != null && this.tintList.isStateful()) {
            updateTint();
        }
    }
}
