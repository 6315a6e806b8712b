/*
 * These tests drive the theme customization screens under Robolectric. Each test fills the content
 * provider with rows for one theme through HostProvider, opens a screen with the extras that
 * HostProvider.intentFor sets, and checks the preferences or views built from those rows. It then
 * simulates the user with change, which calls a preference's listener directly, or with click,
 * which taps the row in the list adapter. Finally it reads the row back with HostProvider.value,
 * which returns every column as a string, to see what the screen wrote. Broadcasts are read from
 * the application shadow, and the last one sent is the one checked.
 */
package mobi.zalvabex.magiclocker.library.customization;

import static mobi.zalvabex.magiclocker.library.customization.HostProvider.change;
import static mobi.zalvabex.magiclocker.library.customization.HostProvider.click;
import static mobi.zalvabex.magiclocker.library.customization.HostProvider.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import mobi.zalvabex.magiclocker.lib.customization.R;
import mobi.zalvabex.magiclocker.library.customization.widgets.ColorListPreference;
import mobi.zalvabex.magiclocker.library.customization.widgets.ColorPickerPreference;
import mobi.zalvabex.magiclocker.library.customization.widgets.FontPickerDialogPreference;
import mobi.zalvabex.magiclocker.library.customization.widgets.NumberPickerDialogPreference;
import mobi.zalvabex.magiclocker.provider.CustomizationProvider;

/**
 * Robolectric gives each test a fresh application, so provider rows, installed launcher apps and
 * broadcasts from one test do not reach the next.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizationScreensTest {
	/**
	 * Built anew before every test, because the constructor is what registers the provider;
	 * inserting rows before setUp runs would fail.
	 */
	private HostProvider host;

	@Before
	public void setUp() {
		host = new HostProvider();
		// The wallpaper test builds the expected picture path from getExternalFilesDir, and the
		// screen puts its output path in the same folder, so storage is reported as mounted for
		// every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * A single support flag feeds all three support columns (sound, dataformat, wallpaper type),
	 * so one argument switches the whole screen between supported and unsupported. Sound is always
	 * stored as enabled and the date format index is always 2. The wallpaper option goes in as a
	 * string because the screen compares it with list values such as "0", "1" and "2".
	 */
	private void insertGeneral(int support, String wallpaperOption, int separateWallpaper) {
		host.insert("general", "sound_support", support, "sound_effect_enabled", 1, "dataformat_support", support,
				"dateformat_opt_idx", 2, "wallpaper_support_type", support, "wallpaper_opt_idx", wallpaperOption,
				"wallpaper_is_separate_exist", separateWallpaper);
	}

	@Test
	public void generalScreenShowsTheRowAndWritesChangesBack() {
		// Wallpaper option "1" selects the system wallpaper, so the user-picture entry stays
		// disabled even though separate_exist is 1.
		insertGeneral(1, "1", 1);
		ThemeCustomizationGeneryActivity screen = open(ThemeCustomizationGeneryActivity.class);

		ListPreference dateFormat = (ListPreference) screen.findPreference("prefDateFormatOption");
		assertEquals("2", dateFormat.getValue());
		// The summary is the entry at the stored index: stored "2" gives getEntries()[2].
		assertEquals(dateFormat.getEntries()[2], dateFormat.getSummary());
		assertTrue(((CheckBoxPreference) screen.findPreference("prefEnableSoundEffect")).isChecked());
		assertEquals(screen.getString(R.string.op_using_system_wallpaper),
				screen.findPreference("prefWallpaperOption").getSummary());
		assertFalse(screen.findPreference("prefWallpaperUserPref").isEnabled());
		// The title comes from the theme-name extra that intentFor puts on the intent, not from
		// any provider row.
		assertEquals("Crystal Ball", screen.getTitle());

		// change only calls the listener, so these checks cover what the listener writes to the
		// provider and the summary it sets itself. The boolean false comes back as the string "0".
		change(dateFormat, "4");
		change(screen.findPreference("prefEnableSoundEffect"), false);
		assertEquals("4", host.value("general", null, "dateformat_opt_idx"));
		assertEquals("0", host.value("general", null, "sound_effect_enabled"));
		assertEquals(dateFormat.getEntries()[4], dateFormat.getSummary());
	}

	@Test
	public void generalScreenDisablesWhatTheThemeDoesNotSupport() {
		// Every support flag is 0, and the wallpaper option is "0" with no separate wallpaper.
		insertGeneral(0, "0", 0);
		ThemeCustomizationGeneryActivity screen = open(ThemeCustomizationGeneryActivity.class);

		// Unsupported features must disable all four entries, including the user-picture entry
		// that only depends on the wallpaper choice.
		for (String key : new String[] { "prefDateFormatOption", "prefEnableSoundEffect", "prefWallpaperOption",
				"prefWallpaperUserPref" }) {
			assertFalse(key, screen.findPreference(key).isEnabled());
		}
		// Each disabled entry swaps its normal summary for a string that explains why it is off.
		assertEquals(screen.getString(R.string.op_theme_dont_support_dateformat),
				screen.findPreference("prefDateFormatOption").getSummary());
		assertEquals(screen.getString(R.string.op_sound_effect_desc_without_sound),
				screen.findPreference("prefEnableSoundEffect").getSummary());
		assertEquals(screen.getString(R.string.op_theme_dont_support_wallpaper),
				screen.findPreference("prefWallpaperOption").getSummary());
	}

	@Test
	public void choosingTheUserPictureOpensThePickerAndBroadcastsThePickedPicture() throws IOException {
		// The test starts from option "0", so the switch to "2" is what enables the user-picture
		// entry and starts the picker.
		insertGeneral(1, "0", 0);
		ThemeCustomizationGeneryActivity screen = open(ThemeCustomizationGeneryActivity.class);

		change(screen.findPreference("prefWallpaperOption"), "2");
		assertEquals("2", host.value("general", null, "wallpaper_opt_idx"));
		assertTrue(screen.findPreference("prefWallpaperUserPref").isEnabled());
		// The screen starts a chooser for a result, and the real request is the GET_CONTENT intent
		// inside its EXTRA_INTENT. That request carries crop as the string "true" and an output
		// URI pointing at user_perfer_bg.jpg in the app's external files folder.
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("true", picker.getStringExtra("crop"));
		File picture = new File(screen.getExternalFilesDir(null), "user_perfer_bg.jpg");
		assertEquals(picture.getAbsolutePath(), ((android.net.Uri) picker.getParcelableExtra("output")).getPath());

		// An empty file is created where the picker would have written the cropped picture, before
		// the result is delivered.
		new FileOutputStream(picture).close();
		// No data intent is passed, so the screen must find the picture from the output path it
		// chose itself, not from the result.
		shadowOf(screen).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent changed = broadcasts.get(broadcasts.size() - 1);
		assertEquals("mobi.zalvabex.magiclocker.broadcast.userpref_wallpaper_changed", changed.getAction());
		// The broadcast reports the picture's path, which matches the file the picker was told to
		// write.
		assertEquals(picture.getPath(), changed.getStringExtra("extra_data_user_picked_image_path"));
	}

	@Test
	public void moreScreenBuildsOnePreferencePerRowInItsGroup() {
		// The type column chooses the preference class. A group column places the row inside a
		// category whose key is the group name. For integer rows, extra1 and extra2 are the range.
		host.insert("more", "name", "showClock", "type", "boolean", "title", "Show clock", "group", "Clock",
				"current_value", 1);
		host.insert("more", "name", "greeting", "type", "text", "title", "Greeting", "current_value", "Hello");
		host.insert("more", "name", "speed", "type", "integer", "title", "Speed", "current_value", 5, "extra1", 1,
				"extra2", 10);
		host.insert("more", "name", "mood", "type", "list", "title", "Mood", "current_value", "calm");
		// List choices live in the list_options table and are joined to the setting by name, so
		// these two rows become the two entries of mood.
		host.insert("list_options", "name", "mood", "list_setting_option_title", "Calm", "list_setting_option_value",
				"calm");
		host.insert("list_options", "name", "mood", "list_setting_option_title", "Wild", "list_setting_option_value",
				"wild");
		host.insert("more", "name", "glow", "type", "color", "title", "Glow", "current_value", 0xff0000ff);
		// A colour row that has a semicolon-separated extra2 becomes a ColorListPreference; glow
		// has no extra2 and becomes a ColorPickerPreference.
		host.insert("more", "name", "ring", "type", "color", "title", "Ring", "current_value", 0xffff0000, "extra2",
				"#ff0000;#00ff00");
		// A font value is one string of name, size, bold and italic separated by semicolons.
		host.insert("more", "name", "clockFont", "type", "font", "title", "Clock font", "current_value",
				"System default;24;false;false");
		ThemeCustomizationMoreActivity screen = open(ThemeCustomizationMoreActivity.class);

		// The category is found by the group name "Clock", and the grouped row must be its first
		// child.
		PreferenceCategory clock = (PreferenceCategory) screen.findPreference("Clock");
		assertEquals(screen.findPreference("showClock"), clock.getPreference(0));
		assertTrue(((CheckBoxPreference) screen.findPreference("showClock")).isChecked());
		assertEquals("Hello", ((EditTextPreference) screen.findPreference("greeting")).getText());
		assertTrue(screen.findPreference("speed") instanceof NumberPickerDialogPreference);
		ListPreference mood = (ListPreference) screen.findPreference("mood");
		assertEquals(2, mood.getEntries().length);
		assertEquals("calm", mood.getValue());
		assertTrue(screen.findPreference("glow") instanceof ColorPickerPreference);
		assertTrue(screen.findPreference("ring") instanceof ColorListPreference);
		assertTrue(screen.findPreference("clockFont") instanceof FontPickerDialogPreference);

		change(screen.findPreference("showClock"), false);
		change(mood, "wild");
		// Writes go to the row matched by name, and the type column is left as it was.
		assertEquals("0", host.value("more", "showClock", "current_value"));
		assertEquals("wild", host.value("more", "mood", "current_value"));
		assertEquals("list", host.value("more", "mood", "type"));
	}

	@Test
	public void moreScreenWithNoRowsShowsThePlaceholder() {
		// With no rows inserted, the screen holds exactly one entry: a disabled placeholder.
		ThemeCustomizationMoreActivity screen = open(ThemeCustomizationMoreActivity.class);

		PreferenceScreen list = screen.getPreferenceScreen();
		assertEquals(1, list.getPreferenceCount());
		assertEquals(screen.getString(R.string.theme_customization_section_more_placeholder_title),
				list.getPreference(0).getTitle());
		assertFalse(list.getPreference(0).isEnabled());
	}

	@Test
	public void resetAsksThenBroadcastsAndCloses() {
		host.insert("more", "name", "showClock", "type", "boolean", "title", "Show clock", "current_value", 1);
		ThemeCustomizationMoreActivity screen = open(ThemeCustomizationMoreActivity.class);

		// click goes through the list adapter, so reset_pref_key must actually be on the screen; a
		// preference that is not shown fails with an AssertionError.
		click(screen, screen.findPreference("reset_pref_key"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.msg_reset_customization_confirm), shadowOf(dialog).getMessage());
		// The click only asks for confirmation, so the screen is still open at this point.
		assertFalse(screen.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work posted by the positive button before the broadcast
		// and finishing are checked.
		shadowOf(Looper.getMainLooper()).idle();

		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("mobi.zalvabex.magiclocker.broadcast.reset_current_themes_customization",
				broadcasts.get(broadcasts.size() - 1).getAction());
		assertTrue(screen.isFinishing());
	}

	/**
	 * Registers a fake launcher activity for the MAIN/LAUNCHER intent with the package manager
	 * shadow. The class name is the package plus ".Main", which the shortcut test later expects in
	 * app_classname, and the label is the non-localized label.
	 */
	private static void installLauncherApp(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.nonLocalizedLabel = label;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	/** Waits for the screen's loader thread, then returns the chooser it shows. */
	private static AlertDialog awaitChooser() throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so that
		// results posted from the loader thread get shown. ProgressDialog is a subclass of
		// AlertDialog, so it is skipped until some other dialog becomes the latest.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && !(dialog instanceof ProgressDialog)) {
				return dialog;
			}
			Thread.sleep(10);
		}
		// Reached only when no dialog other than a ProgressDialog appeared within about five
		// seconds.
		throw new AssertionError("no chooser");
	}

	@Test
	public void shortcutsScreenSetsAnAppOrTheDefaultForAShortcut() throws Exception {
		// The default icon must be a real PNG in the defaults folder under the encoded path. Item
		// 0 of the chooser is built from it, and its icon is checked to be non-null.
		File icons = new File(RuntimeEnvironment.getApplication().getFilesDir(),
				CustomizationProvider.DEFAULTS_FOLDER + "/" + CustomizationConstants.getShortcutDefaultIconEncodedPath());
		icons.mkdirs();
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(
				android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(icons, "phone.png")));
		// The shortcut row "left" starts on its default (is_app 0) with the label Phone and the
		// image phone.png.
		host.insert("shortcut", "name", "left", "label", "Phone", "default_label", "Phone", "default_imagename",
				"phone.png", "is_app", 0);
		// Zebra is installed before Atlas, yet item 1 is Atlas, so the apps after the default item
		// are listed by label, not in install order.
		installLauncherApp("org.example.zebra", "Zebra");
		installLauncherApp("org.example.atlas", "Atlas");
		ThemeCustomizationShortcutsActivity screen = open(ThemeCustomizationShortcutsActivity.class);

		Preference left = screen.findPreference("left");
		assertTrue(left instanceof IconPreference);
		assertEquals("Phone", left.getTitle());

		click(screen, left);
		AlertDialog chooser = awaitChooser();
		// Item 0 is the default entry, labelled with default_label followed by the default-suffix
		// string.
		assertEquals("Phone" + screen.getString(R.string.theme_customization_shortcut_default),
				((ThemeCustomizationShortcutsActivity.AppShortcutItem) chooser.getListView().getAdapter().getItem(0)).label);
		assertNotNull(((ThemeCustomizationShortcutsActivity.AppShortcutItem) chooser.getListView().getAdapter()
				.getItem(0)).icon);
		shadowOf(chooser).clickOnItem(1);
		assertEquals("Atlas", left.getTitle());
		assertEquals("1", host.value("shortcut", "left", "is_app"));
		// The package goes into the app_pakcagename column, spelled exactly as it is here, and the
		// class name into app_classname.
		assertEquals("org.example.atlas", host.value("shortcut", "left", "app_pakcagename"));
		assertEquals("org.example.atlas.Main", host.value("shortcut", "left", "app_classname"));

		// The screen itself is the chooser's click listener, so calling onClick with item 0 does
		// what tapping the default entry does: it restores the default label and sets is_app back
		// to 0.
		screen.onClick(chooser, 0);
		assertEquals("Phone", left.getTitle());
		assertEquals("0", host.value("shortcut", "left", "is_app"));
	}

	@Test
	public void shortcutsScreenWithNoRowsShowsThePlaceholder() {
		// With no shortcut rows, the first and only entry is a disabled placeholder.
		ThemeCustomizationShortcutsActivity screen = open(ThemeCustomizationShortcutsActivity.class);

		Preference placeholder = screen.getPreferenceScreen().getPreference(0);
		assertEquals(screen.getString(R.string.theme_customization_section_shortcut_placeholder), placeholder.getTitle());
		assertFalse(placeholder.isEnabled());
	}

	@Test
	public void themeDetailsShowTheRow() {
		// A theme_details row holds name, author, version and description.
		host.insert("theme_details", "theme_name", "Crystal Ball", "theme_author", "Zalvabex", "theme_version", "1.0",
				"theme_description", "Glows.");
		ThemeDetailInformation screen = open(ThemeDetailInformation.class);

		// Name and version share one view on two lines, and each field gets its own label prefix.
		assertEquals("Theme: Crystal Ball\nVersion: 1.0",
				((TextView) screen.findViewById(R.id.theme_name)).getText().toString());
		assertEquals("Author: Zalvabex", ((TextView) screen.findViewById(R.id.designer_name)).getText().toString());
		assertEquals("Description:\nGlows.", ((TextView) screen.findViewById(R.id.theme_details)).getText().toString());
	}

	@Test
	public void freeThemeShowsTheAdViewAndAsksForAnAd() {
		// No rows are needed here; the ad view and its placeholder are both visible as soon as the
		// screen opens.
		ThemeCustomizationMoreActivity screen = open(ThemeCustomizationMoreActivity.class);

		assertEquals(View.VISIBLE, screen.findViewById(R.id.adView).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.adViewPlaceHolder).getVisibility());
		// onReceiveAd is called with null, so hiding the placeholder must not depend on the ad
		// argument.
		screen.onReceiveAd(null);
		assertEquals(View.GONE, screen.findViewById(R.id.adViewPlaceHolder).getVisibility());
	}
}
