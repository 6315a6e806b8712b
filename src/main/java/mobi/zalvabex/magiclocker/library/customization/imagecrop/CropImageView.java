/*
 * Keeps two rectangles in view coordinates: mImageRect, where the picture is drawn fitted and
 * centered, and mFrame, the crop frame inside it. layoutFrame sets both whenever the picture or
 * the view's size changes, touches move or resize mFrame within mImageRect, and getCropRect maps
 * mFrame back to the picture's pixels. Both moving and resizing keep the frame's width over height
 * equal to mAspect.
 */
package mobi.zalvabex.magiclocker.library.customization.imagecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted to the view under a crop frame of a fixed aspect; a drag moves the
 * frame, a drag that starts at its lower right corner resizes it, and it never leaves the picture.
 */
public class CropImageView extends View {

  private Bitmap mBitmap;
  /**
   * Stays 1, a square frame, until setImage sets the caller's aspect.
   */
  private float mAspect = 1f;
  private boolean mCircle;
  private final RectF mImageRect = new RectF();
  private final RectF mFrame = new RectF();
  private float mLastX;
  private float mLastY;
  /**
   * Chosen at ACTION_DOWN and kept for the whole drag, so one gesture either moves the frame or
   * resizes it, never both.
   */
  private boolean mResizing;
  private final float mDensity;
  private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mShadePaint = new Paint();

  public CropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mDensity = context.getResources().getDisplayMetrics().density;
    mFramePaint.setStyle(Paint.Style.STROKE);
    mFramePaint.setStrokeWidth(2 * mDensity);
    mFramePaint.setColor(0xffff8a00);
    mShadePaint.setColor(0x99000000);
  }

  /**
   * aspect is the frame's width over its height.
   */
  public void setImage(Bitmap bitmap, float aspect, boolean circle) {
    mBitmap = bitmap;
    mAspect = aspect;
    mCircle = circle;
    // layoutFrame does nothing while the view has no size yet, and onSizeChanged runs it again
    // once the size is known, so setImage may come before or after layout.
    layoutFrame();
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    layoutFrame();
  }

  /**
   * Fits the picture to the view and centers on it the largest frame of the aspect.
   */
  private void layoutFrame() {
    if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
      return;
    }
    // For example a 2000x1000 picture in a 1000x1000 view gets scale min(0.5, 1) = 0.5 and is
    // drawn 1000x500 from y 250 to 750; with aspect 1 the frame is min(1000, 500) = 500 wide and
    // 500 tall, centered at (500, 500).
    float scale = Math.min(getWidth() / (float) mBitmap.getWidth(), getHeight() / (float) mBitmap.getHeight());
    float width = mBitmap.getWidth() * scale;
    float height = mBitmap.getHeight() * scale;
    mImageRect.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2,
        (getHeight() + height) / 2);
    // The smaller of the picture's width and the width its height allows at this aspect gives the
    // largest frame that fits inside the picture.
    float frameWidth = Math.min(width, height * mAspect);
    float frameHeight = frameWidth / mAspect;
    mFrame.set(mImageRect.centerX() - frameWidth / 2, mImageRect.centerY() - frameHeight / 2,
        mImageRect.centerX() + frameWidth / 2, mImageRect.centerY() + frameHeight / 2);
  }

  /**
   * The frame in the picture's own pixels.
   */
  public Rect getCropRect() {
    // Needs setImage and a laid-out view first. One scale serves both axes because the picture is
    // drawn at the same scale each way; in the example above 2000 / 1000 = 2, so a frame from x
    // 250 to 750 and y 250 to 750 becomes pixels 500 to 1500 across and 0 to 1000 down.
    float scale = mBitmap.getWidth() / mImageRect.width();
    return new Rect(Math.round((mFrame.left - mImageRect.left) * scale),
        Math.round((mFrame.top - mImageRect.top) * scale), Math.round((mFrame.right - mImageRect.left) * scale),
        Math.round((mFrame.bottom - mImageRect.top) * scale));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (mBitmap == null) {
      return;
    }
    canvas.drawBitmap(mBitmap, null, mImageRect, null);
    // shade the picture outside the frame
    canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mFrame.top, mShadePaint);
    canvas.drawRect(mImageRect.left, mFrame.bottom, mImageRect.right, mImageRect.bottom, mShadePaint);
    canvas.drawRect(mImageRect.left, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
    canvas.drawRect(mFrame.right, mFrame.top, mImageRect.right, mFrame.bottom, mShadePaint);
    if (mCircle) {
      canvas.drawOval(mFrame, mFramePaint);
    }
    canvas.drawRect(mFrame, mFramePaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (mBitmap == null) {
      return false;
    }
    float x = event.getX();
    float y = event.getY();
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      float grip = 24 * mDensity;
      // Resizing starts only when the press lands within 24dp of the frame's lower right corner on
      // both axes; a press anywhere else, even outside the frame, moves it.
      mResizing = Math.abs(x - mFrame.right) < grip && Math.abs(y - mFrame.bottom) < grip;
      break;
    case MotionEvent.ACTION_MOVE:
      if (mResizing) {
        // The new width is capped by the room to the picture's right edge and by the room below
        // converted to a width, and is never less than 32dp.
        float maxWidth = Math.min(mImageRect.right - mFrame.left, (mImageRect.bottom - mFrame.top) * mAspect);
        float width = Math.max(32 * mDensity, Math.min(maxWidth, mFrame.width() + x - mLastX));
        mFrame.right = mFrame.left + width;
        mFrame.bottom = mFrame.top + width / mAspect;
      } else {
        // dx and dy are clamped so the frame stops flush with the picture's edges instead of
        // leaving it.
        float dx = Math.max(mImageRect.left - mFrame.left, Math.min(mImageRect.right - mFrame.right, x - mLastX));
        float dy = Math.max(mImageRect.top - mFrame.top, Math.min(mImageRect.bottom - mFrame.bottom, y - mLastY));
        mFrame.offset(dx, dy);
      }
      invalidate();
      break;
    }
    // The position is saved on every event, the press included, so each move applies only the
    // change since the previous event.
    mLastX = x;
    mLastY = y;
    return true;
  }
}
