package mobi.zalvabex.magiclocker.library.customization.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A preference type that allows a user to choose one color among a list.
 * 
 * <p>
 * Each item of the list is shown with its color as background, and the
 * current color is previewed over an alpha pattern in the widget frame.
 */

public class ColorListPreference extends DialogPreference implements DialogInterface.OnClickListener {

  private float mDensity = 0;
  private int[] m_colors;
  private int mCurrentColor;

  /**
   * Constructor, create a {@code ColorListPreference} by color values separated
   * by ";".
   */
  public ColorListPreference(Context context, String colors, int currentColor) {
    super(context, null);

    // Each entry goes through Color.parseColor, so any malformed entry makes the constructor
    // throw.
    String[] colorsArray = colors.split(";");

    m_colors = new int[colorsArray.length];
    for (int i = 0; i < colorsArray.length; i++) {
      String color = colorsArray[i];
      color = color.trim();

      m_colors[i] = Color.parseColor(color);
    }

    mCurrentColor = currentColor;
    mDensity = getContext().getResources().getDisplayMetrics().density;

  }

  public ColorListPreference(Context context, int[] colors, int currentColor) {
    super(context, null);

    m_colors = colors;
    mCurrentColor = currentColor;
    mDensity = getContext().getResources().getDisplayMetrics().density;
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    super.onPrepareDialogBuilder(builder);

    // extract the current selected item color from values
    int checked_item = 0;
    for (int idx = 0; idx < m_colors.length; ++idx) {
      if (m_colors[idx] == mCurrentColor) {
        checked_item = idx;
        break;
      }
    }

    ColorAdapter adapter = new ColorAdapter();
    builder.setSingleChoiceItems(adapter, checked_item, this);
    // No positive button: a tap on an item applies it and closes the dialog.
    builder.setPositiveButton(null, null);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    setPreviewColor(view);
  }

  public void setPreviewColor(View parentView) {
    if (parentView == null) {
      return;
    }

    LinearLayout widgetFrameView = ((LinearLayout) parentView.findViewById(android.R.id.widget_frame));
    if (widgetFrameView == null) {
      return;
    }

    widgetFrameView.setVisibility(View.VISIBLE);
    // Right padding is set to 8dp, e.g. 16 px at density 2.0.
    widgetFrameView.setPadding(widgetFrameView.getPaddingLeft(), widgetFrameView.getPaddingTop(),
        (int) (mDensity * 8), widgetFrameView.getPaddingBottom());
    // look for an existing preview, can't look it by id, because id is not
    // generated

    ImageView iView = null;
    int count = widgetFrameView.getChildCount();
    for (int i = 0; i < count; ++i) {
      View view = widgetFrameView.getChildAt(i);
      if (view instanceof ImageView) {
        iView = (ImageView) view;
        break;
      }
    }

    // create a new one
    if (iView == null) {
      iView = new ImageView(getContext());
      widgetFrameView.addView(iView);

      // The checkerboard sits behind the preview only so translucent colors show their alpha.
      iView.setBackgroundDrawable(new AlphaPatternDrawable((int) (5 * mDensity)));
    }

    iView.setImageBitmap(getPreviewBitmap());
  }

  private Bitmap getPreviewBitmap() {
    // Preview size is 31dp in pixels, e.g. 62 at density 2.0.
    int d = (int) (mDensity * 31); // 31dip
    int color = mCurrentColor;
    Bitmap bm = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
    bm.eraseColor(color);

    return bm;
  }

  public void onClick(DialogInterface dialog, int which) {
    // new color
    if (which >= 0 && which < m_colors.length) {
      // a color the change listener rejects is neither kept nor shown
      if (callChangeListener(m_colors[which])) {
        mCurrentColor = m_colors[which];
        notifyChanged();
        notifyDependencyChange(true);
      }

      // dismiss the dialog
      dialog.dismiss();
    }
  }

  public class ColorAdapter extends BaseAdapter {

    public int getCount() {
      return m_colors.length;
    }

    public Object getItem(int position) {
      return m_colors[position];
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);

        final int layout = android.R.layout.select_dialog_singlechoice;
        view = inflater.inflate(layout, parent, false);
      }

      if (view != null) {
        CheckedTextView tv = (CheckedTextView) view.findViewById(android.R.id.text1);
        // Rows are reused, so the background is set on every call, not only when inflated.
        tv.setBackgroundColor(m_colors[position]);
      }

      return view;
    }
  }

}
