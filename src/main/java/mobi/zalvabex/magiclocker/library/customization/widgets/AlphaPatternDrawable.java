/*
 * Paints its bounds as a grid of squares alternating between white and light grey like a
 * chessboard, with the last column and row cut short so nothing falls outside the bounds.
 */
package mobi.zalvabex.magiclocker.library.customization.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A checkerboard of light and dark squares, drawn behind a color so that its transparency shows.
 */
public class AlphaPatternDrawable extends Drawable {

  private final int mRectangleSize;
  private final Paint mLightPaint = new Paint();
  private final Paint mDarkPaint = new Paint();

  public AlphaPatternDrawable(int rectangleSize) {
    // A size below 1 is raised to 1 so both loops always advance.
    mRectangleSize = Math.max(1, rectangleSize);
    mLightPaint.setColor(0xffffffff);
    mDarkPaint.setColor(0xffcbcbcb);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    for (int top = bounds.top, row = 0; top < bounds.bottom; top += mRectangleSize, row++) {
      for (int left = bounds.left, col = 0; left < bounds.right; left += mRectangleSize, col++) {
        // The parity of row plus column alternates the colors both across and down, and the top
        // left square is light.
        Paint paint = (row + col) % 2 == 0 ? mLightPaint : mDarkPaint;
        canvas.drawRect(left, top, Math.min(left + mRectangleSize, bounds.right),
            Math.min(top + mRectangleSize, bounds.bottom), paint);
      }
    }
  }

  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
  }

  @Override
  public int getOpacity() {
    // Each square is drawn in an opaque color and together they cover the bounds.
    return PixelFormat.OPAQUE;
  }
}
