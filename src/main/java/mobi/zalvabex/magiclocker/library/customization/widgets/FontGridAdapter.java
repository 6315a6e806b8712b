/*
 * Builds one row per font name in the given list, showing the name set in that font; the name
 * equal to the theme's default has the theme_customization_shortcut_default text appended, and the
 * row whose name equals currentSelectedFontName shows the selected mark.
 */
package mobi.zalvabex.magiclocker.library.customization.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mobi.zalvabex.magiclocker.lib.customization.R;
import mobi.zalvabex.magiclocker.library.customization.CustomizationConstants;

/**
 * Lists the fonts, each name drawn in its own font; the theme's default font is marked, and the
 * selected one carries a tick.
 */
public class FontGridAdapter extends BaseAdapter {

  private final Context mContext;
  private final List<String> mFonts;
  private final String mDefaultFontName;
  /**
   * getView reads this on every call, so a new value shows once the rows are drawn again.
   */
  public String currentSelectedFontName;

  public FontGridAdapter(Context context, List<String> fonts, String defaultFontName, String usedFontName) {
    mContext = context;
    mFonts = fonts;
    mDefaultFontName = defaultFontName;
    currentSelectedFontName = usedFontName;
  }

  public int getCount() {
    return mFonts.size();
  }

  public Object getItem(int position) {
    return mFonts.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = LayoutInflater.from(mContext).inflate(R.layout.font_list_item, parent, false);
    }
    String fontName = mFonts.get(position);
    TextView nameView = (TextView) view.findViewById(R.id.textView1);
    nameView.setText(fontName.equals(mDefaultFontName)
        ? fontName + mContext.getText(R.string.theme_customization_shortcut_default) : fontName);
    // Every row loads its font file from the public fonts folder again; a name with no file there,
    // such as the System default entry, gets null and falls back to Typeface.DEFAULT.
    Typeface typeface = CustomizationConstants.LoadFont(fontName, true);
    nameView.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
    view.findViewById(R.id.selected).setVisibility(
        fontName.equals(currentSelectedFontName) ? View.VISIBLE : View.INVISIBLE);
    return view;
  }
}
