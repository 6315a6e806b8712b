/*
 * Shows a dialog for choosing a font name, a size in pixels and bold and italic style, with a live
 * preview. The constructor inflates the layout, wires the buttons, font list, checkboxes and seek
 * bar, then sets the initial state. The seek bar progress is an offset from the minimum size, and
 * its listener keeps currentFontSize, the preview and the size label in step. A list click updates
 * currentFontName and the adapter's selection and reloads mType; the checkboxes restyle mType.
 * Apply passes the current values to the listener set by setOnFontChangedListener and dismisses,
 * while cancel only dismisses.
 */
package mobi.zalvabex.magiclocker.library.customization.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import mobi.zalvabex.magiclocker.lib.customization.R;
import mobi.zalvabex.magiclocker.library.customization.CustomizationConstants;

public class FontPickerDialog extends Dialog implements AdapterView.OnItemClickListener {

  private Button cancel_font;
  private Button apply_font;
  private Button btn_sub;
  private Button btn_add;
  private ListView listview;
  private FontGridAdapter adapter;
  private TextView fontSize_text, preview;
  private CheckBox mBoldCheckBox, mItalicCheckBox;
  private String currentFontName;
  /**
   * Base typeface of the chosen font; bold and italic are applied over it in amendFontEffect.
   */
  private Typeface mType;
  private SeekBar fontSizeSeekBar;
  private OnFontChangedListener mListener;
  private int currentFontSize;
  
  /**
   * Defaults used when the caller passes -1 for the minimum or maximum size.
   */
  private static final int MIN_FONT_SIZE = 10;
  private static final int MAX_FONT_SIZE = 200;

  public FontPickerDialog(Context context, String defaultFontName, String usedFontName,
      List<String> allFonts, int fontSize, boolean isBold, boolean isItalic, int minFontSize, int maxFontSize) {

    super(context);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.font_picker, null);

    // With no font given, the system default stands for it.
    currentFontName = usedFontName != null ? usedFontName : CustomizationConstants.SYSTEM_FONT_DEFAULT;
    currentFontSize = fontSize;
    
    // init additional font size
    if (minFontSize == -1) {
      // Only -1 selects a default, so passing -1 for both gives a range of 10 to 200.
      minFontSize = MIN_FONT_SIZE;
    }
    if (maxFontSize == -1) {
      maxFontSize = MAX_FONT_SIZE;
    }

    setContentView(layout);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    // Makes the dialog span the full screen width.
    params.width = WindowManager.LayoutParams.FILL_PARENT;
    getWindow().setAttributes(params);

    cancel_font = (Button) findViewById(R.id.cancel_font);
    apply_font = (Button) findViewById(R.id.apply_font);
    cancel_font.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View src) {
        dismiss();
      }
    });

    apply_font.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View src) {
        // The listener is optional; without one, apply only closes the dialog.
        if (null != mListener) {
          mListener.onFontChanged(currentFontName, currentFontSize, mBoldCheckBox.isChecked(),
              mItalicCheckBox.isChecked());
        }

        dismiss();
      }
    });

    btn_sub = (Button) findViewById(R.id.sub);
    btn_add = (Button) findViewById(R.id.add);
    btn_sub.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View src) {
        // SeekBar.setProgress clamps to 0..max, and a real change fires onProgressChanged, which
        // updates the size, so these buttons cannot step outside the range.
        fontSizeSeekBar.setProgress(fontSizeSeekBar.getProgress() - 1);
      }
    });

    btn_add.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View src) {
        fontSizeSeekBar.setProgress(fontSizeSeekBar.getProgress() + 1);
      }
    });

    fontSize_text = (TextView) findViewById(R.id.value);
    preview = (TextView) findViewById(R.id.previewText);

    listview = (ListView) findViewById(R.id.listview);
    adapter = new FontGridAdapter(context, allFonts, defaultFontName, currentFontName);
    listview.setAdapter(adapter);
    listview.setOnItemClickListener(this);

    mBoldCheckBox = (CheckBox) findViewById(R.id.bold);
    mItalicCheckBox = (CheckBox) findViewById(R.id.itali);

    mBoldCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean newValue) {
        amendFontEffect();
      }
    });

    mItalicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean newValue) {
        amendFontEffect();
      }
    });

    fontSizeSeekBar = (SeekBar) findViewById(R.id.font_size_seekbar);
    // A final copy is needed for the anonymous listener, because minFontSize was reassigned above.
    final int seekBarMinFontSize = minFontSize;
    fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {

        // With a minimum of 10 and position 14 the size is 24, applied in raw pixels rather than
        // scaled units.
        currentFontSize = seekBarMinFontSize + position;
        preview.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentFontSize);
        fontSize_text.setText(String.valueOf(currentFontSize));
      }
    });

    adapter.notifyDataSetChanged();

    // Set directly because setProgress below fires the listener only when progress changes; with
    // fontSize at the minimum, progress stays 0 and the listener never runs.
    preview.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    fontSize_text.setText("" + fontSize);
    
    // The seek bar spans the range width, so 10 to 200 gives a maximum of 190 and a fontSize of 24
    // gives progress 14.
    fontSizeSeekBar.setMax(maxFontSize - minFontSize);
    fontSizeSeekBar.setProgress(fontSize - minFontSize);

    // mType is loaded before the checkboxes are set, so the style listeners that setChecked may
    // fire restyle the loaded font.
    setPreviewEffect(currentFontName);
    mBoldCheckBox.setChecked(isBold);
    mItalicCheckBox.setChecked(isItalic);
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The item's string form becomes the font name and is mirrored into the adapter for its
    // selection state.
    currentFontName = adapter.getItem(position).toString();
    adapter.currentSelectedFontName = currentFontName;
    adapter.notifyDataSetChanged();
    setPreviewEffect(currentFontName);
  }

  /**
   * Tries LoadFont with true, then with false, then falls back to Typeface.DEFAULT, so mType is
   * never null before the style is applied.
   */
  private void setPreviewEffect(String font_name) {
    if (font_name.equalsIgnoreCase(CustomizationConstants.SYSTEM_FONT_DEFAULT)) {
      mType = Typeface.DEFAULT;
    }

    mType = CustomizationConstants.LoadFont(font_name, true);
    if (null == mType) {
      mType = CustomizationConstants.LoadFont(font_name, false);
    }

    if (null == mType) {
      mType = Typeface.DEFAULT;
    }

    amendFontEffect();
  }

  /**
   * The flags are ORed together; bold and italic give BOLD | ITALIC, the value 3, equal to
   * BOLD_ITALIC.
   */
  private void amendFontEffect() {
    int fontStyle = Typeface.NORMAL;
    if (mBoldCheckBox.isChecked()) {
      fontStyle |= Typeface.BOLD;
    }
    if (mItalicCheckBox.isChecked()) {
      fontStyle |= Typeface.ITALIC;
    }

    preview.setTypeface(mType, fontStyle);
  }

  /**
   * Only one listener is kept; each call replaces the last, and null disables the callback.
   */
  public void setOnFontChangedListener(OnFontChangedListener listener) {
    mListener = listener;
  }

  public interface OnFontChangedListener {
    void onFontChanged(String fontName, int fontSize, boolean isBold, boolean isItalic);
  }
}
