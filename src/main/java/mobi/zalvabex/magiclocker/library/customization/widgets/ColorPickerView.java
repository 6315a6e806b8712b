/*
 * Holds the color as separate hue, saturation, value and alpha fields: setColor splits an int
 * color into them and getColor joins them back. layoutPanels places the square, the hue bar and
 * the alpha bar from the view's size and density, onDraw paints them with gradients and a marker
 * at each current value, and onTouchEvent picks a panel on the first touch and maps the finger's
 * position into that panel's field, telling the listener after each change. Showing the alpha
 * slider lays the panels out again, since the square shrinks to make room for the bar.
 */
package mobi.zalvabex.magiclocker.library.customization.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a color by touch: saturation across and value down a square, hue down a bar beside it,
 * and, when the alpha slider is shown, transparency along a bar below. Without the alpha slider
 * the color is opaque.
 */
public class ColorPickerView extends View {

  public interface OnColorChangedListener {
    void onColorChanged(int color);
  }

  private static final int PANEL_NONE = 0;
  private static final int PANEL_SAT_VAL = 1;
  private static final int PANEL_HUE = 2;
  private static final int PANEL_ALPHA = 3;

  /**
   * Hue is in degrees 0 to 360, saturation and value run 0 to 1, and alpha 0 to 255, the ranges
   * Color.colorToHSV and HSVToColor use.
   */
  private float mHue = 0f;
  private float mSat = 0f;
  private float mVal = 0f;
  private int mAlpha = 0xff;
  private boolean mShowAlpha = false;
  /**
   * The panel the current gesture started on; it stays fixed until the finger lifts, so a drag
   * that crosses into another panel keeps changing the first one.
   */
  private int mTouchPanel = PANEL_NONE;
  private OnColorChangedListener mListener;

  private final float mDensity;
  private final RectF mSatValRect = new RectF();
  private final RectF mHueRect = new RectF();
  private final RectF mAlphaRect = new RectF();
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mTrackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private AlphaPatternDrawable mAlphaPattern;

  public ColorPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mDensity = context.getResources().getDisplayMetrics().density;
    mTrackerPaint.setStyle(Paint.Style.STROKE);
    mTrackerPaint.setStrokeWidth(2 * mDensity);
    mTrackerPaint.setColor(0xff1c1c1c);
    mAlphaPattern = new AlphaPatternDrawable((int) (5 * mDensity));
  }

  public void setOnColorChangedListener(OnColorChangedListener listener) {
    mListener = listener;
  }

  public void setAlphaSliderVisible(boolean visible) {
    mShowAlpha = visible;
    layoutPanels();
    invalidate();
  }

  public void setColor(int color) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    mHue = hsv[0];
    mSat = hsv[1];
    mVal = hsv[2];
    mAlpha = Color.alpha(color);
    invalidate();
  }

  public int getColor() {
    // With the slider hidden the alpha field is ignored, so a color set with alpha 0x80 comes back
    // opaque.
    return Color.HSVToColor(mShowAlpha ? mAlpha : 0xff, new float[] { mHue, mSat, mVal });
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    layoutPanels();
  }

  private void layoutPanels() {
    float spacing = 10 * mDensity;
    float barSize = 30 * mDensity;
    float alphaSpace = mShowAlpha ? barSize + spacing : 0;
    // The square's side is what is left once the spacing, the hue bar and, if shown, the alpha bar
    // are taken out; at density 1 in a 300x300 view with the alpha bar, min(300 - 30 - 30, 300 -
    // 20 - 40) = 240.
    float side = Math.min(getWidth() - 3 * spacing - barSize, getHeight() - 2 * spacing - alphaSpace);
    // A view too small for the bars gives a negative side, which is held at zero.
    side = Math.max(side, 0);
    mSatValRect.set(spacing, spacing, spacing + side, spacing + side);
    mHueRect.set(mSatValRect.right + spacing, spacing, mSatValRect.right + spacing + barSize, mSatValRect.bottom);
    // The alpha bar spans from the square's left to the hue bar's right; it is laid out even when
    // hidden, but drawn and touched only when shown.
    mAlphaRect.set(spacing, mSatValRect.bottom + spacing, mHueRect.right, mSatValRect.bottom + spacing + barSize);
    mAlphaPattern.setBounds((int) mAlphaRect.left, (int) mAlphaRect.top, (int) mAlphaRect.right,
        (int) mAlphaRect.bottom);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // saturation grows to the right and value falls downwards
    int hueColor = Color.HSVToColor(new float[] { mHue, 1f, 1f });
    Shader valShader = new LinearGradient(0, mSatValRect.top, 0, mSatValRect.bottom, 0xffffffff, 0xff000000,
        Shader.TileMode.CLAMP);
    Shader satShader = new LinearGradient(mSatValRect.left, 0, mSatValRect.right, 0, 0xffffffff, hueColor,
        Shader.TileMode.CLAMP);
    // Multiplying the white-to-black vertical gradient by the white-to-hue horizontal one gives
    // white at the top left, the pure hue at the top right and black along the bottom.
    mPaint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
    canvas.drawRect(mSatValRect, mPaint);
    canvas.drawCircle(mSatValRect.left + mSat * mSatValRect.width(),
        mSatValRect.top + (1f - mVal) * mSatValRect.height(), 6 * mDensity, mTrackerPaint);

    // hue runs from 360 at the top to 0 at the bottom
    int[] hues = new int[7];
    for (int i = 0; i < hues.length; i++) {
      // Seven stops from 360 down to 0 in 60 degree steps; 360 and 0 are both red, so the bar
      // starts and ends in red.
      hues[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
    }
    mPaint.setShader(new LinearGradient(0, mHueRect.top, 0, mHueRect.bottom, hues, null, Shader.TileMode.CLAMP));
    canvas.drawRect(mHueRect, mPaint);
    float hueY = mHueRect.top + (1f - mHue / 360f) * mHueRect.height();
    canvas.drawRect(mHueRect.left, hueY - 2 * mDensity, mHueRect.right, hueY + 2 * mDensity, mTrackerPaint);

    if (mShowAlpha) {
      // opaque at the left, transparent at the right
      mAlphaPattern.draw(canvas);
      int opaque = Color.HSVToColor(new float[] { mHue, mSat, mVal });
      // Clearing the top eight bits keeps the current color's RGB with alpha zero for the bar's
      // right end.
      mPaint.setShader(new LinearGradient(mAlphaRect.left, 0, mAlphaRect.right, 0, opaque, opaque & 0x00ffffff,
          Shader.TileMode.CLAMP));
      canvas.drawRect(mAlphaRect, mPaint);
      // Alpha 255 puts the marker at the bar's left end and 0 at its right end, matching the
      // gradient.
      float alphaX = mAlphaRect.left + (1f - mAlpha / 255f) * mAlphaRect.width();
      canvas.drawRect(alphaX - 2 * mDensity, mAlphaRect.top, alphaX + 2 * mDensity, mAlphaRect.bottom, mTrackerPaint);
    }
    mPaint.setShader(null);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      if (mSatValRect.contains(x, y)) {
        mTouchPanel = PANEL_SAT_VAL;
      } else if (mHueRect.contains(x, y)) {
        mTouchPanel = PANEL_HUE;
      } else if (mShowAlpha && mAlphaRect.contains(x, y)) {
        mTouchPanel = PANEL_ALPHA;
      } else {
        mTouchPanel = PANEL_NONE;
      }
      // the color follows the finger from the first touch on
    case MotionEvent.ACTION_MOVE:
      if (mTouchPanel == PANEL_SAT_VAL) {
        mSat = fraction(x, mSatValRect.left, mSatValRect.width());
        // Value is measured from the top, so it runs from 1 at the top to 0 at the bottom; a touch
        // three quarters of the way down gives 0.25.
        mVal = 1f - fraction(y, mSatValRect.top, mSatValRect.height());
      } else if (mTouchPanel == PANEL_HUE) {
        // Hue likewise: the top gives 360, the bottom 0 and the middle 180.
        mHue = 360f * (1f - fraction(y, mHueRect.top, mHueRect.height()));
      } else if (mTouchPanel == PANEL_ALPHA) {
        mAlpha = Math.round(255f * (1f - fraction(x, mAlphaRect.left, mAlphaRect.width())));
      } else {
        // A gesture that began outside every panel is left to View's own handling.
        return super.onTouchEvent(event);
      }
      if (mListener != null) {
        mListener.onColorChanged(getColor());
      }
      invalidate();
      return true;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      mTouchPanel = PANEL_NONE;
      return true;
    }
    return super.onTouchEvent(event);
  }

  private static float fraction(float position, float start, float length) {
    // Clamped to 0..1, so dragging past a panel's edge holds the value at that end instead of
    // overshooting.
    return Math.max(0f, Math.min(1f, (position - start) / length));
  }
}
