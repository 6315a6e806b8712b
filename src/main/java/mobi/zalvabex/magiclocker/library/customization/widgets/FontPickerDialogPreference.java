/*
 * Holds one font choice (name, size, bold, italic) as a preference, read from encoded font
 * strings. A click opens a FontPickerDialog seeded with the current choice, the default font name
 * and the size limits. The dialog reports a new choice back through onFontChanged, which encodes
 * it and offers it to the change listener before storing it.
 */
package mobi.zalvabex.magiclocker.library.customization.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;

import java.util.ArrayList;

import mobi.zalvabex.magiclocker.library.customization.CustomizationConstants;

public class FontPickerDialogPreference extends Preference implements
		Preference.OnPreferenceClickListener, FontPickerDialog.OnFontChangedListener {
	private String fontName = null;
	private String defaultFontName = null;
	/**
	 * -1 means no size until a font string supplies one.
	 */
	private int fontSize = -1;
	/**
	 * Bold and italic start from the platform default typeface and stay that way when both strings
	 * are null.
	 */
	private boolean isBold = Typeface.DEFAULT.isBold();
	private boolean isItalic = Typeface.DEFAULT.isItalic();
	private int minFontSize;
	private int maxFontSize;

	// Takes the current font from fontStr, falling back to defaultFontStr.
	public FontPickerDialogPreference(Context context, String fontStr,
			String defaultFontStr, int minFontSize, int maxFontSize) {
		super(context);
		if (fontStr != null) {
			CustomizationConstants.FontParameter param = new CustomizationConstants.FontParameter();
			CustomizationConstants.parseFontStr(fontStr, param);
			fontName = param.fontName;
			fontSize = param.fontSize;
			isBold = param.isBold;
			isItalic = param.isItalic;
		}
		if (defaultFontStr != null) {
			CustomizationConstants.FontParameter param = new CustomizationConstants.FontParameter();
			CustomizationConstants.parseFontStr(defaultFontStr, param);
			defaultFontName = param.fontName;
			// The default string sets the current font only when no current string was given, but
			// defaultFontName is taken from it either way so the dialog can offer the default.
			if (fontStr == null) {
				fontName = param.fontName;
				fontSize = param.fontSize;
				isBold = param.isBold;
				isItalic = param.isItalic;
			}
		}
		this.minFontSize = minFontSize;
		this.maxFontSize = maxFontSize;
		setOnPreferenceClickListener(this);
	}

	public String toString() {
		return "fontName=" + fontName + " fontSize=" + fontSize + " isBold="
				+ isBold + " isItalic=" + isItalic;
	}

	// Listener
	public void onFontChanged(String fontName, int fontSize, boolean isBold,
			boolean isItalic) {
		// Listeners receive the formatted string, not the separate fields, and the fields below
		// keep the old font when the listener rejects the value.
		String fontStr = CustomizationConstants.formatFontStr(fontName, fontSize, isBold, isItalic);
		if (callChangeListener(fontStr)) {
			this.fontName = fontName;
			this.fontSize = fontSize;
			this.isBold = isBold;
			this.isItalic = isItalic;
		}
	}

	public boolean onPreferenceClick(Preference preference) {
		// The font list is requested on each click rather than held in a field.
		ArrayList<String> fonts = CustomizationConstants.listAllFonts();
		FontPickerDialog dialog = new FontPickerDialog(getContext(),
				defaultFontName, fontName, fonts, fontSize, isBold, isItalic,
				minFontSize, maxFontSize);
		dialog.setOnFontChangedListener(this);
		dialog.show();
		// Returning false reports the click as not handled, so the preference's own click handling
		// still runs after the dialog is shown.
		return false;
	}
}
