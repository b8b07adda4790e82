package com.selrodor.live.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that shrinks one dimension to keep a set aspect ratio inside the space it is
 * offered.
 */
public class AutoFitTextureView extends TextureView {
  private int ratioWidth = 0;
  private int ratioHeight = 0;

  public AutoFitTextureView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
   * calculated from the parameters. Note that the actual sizes of parameters don't matter, that is,
   * calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
   *
   * @param width Relative horizontal size
   * @param height Relative vertical size
   */
  public void setAspectRatio(final int width, final int height) {
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Size cannot be negative.");
    }
    ratioWidth = width;
    ratioHeight = height;
    requestLayout();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int width = MeasureSpec.getSize(widthMeasureSpec);
    final int height = MeasureSpec.getSize(heightMeasureSpec);

    // A zero ratio, including the initial state, means no ratio: the view takes the full offered
    // size.
    if (ratioWidth == 0 || ratioHeight == 0) {
      setMeasuredDimension(width, height);
      return;
    }

    // Integer maths. For 1080x1920 offered and ratio 3:4, 1080 < 1920*3/4 = 1440, so the result is
    // 1080x1440.
    if (width < height * ratioWidth / ratioHeight) {
      setMeasuredDimension(width, width * ratioHeight / ratioWidth);
    } else {
      setMeasuredDimension(height * ratioWidth / ratioHeight, height);
    }
  }
}
