package mobi.zalvabex.magiclocker.library.customization;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mobi.zalvabex.magiclocker.provider.CustomizationProvider;

/**
 * The lock-screen app's side of a test: its provider stand-in filled with rows for one theme, and
 * the intents with which it opens this app's screens.
 */
public class HostProvider {
	/**
	 * Every inserted row gets this "theme" value, every query selects on it, and the screens
	 * receive it as the theme file extra, so tests and screens see the same rows.
	 */
	public static final String THEME_FILE = "crystal_ball.ml";

	/**
	 * Registers CustomizationProvider under the authority of CONTENT_URI, so resolver calls from
	 * both the screens and the tests reach it.
	 */
	public HostProvider() {
		Robolectric.setupContentProvider(CustomizationProvider.class, CustomizationConstants.CONTENT_URI.getAuthority());
	}

	/** Adds a row of this theme to the table, from name and value pairs. */
	public void insert(String table, Object... namesAndValues) {
		ContentValues values = new ContentValues();
		values.put("theme", THEME_FILE);
		// Takes name, value pairs; an odd count throws at i + 1, and a name that is not a String
		// throws ClassCastException. A "theme" pair would replace the value put above.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.putObject((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CustomizationConstants.CONTENT_URI.buildUpon().appendPath(table).build(), values);
	}

	/** The column of the table's row of this theme that has the given name, or the first row. */
	public String value(String table, String name, String column) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				CustomizationConstants.CONTENT_URI.buildUpon().appendPath(table).build(), null, THEME_FILE, null, null);
		while (cursor.moveToNext()) {
			// The first matching row wins; null is returned when no row matches, and numbers come
			// back as strings, such as "1".
			if (name == null || name.equals(cursor.getString(cursor.getColumnIndex("name")))) {
				return cursor.getString(cursor.getColumnIndex(column));
			}
		}
		return null;
	}

	public static Intent intentFor(Class<? extends Activity> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("magiclocker.cc.extra_themefilename", THEME_FILE)
				.putExtra("magiclocker.cc.extra_themename", "Crystal Ball")
				.putExtra("magiclocker.cc.extra_themepackagename", RuntimeEnvironment.getApplication().getPackageName());
	}

	public static <T extends Activity> T open(Class<T> screen) {
		// setup() runs create through resume, and the screens read their rows then, so rows must
		// be inserted before this call.
		return Robolectric.buildActivity(screen, intentFor(screen)).setup().get();
	}

	/** Taps the preference in the screen's list, as a user does. */
	public static void click(PreferenceActivity screen, Preference preference) {
		// The root adapter lists preferences inside categories as well; the match is by identity,
		// and the idle lets any dialog the tap posts appear.
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			if (adapter.getItem(position) == preference) {
				screen.getListView().performItemClick(null, position, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("not on the screen: " + preference.getKey());
	}

	/** What a preference's own editor does once the user has chosen the value. */
	public static void change(Preference preference, Object newValue) {
		// Skips the preference's own saving and calls only the screen's listener; a preference
		// without a listener throws NullPointerException.
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, newValue);
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}
}
