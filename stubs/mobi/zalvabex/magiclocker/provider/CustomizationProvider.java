// Stand-in for the lock-screen app's customization content provider (the host program's part,
// not this app's): it keeps real rows per theme file name and serves them to the customization
// screens. Runs and tests register it at CustomizationConstants.CONTENT_URI and fill it with
// inserts; the default images it serves are files that a run puts under
// <files dir>/customization_defaults/, at the paths below CONTENT_URI that name them.
package mobi.zalvabex.magiclocker.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomizationProvider extends ContentProvider {
	public static final String DEFAULTS_FOLDER = "customization_defaults";

	// Every row also holds the theme file name under "theme".
	private static final Map<String, String[]> COLUMNS = new HashMap<String, String[]>();
	static {
		COLUMNS.put("general", new String[] { "sound_support", "sound_effect_enabled", "dataformat_support",
				"dateformat_opt_idx", "wallpaper_support_type", "wallpaper_opt_idx", "wallpaper_is_separate_exist" });
		COLUMNS.put("more", new String[] { "name", "type", "title", "summary", "group", "current_value", "extra1",
				"extra2", "extra3", "extra4", "option_type" });
		COLUMNS.put("list_options", new String[] { "name", "list_setting_option_title", "list_setting_option_value" });
		COLUMNS.put("shortcut", new String[] { "name", "label", "default_label", "default_imagename", "app_classname",
				"app_pakcagename", "is_app" });
		COLUMNS.put("theme_details", new String[] { "theme_name", "theme_author", "theme_version", "theme_description" });
	}

	private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();

	@Override
	public boolean onCreate() {
		for (String table : COLUMNS.keySet()) {
			tables.put(table, new ArrayList<ContentValues>());
		}
		return true;
	}

	/**
	 * The selection is the theme file name; for list_options the first selection argument names
	 * the setting whose options are asked for.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = uri.getLastPathSegment();
		String settingName = table.equals("list_options") ? selectionArgs[0] : null;
		String[] columns = COLUMNS.get(table);
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : rowsOf(table, selection, settingName)) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	/**
	 * Changes the theme's row, or for more and shortcut the theme's row that the values name.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<ContentValues> rows = rowsOf(uri.getLastPathSegment(), selection, values.getAsString("name"));
		for (ContentValues row : rows) {
			putAll(row, values);
		}
		return rows.size();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues();
		putAll(row, values);
		tables.get(uri.getLastPathSegment()).add(row);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(new File(getContext().getFilesDir(), DEFAULTS_FOLDER), uri.getPath());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private List<ContentValues> rowsOf(String table, String themeFileName, String name) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		for (ContentValues row : tables.get(table)) {
			if ((themeFileName == null || themeFileName.equals(row.getAsString("theme")))
					&& (name == null || name.equals(row.getAsString("name")))) {
				rows.add(row);
			}
		}
		return rows;
	}

	// Booleans are kept as 1 and 0, as a database keeps them.
	private static void putAll(ContentValues row, ContentValues values) {
		for (String key : values.keySet()) {
			Object value = values.get(key);
			row.putObject(key, value instanceof Boolean ? Integer.valueOf((Boolean) value ? 1 : 0) : value);
		}
	}
}
