/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, using XML attributes read once in
 * the constructor. onMeasure first turns the incoming measure specs into a content box by removing
 * padding. It can then shrink that box to a fraction of a chosen ancestor's size, and finally
 * scales the drawable into the box. With both fit flags the drawable is fitted inside the box;
 * with one flag that axis keeps the parent's spec and the other axis is derived from the aspect
 * ratio and forced EXACTLY. Without a drawable, a usable intrinsic size or any fit flag, it
 * measures like a plain ImageView.
 */
package com.mivorio.dev842139.app994893;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the content box in
     * onMeasure.
     */
    private final int referenceViewId;
    /**
     * Both ratios default to 1.0, and the ancestor cap runs only when at least one of them differs
     * from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, and the array must be recycled once
        // every value has been read.
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // The fit flag value 1 fits the width, the flag value 2 fits the height.
        fitWidth = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        // Both bits may be set together (fit value 3), which selects the fit-inside branch in
        // onMeasure.
        fitHeight = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // View.NO_ID means no reference view; the ratio cap in onMeasure is skipped in that case.
        referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int sWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int sHeight = MeasureSpec.getMode(heightMeasureSpec);
        final int szWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int szHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int hPadding = paddingLeft + paddingRight;
        final int vPadding = paddingTop + paddingBottom;

        // Content size left after padding; it goes negative when the padding exceeds the spec
        // size.
        double reqWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double reqHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        if ((referenceViewId != View.NO_ID)
                && ((widthRatio != 1.0f) || (heightRatio != 1.0f))) {
            ViewParent parent = getParent();
            View ancestor = null;
            // Walks up the parent chain until an ancestor with the reference id is found; parent ends
            // up null, or the view root that is no View, when none matches.
            while (parent instanceof View) {
                ancestor = (View)parent;
                if (ancestor.getId() == referenceViewId) {
                    break;
                } else {
                    parent = ancestor.getParent();
                }
            }
            // True only when the loop broke on a match, because parent then still points at the
            // matching ancestor.
            if (parent instanceof View) {
                ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                if (lp != null) {
                    double w;
                    // A positive layout width is an explicit pixel size. MATCH_PARENT and
                    // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                    // instead, and that can still be 0 before its first measure.
                    if (lp.width > 0) {
                        w = lp.width;
                    } else {
                        w = ancestor.getMeasuredWidth();
                    }
                    // Example: an ancestor 1000 px wide, widthRatio 0.5 and 20 px of horizontal
                    // padding give w = 480, so a 700 px request is cut to 480.
                    w = (w * widthRatio) - hPadding;

                    double h;
                    if (lp.height > 0) {
                        h = lp.height;
                        h = (h * heightRatio) - vPadding;
                    } else {
                        h = ancestor.getMeasuredHeight();
                        h = (h * heightRatio) - vPadding;
                    }

                    // The cap can only shrink the request; a w or h that is not positive, such as
                    // one from a measured size of 0, leaves that axis alone.
                    if ((w > 0.0) && (reqWidth > w)) {
                        reqWidth = w;
                    }
                    if ((h > 0.0) && (reqHeight > h)) {
                        reqHeight = h;
                    }
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable == null){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            double scaleFactor, newWidth, newHeight;
            if (fitWidth && fitHeight) {
                newWidth = drawable.getIntrinsicWidth();
                newHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so this case falls back to default
                // measuring.
                if ((newWidth > 0.0) && (newHeight > 0.0)) {
                    scaleFactor = Math.abs(reqWidth / newWidth);
                    // The smaller factor keeps both sides inside the box: a 200x100 drawable in a
                    // 400x400 box gets min(2, 4) = 2 and measures 400x200 plus padding.
                    scaleFactor = Math.min(scaleFactor, Math.abs(reqHeight / newHeight));
                    newWidth = newWidth * scaleFactor;
                    newHeight = newHeight * scaleFactor;
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back because measure specs include it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (newWidth + 0.5)) + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(((int) (newHeight + 0.5)) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                newWidth = drawable.getIntrinsicWidth();
                if (newWidth > 0.0) {
                    // Example: a 300x150 drawable with reqWidth 600 gives a height of 150 * 600 /
                    // 300 = 300, forced EXACTLY, while the width spec passes through unchanged.
                    newHeight = drawable.getIntrinsicHeight() * reqWidth / newWidth;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (newHeight + 0.5)) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                newHeight = drawable.getIntrinsicHeight();
                if (newHeight > 0.0) {
                    // Mirror of the fitWidth case: the width follows reqHeight through the
                    // drawable's aspect ratio, and the height spec is kept.
                    newWidth = drawable.getIntrinsicWidth() * reqHeight / newHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (newWidth + 0.5)) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

    }
}
