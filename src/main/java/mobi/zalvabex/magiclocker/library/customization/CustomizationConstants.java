package mobi.zalvabex.magiclocker.library.customization;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Where the lock-screen app's customization provider lives, and the rules shared by the screens
 * that talk to it.
 */
public class CustomizationConstants {

	/**
	 * The lock-screen app's customization provider; the screens append general, more,
	 * list_options, shortcut or theme_details to it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://mobi.zalvabex.magiclocker.customization");

	/**
	 * The font list's first entry, which stands for the system's own font.
	 */
	public static final String SYSTEM_FONT_DEFAULT = "System default";

	private static final String SHORTCUT_DEFAULT_ICON_PATH = "shortcut_default_icon/";
	private static final String IMAGE_SETTING_DEFAULT_PATH = "image_setting_default/";

	// The folder that ThemeHandler copies the theme fonts to.
	private static final String PUBLIC_FONT_FOLDER = "MagicLocker/fonts";
	private static final String SYSTEM_FONT_FOLDER = "/system/fonts";

	private static final String FONT_STR_SEPARATOR = ";";

	/**
	 * True only when external storage is mounted for reading and writing. A read-only mount
	 * reports MEDIA_MOUNTED_READ_ONLY and gives false.
	 */
	public static boolean SDisAvailabe() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Matches any manufacturer string that contains "motorola", whatever its case.
	 */
	public static boolean isMOTO() {
		return Build.MANUFACTURER.toLowerCase().contains("motorola");
	}

	/**
	 * The path under CONTENT_URI at which the provider serves a shortcut's default icon; the image
	 * name follows it.
	 */
	public static String getShortcutDefaultIconEncodedPath() {
		return SHORTCUT_DEFAULT_ICON_PATH;
	}

	/**
	 * The path under CONTENT_URI at which the provider serves an image setting's default image.
	 */
	public static String encodeImageSettingDefaultUri(String imageSettingName) {
		// Uri.encode keeps the name as a single path segment. For example, "my bg" becomes
		// "my%20bg", and a '/' in the name is escaped instead of adding a segment.
		return IMAGE_SETTING_DEFAULT_PATH + Uri.encode(imageSettingName);
	}

	/**
	 * The four fields of a font string, as filled in by parseFontStr.
	 */
	public static class FontParameter {
		public String fontName;
		public int fontSize;
		public boolean isBold;
		public boolean isItalic;
	}

	/**
	 * A font string is "name;size;bold;italic", for example "DejaVuSans.ttf;24;true;false".
	 */
	public static String formatFontStr(String fontName, int fontSize, boolean isBold, boolean isItalic) {
		return fontName + FONT_STR_SEPARATOR + fontSize + FONT_STR_SEPARATOR + isBold + FONT_STR_SEPARATOR + isItalic;
	}

	/**
	 * Reverses formatFontStr. All four fields must be present, or an
	 * ArrayIndexOutOfBoundsException is thrown. A size that is not a number throws
	 * NumberFormatException. Any bold or italic text other than "true", in any case, reads as
	 * false. The font name must hold no ';', or the fields shift.
	 */
	public static void parseFontStr(String fontStr, FontParameter param) {
		String[] parts = fontStr.split(FONT_STR_SEPARATOR);
		param.fontName = parts[0];
		param.fontSize = Integer.parseInt(parts[1]);
		param.isBold = Boolean.parseBoolean(parts[2]);
		param.isItalic = Boolean.parseBoolean(parts[3]);
	}

	/**
	 * The system default first, then the font files of the public fonts folder by name.
	 */
	public static ArrayList<String> listAllFonts() {
		ArrayList<String> fonts = new ArrayList<String>();
		fonts.add(SYSTEM_FONT_DEFAULT);
		String[] fontFileNames = getPublicFontFolder().list();
		// list() returns null when the folder is missing, is not a directory, or cannot be read.
		// The list then holds only the system default.
		if (fontFileNames != null) {
			// Sorting happens only after the system default was added, so it stays first. Names
			// sort case-sensitively, so uppercase comes before lowercase.
			Arrays.sort(fontFileNames);
			fonts.addAll(Arrays.asList(fontFileNames));
		}
		return fonts;
	}

	/**
	 * Loads the named font file from the public fonts folder, or from the system's fonts folder
	 * when fromPublicFolder is false; null when that folder has no such file.
	 */
	public static Typeface LoadFont(String fontName, boolean fromPublicFolder) {
		File fontFolder = fromPublicFolder ? getPublicFontFolder() : new File(SYSTEM_FONT_FOLDER);
		File fontFile = new File(fontFolder, fontName);
		// Typeface.createFromFile throws on a missing file, so this check turns that case into
		// null.
		if (!fontFile.isFile()) {
			return null;
		}
		return Typeface.createFromFile(fontFile);
	}

	private static File getPublicFontFolder() {
		return new File(Environment.getExternalStorageDirectory(), PUBLIC_FONT_FOLDER);
	}
}
