/*
 * Builds a preference screen of extra theme settings from the rows of a content cursor, choosing
 * one widget per row by its type column, and writes every change back through the content
 * resolver, using themeFileName as the update's selection. Image rows get a prepared intent that
 * opens the cropping activity. Its result stores the new path, removes the previous file and
 * refreshes that intent for the next crop. Rows with a group column go under categories created on
 * first use. A reset entry asks for confirmation, sends a broadcast and closes the screen.
 */
package mobi.zalvabex.magiclocker.library.customization;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.io.File;

import mobi.zalvabex.magiclocker.lib.customization.R;
import mobi.zalvabex.magiclocker.library.customization.widgets.ColorListPreference;
import mobi.zalvabex.magiclocker.library.customization.widgets.ColorPickerPreference;
import mobi.zalvabex.magiclocker.library.customization.widgets.FontPickerDialogPreference;
import mobi.zalvabex.magiclocker.library.customization.widgets.NumberPickerDialogPreference;

public class ThemeCustomizationMoreActivity extends
		ThemeCustomizationActivity {

	private static final String TAG = "ThemeCustomizationActivity";
	private static final String KEY_RESET_PREF = "reset_pref_key";
	private static final String MAGICLOCKER_PATH = "mobi.zalvabex.magiclocker";

	private static final int REQUEST_CODE_IMAGE_CROPPING_ACTIVITY = 100;

	/**
	 * Holds the image preference clicked most recently, so onActivityResult can update the intent
	 * of that same preference. It stays null until the first image click.
	 */
	private Preference mCurrentClickedImageSetting = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.customization_more);

		if (themeName != null) {
			setTitle(themeName);
		} else {
			setTitle(R.string.customization_more_title);
		}

		showAdOnCreate();

		// create customization preferences
		PreferenceScreen morePrefCategory = getPreferenceScreen();
		// Clears whatever the XML resource loaded, so the screen holds only rows from the cursor
		// plus the reset or placeholder entries added below.
		morePrefCategory.removeAll();
		// A null cursor or a cursor with no rows falls through to the disabled placeholder branch
		// at the end.
		Cursor cur = getContentCursor("more", null);
		if (cur != null && cur.moveToFirst()) {
			do {
				String themeSettingName = cur.getString(cur
						.getColumnIndex("name"));

				Preference themePreference = null;
				String type = cur.getString(cur.getColumnIndex("type"));

				if (type.equalsIgnoreCase("boolean")) {
					themePreference = new CheckBoxPreference(this);

					// Any nonzero stored integer counts as checked.
					boolean isChecked = cur.getInt(cur
							.getColumnIndex("current_value")) != 0;
					((CheckBoxPreference) themePreference)
							.setChecked(isChecked);
				} else if (type.equalsIgnoreCase("text")) {
					themePreference = new EditTextPreference(this);

					String text = cur.getString(cur
							.getColumnIndex("current_value"));
					((EditTextPreference) themePreference).setText(text);
				} else if (type.equalsIgnoreCase("integer")) {
					int currentValue = cur.getInt(cur
							.getColumnIndex("current_value"));
					// The meaning of the extra columns depends on the row type. For integer rows,
					// extra1 and extra2 are the picker's minimum and maximum.
					int minValue = cur.getInt(cur.getColumnIndex("extra1"));
					int maxValue = cur.getInt(cur.getColumnIndex("extra2"));

					themePreference = new NumberPickerDialogPreference(this,
							currentValue, minValue, maxValue);
				} else if (type.equalsIgnoreCase("image")) {
					themePreference = new Preference(this);
					// The listener returns true, which consumes the click, so the attached intent
					// is started for a result by the listener rather than launched directly by the
					// preference.
					themePreference.setOnPreferenceClickListener(onImageSettingClickListener);

					Intent intent = new Intent();
					intent.setClass(this,
							ThemeImageCroppingActivity.class);

					String imageSettingPath = cur.getString(cur
							.getColumnIndex("current_value"));

					// for ThemeImageCroppingActivity
					intent.putExtra("key_theme_image_setting_name",
							themeSettingName);
					// onActivityResult reads this key and the setting-name and saving-path keys
					// back from the result intent. It uses the old path to delete the file that
					// was replaced.
					intent.putExtra("key_theme_image_old", imageSettingPath);

					String imageCroppingType = cur.getString(cur
							.getColumnIndex("extra3"));
					// A missing extra3 defaults to rectangle cropping.
					if (imageCroppingType == null) {
						imageCroppingType = "rectangle";
					}
					intent.putExtra("key_theme_image_cropping_type",
							imageCroppingType);
					// The match is case-sensitive, unlike the type column, and only "mask" adds a
					// mask URI taken from extra4.
					if (imageCroppingType.equals("mask")) {
						String imageCroppingMaskFileUri = cur.getString(cur
								.getColumnIndex("extra4"));
						intent.putExtra("key_theme_cropping_mask_uri",
								imageCroppingMaskFileUri);
					}

					int imageSettingWidth = cur.getInt(cur
							.getColumnIndex("extra1"));
					int imageSettingHeight = cur.getInt(cur
							.getColumnIndex("extra2"));
					intent.putExtra("key_theme_image_width", imageSettingWidth);
					intent.putExtra("key_theme_image_height",
							imageSettingHeight);

					// A fresh timestamped target path is made for each row here, and it is
					// replaced after each finished crop.
					String savingImageFilePath = newImageSavingPath(themeSettingName);
					intent.putExtra("key_theme_image_saving_path",
							savingImageFilePath);

					themePreference.setIntent(intent);
				} else if (type.equalsIgnoreCase("list")) {
					themePreference = new ListPreference(this);

					// Options are looked up by the setting's name. Both arrays are sized from the
					// option count and filled with the same index, so entries[i] is the title
					// shown for entryValues[i].
					Cursor curOptions = getContentCursor("list_options",
							new String[] { themeSettingName });
					// When there are no options, the list gets no entries and no current value.
					if (curOptions.moveToFirst()) {
						String[] entries = new String[curOptions.getCount()];
						String[] entryValues = new String[curOptions.getCount()];

						int i = 0;
						do {
							entries[i] = curOptions.getString(curOptions
									.getColumnIndex("list_setting_option_title"));
							entryValues[i] = curOptions
									.getString(curOptions
											.getColumnIndex("list_setting_option_value"));
							i++;
						} while (curOptions.moveToNext());

						((ListPreference) themePreference)
								.setEntries(entries);
						((ListPreference) themePreference)
								.setEntryValues(entryValues);
						cur.getString(cur
								.getColumnIndex("option_type"));
						String value = cur.getString(cur
								.getColumnIndex("current_value"));
						((ListPreference) themePreference).setValue(value);
					}
				} else if (type.equalsIgnoreCase("color")) {
					int currentValue = cur.getInt(cur
							.getColumnIndex("current_value"));
					String colorsList = cur.getString(cur
							.getColumnIndex("extra2"));

					// A null or empty extra2 gives a free color picker, with its alpha slider on
					// only when extra1 is exactly 1. Otherwise extra2 is handed to the color list
					// widget as its choices.
					if (colorsList == null || colorsList.length() == 0) {
						themePreference = new ColorPickerPreference(this);

						int allowAlpha = cur.getInt(cur
								.getColumnIndex("extra1"));
						((ColorPickerPreference) themePreference)
								.setValue(currentValue);
						((ColorPickerPreference) themePreference)
								.setAlphaSliderEnabled(allowAlpha == 1);
					} else {
						themePreference = new ColorListPreference(this,
								colorsList, currentValue);
					}
				} else if (type.equalsIgnoreCase("font")) {
					String currentValue = cur.getString(cur
							.getColumnIndex("current_value"));
					String defaultFontStr = cur.getString(cur
							.getColumnIndex("extra1"));
					// For font rows, extra1 is the default font string, and extra2 and extra3 are
					// passed as the integer minimum and maximum.
					int minValue = cur.getInt(cur.getColumnIndex("extra2"));
					int maxValue = cur.getInt(cur.getColumnIndex("extra3"));

					themePreference = new FontPickerDialogPreference(this,
							currentValue, defaultFontStr, minValue, maxValue);
				}

				// configure

				themePreference.setPersistent(false);

				// With persistence off, values never go to SharedPreferences, and the provider is
				// their only store. The key is the setting name, which the change listener sends
				// as the row's "name".
				themePreference.setKey(themeSettingName);
				themePreference.setTitle(cur.getString(cur
						.getColumnIndex("title")));
				themePreference.setSummary(cur.getString(cur
						.getColumnIndex("summary")));
				themePreference.setOnPreferenceChangeListener(onMoreCustomizationChange);

				// bind prefs into groups, using group name
				String preGroup = cur
						.getString(cur.getColumnIndex("group"));
				if (preGroup != null && preGroup.length() != 0) {
					// findPreference searches the whole screen, so later rows with the same group
					// name reuse the category made by the first such row. The group string serves
					// as both key and title.
					PreferenceCategory cp = (PreferenceCategory) findPreference(preGroup);
					if (cp == null) {
						cp = new PreferenceCategory(this);

						cp.setKey(preGroup);
						cp.setTitle(preGroup);

						morePrefCategory.addPreference(cp);
					}

					cp.addPreference(themePreference);
				} else {
					morePrefCategory.addPreference(themePreference);
				}
			} while (cur.moveToNext());

			// add a category for reset
			PreferenceCategory pc = new PreferenceCategory(this);
			// The reset category is appended after every row, and only when the cursor had at
			// least one row.
			pc.setTitle(R.string.reset);
			morePrefCategory.addPreference(pc);

			Preference resetPref = new Preference(this);
			resetPref.setKey(KEY_RESET_PREF);
			resetPref.setTitle(R.string.pref_reset_title);
			resetPref.setSummary(R.string.pref_reset_summary);
			resetPref.setOnPreferenceClickListener(onPreferenceClickListener);
			pc.addPreference(resetPref);
		} else {
			Preference prefMoreCusPlaceHolder = new Preference(this);
			prefMoreCusPlaceHolder
					.setTitle(R.string.theme_customization_section_more_placeholder_title);
			prefMoreCusPlaceHolder.setEnabled(false);
			morePrefCategory.addPreference(prefMoreCusPlaceHolder);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the cropping activity if it is still open when this screen goes away.
		finishActivity(REQUEST_CODE_IMAGE_CROPPING_ACTIVITY);
	}

	private String newImageSavingPath(String settingName) {
		// Falling back to this app's package also makes the folder-swap test below false, and the
		// fallback is written into the shared field.
		if (themePackageName == null) {
			themePackageName = getPackageName();
		}

		// Files are written under this app's external files directory. When this package's name
		// contains the MagicLocker package and the theme comes from a different package, the
		// "/mobi.zalvabex.magiclocker/" path segment is swapped for the theme's package, so the
		// image lands in the theme's own folder.
		String externalPath = getExternalFilesDir(null).getAbsolutePath() + "/";
		String containPackageName = getPackageName();

		if (!themePackageName.equalsIgnoreCase(containPackageName)
				&& containPackageName.contains(MAGICLOCKER_PATH)) {
			externalPath = externalPath.replace(
					String.format("/%s/", MAGICLOCKER_PATH),
					String.format("/%s/", themePackageName));
		}

		// The result has the form <dir><themeFileName>.<millis>.<settingName>.png. For example,
		// theme "neon" at millis 12345 with setting "bg" gives ".../neon.12345.bg.png". The
		// timestamp keeps each call's name distinct.
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(externalPath).append(themeFileName).append(".")
				.append(System.currentTimeMillis()).append(".")
				.append(settingName).append(".png");

		return strBuffer.toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the cropping request are handled, and a cancelled crop changes
		// nothing.
		if (requestCode == REQUEST_CODE_IMAGE_CROPPING_ACTIVITY
				&& resultCode != RESULT_CANCELED) {

			// check intent first
			if (data == null) {
				// A non-cancelled result must carry an intent and a setting name, or this throws.
				throw new IllegalArgumentException();
			}

			String imageSettingName = data
					.getStringExtra("key_theme_image_setting_name");
			
			String imageSettingPath = data
					.getStringExtra("key_theme_image_saving_path");
			String imageSettingOldImage = data
					.getStringExtra("key_theme_image_old");
			
			if (imageSettingName == null) {
				throw new IllegalArgumentException();
			}

			// prepare for updating
			String newImagePath = null;

			ContentValues values = new ContentValues();

			values.put("name", imageSettingName);
			values.put("type", "image");

			// RESULT_OK stores the newly cropped file path. RESULT_RESET switches the setting
			// back to the theme's default image marker. Any other code that is not RESULT_CANCELED
			// still sends an update with only name and type set.
			if (resultCode == RESULT_OK) {
				values.put("current_value", imageSettingPath);
				newImagePath = imageSettingPath;
			} else if (resultCode == ThemeImageCroppingActivity.RESULT_RESET) {
				// use the theme's default image
				values.put("current_value", "IMAGE_SETTING_USE_DEFAULT_je72ftg0f");
				newImagePath = "IMAGE_SETTING_USE_DEFAULT_je72ftg0f";
			}

			// The selection argument is the theme file name, the same as in the change listener.
			Uri providerUri = getCustomizationProviderUri("more");
			contentResolver.update(providerUri, values, themeFileName, null);

			// delete old image
			if (imageSettingOldImage != null
					&& !imageSettingOldImage.equals("IMAGE_SETTING_USE_DEFAULT_je72ftg0f")) {
				// The old file is removed only after the provider update is sent, and the
				// default-image marker is never treated as a file. The boolean returned by delete
				// is ignored.
				File fileOldImage = new File(imageSettingOldImage);
				fileOldImage.delete();
			}

			// The next crop on this preference will pass the value just stored as its old image,
			// together with a new timestamped saving path. For result codes other than OK and
			// reset, newImagePath is null.
			if (mCurrentClickedImageSetting != null) {
				// update intent
				Intent intent = mCurrentClickedImageSetting.getIntent();
				intent.putExtra("key_theme_image_old", newImagePath);
				intent.putExtra("key_theme_image_saving_path",
						newImageSavingPath(imageSettingName));

				mCurrentClickedImageSetting.setIntent(intent);
			}
		}
	}

	/**
	 * Maps the preference's class to the stored type name and value type, then sends a single
	 * update per change. Returning true lets the widget keep the new value.
	 */
	private Preference.OnPreferenceChangeListener onMoreCustomizationChange = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			ContentValues values = new ContentValues();

			values.put("name", preference.getKey());

			if (preference instanceof CheckBoxPreference) {
				values.put("type", "boolean");
				values.put("current_value", (Boolean) newValue);
			} else if (preference instanceof EditTextPreference) {
				values.put("type", "text");
				values.put("current_value", (String) newValue);
			} else if (preference instanceof NumberPickerDialogPreference) {
				values.put("type", "integer");
				values.put("current_value", (Integer) newValue);
			} else if (preference instanceof ListPreference) {
				values.put("type", "list");
				values.put("current_value", (String) newValue);
			} else if (preference instanceof ColorPickerPreference
					|| preference instanceof ColorListPreference) {
				values.put("type", "color");
				values.put("current_value", (Integer) newValue);
			} else if (preference instanceof FontPickerDialogPreference) {
				values.put("type", "font");
				values.put("current_value", (String) newValue);
			} else {
				// A preference of any class not listed above throws, so every row type built in
				// onCreate needs a branch here.
				throw new IllegalArgumentException();
			}

			Uri providerUri = getCustomizationProviderUri("more");
			contentResolver.update(providerUri, values, themeFileName, null);

			return true;
		}
	};

	/**
	 * Records which image preference was clicked before starting the crop, so the result can
	 * update that preference's intent.
	 */
	private Preference.OnPreferenceClickListener onImageSettingClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// update current clicked preference
			mCurrentClickedImageSetting = preference;

			Intent intent = preference.getIntent();

			startActivityForResult(intent, REQUEST_CODE_IMAGE_CROPPING_ACTIVITY);
			return true;
		}
	};

	private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Only the reset entry opens the dialog. Clicks on other preferences using this
			// listener are consumed with no action.
			if (preference.getKey().equals(KEY_RESET_PREF)) {
				AlertDialog alertDlg = new AlertDialog.Builder(
						ThemeCustomizationMoreActivity.this)
						.setTitle(R.string.app_name)
						.setIcon(R.drawable.ic_launcher)
						.setMessage(
								R.string.msg_reset_customization_confirm)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();

										Intent intent = new Intent(
												"mobi.zalvabex.magiclocker.broadcast.reset_current_themes_customization");
										// After the broadcast is sent, the screen is finished
										// rather than rebuilt.
										sendBroadcast(intent);

										finish();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setCancelable(true).create();

				// Skips showing the dialog while the activity is finishing, because showing a
				// dialog on a window that is being torn down can fail.
				if (!isFinishing()) {
					alertDlg.show();
				}
			}
			return true;
		}
	};
}
