/*
 * Keeps the number in mValue, within the bounds from construction on. Each time the dialog opens
 * it shows the limits and the current value, and the + and - buttons rewrite the text field one
 * step at a time; when Set closes the dialog, the typed text is read, brought within the bounds
 * and offered to the change listener, and it becomes the value only if the listener accepts it.
 */
package mobi.zalvabex.magiclocker.library.customization.widgets;

import android.content.Context;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mobi.zalvabex.magiclocker.lib.customization.R;

/**
 * A preference whose whole number the user sets in a dialog, by typing or with the + and -
 * buttons; the value is kept within min..max and reported as an Integer when set.
 */
public class NumberPickerDialogPreference extends DialogPreference {

  private final int mMinValue;
  private final int mMaxValue;
  private int mValue;
  private EditText mInput;

  public NumberPickerDialogPreference(Context context, int currentValue, int minValue, int maxValue) {
    super(context, null);
    mMinValue = minValue;
    mMaxValue = maxValue;
    // The starting value is clamped too, so 150 with bounds 0..100 starts as 100.
    mValue = clamp(currentValue);
    setDialogLayoutResource(R.layout.number_picker_pref);
    setPositiveButtonText(R.string.set);
    setNegativeButtonText(R.string.cancel);
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    ((TextView) view.findViewById(R.id.min_value_desc)).setText(getContext().getString(R.string.min_value_desc,
        mMinValue));
    ((TextView) view.findViewById(R.id.max_value_desc)).setText(getContext().getString(R.string.max_value_desc,
        mMaxValue));
    mInput = (EditText) view.findViewById(R.id.timepicker_input);
    mInput.setText(String.valueOf(mValue));
    view.findViewById(R.id.increment).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The buttons work on the text as typed, not on mValue, and clamp each step, so at the
        // maximum + leaves the number as it is.
        mInput.setText(String.valueOf(clamp(readInput() + 1)));
      }
    });
    view.findViewById(R.id.decrement).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mInput.setText(String.valueOf(clamp(readInput() - 1)));
      }
    });
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      // Typed text beyond the bounds is pulled in, so 250 with a maximum of 100 becomes 100; text
      // that is no number falls back to mValue.
      int value = clamp(readInput());
      if (callChangeListener(Integer.valueOf(value))) {
        mValue = value;
      }
    }
  }

  /**
   * What is typed, or the current value when the input holds no number.
   */
  private int readInput() {
    try {
      return Integer.parseInt(mInput.getText().toString().trim());
    } catch (NumberFormatException e) {
      // An empty field or text such as "abc" gives the stored value instead of failing.
      return mValue;
    }
  }

  private int clamp(int value) {
    // With bounds 5..10, for example, 3 becomes 5 and 12 becomes 10.
    return Math.max(mMinValue, Math.min(mMaxValue, value));
  }
}
