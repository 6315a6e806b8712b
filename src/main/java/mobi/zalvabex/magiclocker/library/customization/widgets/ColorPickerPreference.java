/*
 * Holds one color in mValue and shows it in the row's widget frame as a small square drawn over
 * the checkerboard, so transparency is visible. A click opens a dialog built around
 * ColorPickerView, seeded with the current color, with a panel for the old color and one for the
 * new color that follows the picker as it changes. Apply stores the color only if the change
 * listener accepts it.
 */
package mobi.zalvabex.magiclocker.library.customization.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mobi.zalvabex.magiclocker.lib.customization.R;

/**
 * A preference whose color the user picks freely in a dialog; Apply reports the color as an
 * Integer to the change listener, Cancel changes nothing. The current color is previewed in the
 * widget frame over an alpha pattern.
 */
public class ColorPickerPreference extends Preference implements Preference.OnPreferenceClickListener {

  private int mValue = Color.BLACK;
  /**
   * Off unless set; while it is off the picker hides its alpha bar and returns opaque colors, so
   * any alpha in mValue is dropped on Apply.
   */
  private boolean mAlphaSliderEnabled = false;
  private final float mDensity;

  public ColorPickerPreference(Context context) {
    super(context);
    mDensity = context.getResources().getDisplayMetrics().density;
    setOnPreferenceClickListener(this);
  }

  public void setValue(int color) {
    mValue = color;
    notifyChanged();
  }

  public void setAlphaSliderEnabled(boolean enable) {
    mAlphaSliderEnabled = enable;
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    LinearLayout widgetFrameView = (LinearLayout) view.findViewById(android.R.id.widget_frame);
    if (widgetFrameView == null) {
      return;
    }
    widgetFrameView.setVisibility(View.VISIBLE);
    // The frame is emptied on each bind because a recycled row may still hold the preview from an
    // earlier bind.
    widgetFrameView.removeAllViews();
    // A 31dp square; at density 2, for example, that is 62 pixels, with checker squares of 10
    // pixels.
    int size = (int) (31 * mDensity);
    ImageView preview = new ImageView(getContext());
    showColor(preview, mValue);
    widgetFrameView.addView(preview, new LinearLayout.LayoutParams(size, size));
  }

  private void showColor(ImageView panel, int color) {
    // The checkerboard is the view's background and the color its image, so the color is drawn
    // over it.
    panel.setBackgroundDrawable(new AlphaPatternDrawable((int) (5 * mDensity)));
    panel.setImageDrawable(new ColorDrawable(color));
  }

  public boolean onPreferenceClick(Preference preference) {
    final Dialog dialog = new Dialog(getContext());
    dialog.setTitle(mAlphaSliderEnabled ? R.string.dialog_color_transparence_picker : R.string.dialog_color_picker);
    dialog.setContentView(R.layout.dialog_color_picker);

    final ColorPickerView picker = (ColorPickerView) dialog.findViewById(R.id.color_picker_view);
    final ImageView newColorPanel = (ImageView) dialog.findViewById(R.id.new_color_panel);
    picker.setAlphaSliderVisible(mAlphaSliderEnabled);
    picker.setColor(mValue);
    showColor((ImageView) dialog.findViewById(R.id.old_color_panel), mValue);
    // The new panel shows picker.getColor rather than mValue, so with the alpha slider off it
    // already shows the color made opaque.
    showColor(newColorPanel, picker.getColor());
    picker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
      public void onColorChanged(int color) {
        newColorPanel.setImageDrawable(new ColorDrawable(color));
      }
    });

    dialog.findViewById(R.id.cancel_color).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.findViewById(R.id.apply_color).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        int color = picker.getColor();
        // A listener that returns false keeps the old value, and the dialog still closes.
        if (callChangeListener(Integer.valueOf(color))) {
          setValue(color);
        }
        dialog.dismiss();
      }
    });
    dialog.show();
    return true;
  }
}
