/*
 * Sizes an image view from its drawable's proportions, optionally capped by a scaled size of a
 * named ancestor. The constructor reads styled attributes once into final fields: bit flags
 * choosing which dimensions follow the drawable, an ancestor id, and width and height ratios.
 * onMeasure first narrows the space inside the padding using that ancestor. It then picks a branch
 * by the two flags and passes the computed sizes to ImageView's own measuring as EXACTLY specs.
 * Every other case falls back to the parent's specs unchanged.
 */
package com.norlatra.songs.chifayarab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	private final boolean useIntrinsicWidth;
	private final boolean useIntrinsicHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 of useIntrinsicDimensions enables the width and bit 2 the height, so a value of 3
		// enables both and 0 neither.
		useIntrinsicWidth = (a.getInt(
				R.styleable.AspectRatioImageView_useIntrinsicDimensions, 0) & 0x00000001) == 0x00000001;
		useIntrinsicHeight = (a.getInt(
				R.styleable.AspectRatioImageView_useIntrinsicDimensions, 0) & 0x00000002) == 0x00000002;

		referenceViewId = a.getResourceId(
				R.styleable.AspectRatioImageView_refViewId, View.NO_ID);
		widthRatio = a.getFloat(
				R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(
				R.styleable.AspectRatioImageView_heightRatio, 1);

		// All attributes are read before recycling, because a recycled TypedArray must not be read
		// again.
		a.recycle();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// These are the content limits inside the padding, and the ancestor cap below can only
		// lower them.
		double specMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double specMaxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		double refWidth = -1;
		double refHeight = -1;

		// The ancestor lookup runs only when a ratio differs from 1, so with both ratios at 1 no
		// cap applies even if an id is set.
		if (this.referenceViewId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d)) {
			ViewParent parent = this.getParent();
			View referenceView;
			// The walk stops at the first ancestor whose id matches, or at the first parent that
			// is not a View (the window's root). The reference must be an ancestor, not a sibling.
			while ((referenceView = parent instanceof View ? (View) parent : null) != null) {
				if (referenceView.getId() == this.referenceViewId) {
					ViewGroup.LayoutParams params = referenceView.getLayoutParams();
					if (params != null) {
						// A fixed layout size takes priority over the measured one. For example,
						// params.width 400, widthRatio 0.5 and 20 px of horizontal padding give
						// refWidth 180. A non-positive result is ignored below.
						refWidth = (params.width > 0 ? params.width : referenceView.getMeasuredWidth())
								* widthRatio - horizontalPadding;
						refHeight = (params.height > 0 ? params.height : referenceView.getMeasuredHeight())
                                * heightRatio - verticalPadding;
					}
					break;
				}
				parent = referenceView.getParent();
			}
			// The cap only ever shrinks the spec limit and never enlarges it.
			if (refWidth > 0 && specMaxWidth > refWidth) {
				specMaxWidth = refWidth;
			}
			if (refHeight > 0 && specMaxHeight > refHeight) {
				specMaxHeight = refHeight;
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (useIntrinsicWidth && useIntrinsicHeight) {
				double desiredWidth = d.getIntrinsicWidth();
				double desiredHeight = d.getIntrinsicHeight();

				if (desiredWidth > 0 && desiredHeight > 0) {
					// An unspecified dimension (e.g. in a scrolling container) sets no bound; with
					// neither bounded the drawable keeps its intrinsic size.
					double ratioWidth = modeWidth == MeasureSpec.UNSPECIFIED
							? Double.POSITIVE_INFINITY : Math.abs(specMaxWidth / desiredWidth);
					double ratioHeight = modeHeight == MeasureSpec.UNSPECIFIED
							? Double.POSITIVE_INFINITY : Math.abs(specMaxHeight / desiredHeight);
					// The smaller scale makes the drawable fit both limits. For example, limits of
					// 300x600 and a 100x50 drawable give ratios 3 and 12, so the scale is 3 and
					// the content is 300x150 before padding.
					double ratio = Math.min(ratioWidth, ratioHeight);
					if (Double.isInfinite(ratio)) {
						ratio = 1;
					}
					measuredWidth = (int) (desiredWidth * ratio + 0.5);
					measuredHeight = (int) (desiredHeight * ratio + 0.5);
					measuredWidth += horizontalPadding;
					measuredHeight += verticalPadding;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

			} else if (useIntrinsicWidth) {
				double desiredWidth = d.getIntrinsicWidth();
				if (desiredWidth > 0) {
					double desiredHeight = d.getIntrinsicHeight();
					// The height follows the width limit times the drawable's aspect. For example,
					// a 300 px limit and a 200x100 drawable give 150 plus vertical padding.
					measuredHeight = (int) (0.5 + specMaxWidth * desiredHeight / desiredWidth);
					measuredHeight += verticalPadding;
					// only the height is forced, the width keeps the parent's spec
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							measuredHeight, MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (useIntrinsicHeight) {
				double desiredHeight = d.getIntrinsicHeight();
				if (desiredHeight > 0) {
					double desiredWidth = d.getIntrinsicWidth();
					// This mirrors the width case: a 400 px height limit and a 100x200 drawable
					// give a width of 200 plus horizontal padding.
					measuredWidth = (int) (0.5 + specMaxHeight * desiredWidth / desiredHeight);
					measuredWidth += horizontalPadding;
					// only the width is forced, the height keeps the parent's spec
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth,
							MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// Only the both-flags branch with positive intrinsic sizes reaches this line, and it
			// forces both dimensions exactly.
			super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth,
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
					measuredHeight, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
