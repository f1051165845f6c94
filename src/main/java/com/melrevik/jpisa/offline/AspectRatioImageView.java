/*
 * An ImageView that sizes itself to its drawable's aspect ratio. The fitMode attribute is read as
 * bit flags that choose whether the width, the height or both are fitted. onMeasure first narrows
 * the available size using an optional ancestor view scaled by widthRatio and heightRatio. It then
 * turns the drawable's intrinsic size into EXACTLY measure specs, and falls back to ImageView's
 * own measuring when no rule applies.
 */
package com.melrevik.jpisa.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can maintain the aspect ratio of its image
 */
public class AspectRatioImageView extends ImageView {
  private final int anchorViewId;
  private final double widthRatio;
  private final double heightRatio;
  private final boolean matchWidth;
  private final boolean matchHeight;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);

    TypedArray typedArray = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);

    // Bit 1 of fitMode selects width fitting and bit 2 height fitting, so a value of 3 sets both
    // flags and 0 sets neither.
    this.matchWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1);
    this.matchHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2);
    // Ancestor whose size caps this view; NO_ID turns the anchor off.
    this.anchorViewId = typedArray.getResourceId(
        R.styleable.AspectRatioImageView_sizeAnchor, View.NO_ID);
    this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio,
        1.0f);
    this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio,
        1.0f);
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int padding_w = this.getPaddingLeft() + this.getPaddingRight();
    int padding_h = this.getPaddingTop() + this.getPaddingBottom();

    // Available content size, taken from the specs minus padding; both values may be lowered
    // below.
    double maxWidth = MeasureSpec.getSize(widthSpec) - padding_w;
    double maxHeight = MeasureSpec.getSize(heightSpec) - padding_h;

    // The anchor is only looked up when a ratio differs from 1.0, so ratios of exactly 1.0 on both
    // axes ignore the anchor.
    if (this.anchorViewId != View.NO_ID && (this.widthRatio != 1.0
                                            || this.heightRatio != 1.0)) {
      // The walk ends, with no anchor, at the window root, whose parent is not a view.
      View v = (this.getParent() instanceof View) ? (View)this.getParent() : null;
      while (v != null) {
        if (v.getId() == this.anchorViewId)
          break;
        v = (v.getParent() instanceof View) ? (View)v.getParent() : null;
      }
      if (v != null) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
          if (lp != null) {
            // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are negative
            // constants, so they fall back to the anchor's measured width.
            int anchorWidth = (lp.width > 0) ? lp.width
                : v.getMeasuredWidth();
            int anchorHeight = (lp.height > 0) ? lp.height
                : v.getMeasuredHeight();

            // An anchor 1000 pixels wide with widthRatio 0.5 and 20 pixels of horizontal padding
            // gives 480; this only lowers maxWidth and is ignored when not positive.
            double ratioMaxWidth = anchorWidth * widthRatio - padding_w;
            double ratioMaxHeight = anchorHeight * heightRatio - padding_h;

            if (ratioMaxWidth > 0 && maxWidth > ratioMaxWidth)
              maxWidth = ratioMaxWidth;
            if (ratioMaxHeight > 0 && maxHeight > ratioMaxHeight)
              maxHeight = ratioMaxHeight;
        }
      }
    }
    Drawable drawable = this.getDrawable();
    if (drawable != null) {
      if (this.matchWidth && this.matchHeight) {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
              // The smaller scale keeps the image inside both limits: a 200 by 100 drawable in 400
              // by 400 gives min(2, 4) = 2 and a 400 by 200 result, with 0.5 added before
              // truncation to round.
              double multiplier = Math.min(
                  Math.abs(maxWidth / intrinsicWidth),
                  Math.abs(maxHeight / intrinsicHeight));
              int width = (int) ((multiplier * intrinsicWidth) + 0.5);
              int height = (int) ((multiplier * intrinsicHeight) + 0.5);
              super.onMeasure(
                  MeasureSpec.makeMeasureSpec(width + padding_w,
                      MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec(height + padding_h,
                      MeasureSpec.EXACTLY));
              return;
        }

      } else if (this.matchWidth) {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth > 0) {
          // Width takes all the available space and height follows the ratio: a 200 by 100
          // drawable with maxWidth 300 gives ratio 1.5 and height 150, while the incoming width
          // spec is passed through unchanged.
          double ratio = maxWidth / intrinsicWidth;
          double intrinsicHeight = drawable.getIntrinsicHeight();
          int height = (int) ((ratio * intrinsicHeight) + 0.5);
          super.onMeasure(
              widthSpec,
              MeasureSpec.makeMeasureSpec(height + padding_h,
                  MeasureSpec.EXACTLY));
              return;
        }

      } else if (this.matchHeight) {
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicHeight > 0) {
          // Mirror of the width case, with the height spec kept and the width derived.
          double ratio = maxHeight / intrinsicHeight;
          double intrinsicWidth = drawable.getIntrinsicWidth();
          int width = (int) ((ratio * intrinsicWidth) + 0.5);
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(width + padding_w,
                  MeasureSpec.EXACTLY), heightSpec);
              return;
        }
      }
    }
    // Reached with no drawable, no fit flag, or a non-positive intrinsic size.
    super.onMeasure(widthSpec, heightSpec);
  }
}
