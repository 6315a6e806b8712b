/*
 * Lets the user point each shortcut that the theme's provider lists at either its default image or
 * an installed launcher app, and saves the choice through the customization content provider.
 * onCreate reads the shortcut rows into shortcutItemsMap and adds one IconPreference per row,
 * keyed by the shortcut name. A click on a preference stores its key in
 * currentConfiguringShortcutName, builds the app list on a background thread, and posts a message
 * so the handler shows a chooser dialog on the UI thread. The dialog's onClick then updates the
 * preference and writes the row back, so it relies on the key set by that earlier click.
 */
package mobi.zalvabex.magiclocker.library.customization;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import mobi.zalvabex.magiclocker.lib.customization.R;

public class ThemeCustomizationShortcutsActivity extends ThemeCustomizationActivity implements OnClickListener {
	/**
	 * Message code the loader thread sends to handlerAllInstalledAppLoaded; the handler shows the
	 * chooser only for this value.
	 */
	private final static int HANDLE_MSG_INSTALLED_APP_LOAD = 0;
	private PackageManager packageManager;
	/**
	 * Matches launcher entry activities (ACTION_MAIN with CATEGORY_LAUNCHER); loadAllInstalledApp
	 * uses it to list the apps offered in the chooser.
	 */
	private static final Intent intentFilter = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	private ProgressDialog progressDialog;
	/**
	 * Key of the preference clicked last; onClick uses it to find both the ShortcutItem and the
	 * preference, so it must be set before the chooser appears.
	 */
	private String currentConfiguringShortcutName;
	private ShortcutsListAdapter shortcutsListAdapter;
	/**
	 * Shortcut rows keyed by shortcut name, which is also the key of each row's preference.
	 */
	private HashMap<String, ShortcutItem> shortcutItemsMap = new HashMap<String, ShortcutItem>();
	/**
	 * Chooser entries: index 0 is the reset-to-default entry and the rest are installed apps
	 * sorted by label; the list is built once and reused.
	 */
	private List<AppShortcutItem> shortcutsListForAdapter = new ArrayList<AppShortcutItem>();
	private OnPreferenceClickListener onShortcutPreferenceClickListener = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			currentConfiguringShortcutName = preference.getKey();
			progressDialog.setTitle(R.string.loading_installed_app);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			new Thread() {
				@Override
				public void run() {
					ShortcutItem shortcutItem = shortcutItemsMap.get(currentConfiguringShortcutName);
					// The reset entry shows the shortcut's default label plus a localized suffix;
					// its icon is loaded on first need and cached in the ShortcutItem.
					AppShortcutItem resetAppShortcutItem = new AppShortcutItem();
					resetAppShortcutItem.label = shortcutItem.shortcutDefaultLabel
							+ getText(R.string.theme_customization_shortcut_default);
					resetAppShortcutItem.icon = shortcutItem.shortcutDefaultIcon;
					if (resetAppShortcutItem.icon == null) {
						shortcutItem.shortcutDefaultIcon = getShortcutDefaultIcon(shortcutItem.shortcutDefaultImageName);
						resetAppShortcutItem.icon = shortcutItem.shortcutDefaultIcon;
					}
					// Apps are loaded only on the first click; later clicks reuse the list and
					// just replace index 0, because the reset entry differs per shortcut.
					if (shortcutsListForAdapter.size() == 0) {
						loadAllInstalledApp(shortcutsListForAdapter);
						Collections.sort(shortcutsListForAdapter, new Comparator<AppShortcutItem>() {

							@Override
							public int compare(AppShortcutItem item1, AppShortcutItem item2) {
								return item1.label.compareTo(item2.label);
							}
						});
						// Inserted after sorting so the reset entry stays first whatever its
						// label; onClick treats position 0 as reset.
						shortcutsListForAdapter.add(0, resetAppShortcutItem);
					} else {
						shortcutsListForAdapter.set(0, resetAppShortcutItem);
					}
					// Dialogs have to be shown from the UI thread, so the result is posted to the
					// handler instead of being shown here.
					handlerAllInstalledAppLoaded.sendMessage(handlerAllInstalledAppLoaded.obtainMessage(HANDLE_MSG_INSTALLED_APP_LOAD));
				}
			}.start();
			return true;
		}

	};
	private Handler handlerAllInstalledAppLoaded = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is dismissed for any message, but the chooser is skipped while
			// the activity is finishing.
			progressDialog.dismiss();
			if (msg.what == HANDLE_MSG_INSTALLED_APP_LOAD && !isFinishing()) {
				// The adapter wraps the shared list and is created once; the list is changed in
				// place, so later clicks see the new reset entry.
				if (shortcutsListAdapter == null) {
					shortcutsListAdapter = new ShortcutsListAdapter(ThemeCustomizationShortcutsActivity.this, shortcutsListForAdapter);
				}
				new AlertDialog.Builder(ThemeCustomizationShortcutsActivity.this).setTitle(R.string.theme_customization_shortcut_chooser)
						.setAdapter(shortcutsListAdapter, ThemeCustomizationShortcutsActivity.this).create().show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.customization_shortcuts);
		// themeName comes from ThemeCustomizationActivity; without it a generic title is used.
		if (themeName != null) {
			setTitle(themeName);
		} else {
			setTitle(R.string.customization_shortcut_title);
		}
		showAdOnCreate();
		progressDialog = new ProgressDialog(this);
		shortcutItemsMap.clear();
		final PreferenceScreen prefScreen = getPreferenceScreen();
		packageManager = getPackageManager();
		// Each cursor row is one shortcut; a null or empty cursor leads to a single disabled
		// placeholder preference instead.
		final Cursor cur = getContentCursor("shortcut", null);
		if (cur != null && cur.moveToFirst()) {
			do {
				ShortcutItem shortcutItem = new ShortcutItem();
				shortcutItem.shortcutName = cur.getString(cur.getColumnIndex("name"));
				shortcutItem.shortcutLabel = cur.getString(cur.getColumnIndex("label"));
				shortcutItem.shortcutDefaultLabel = cur.getString(cur.getColumnIndex("default_label"));
				shortcutItem.shortcutDefaultImageName = cur.getString(cur
						.getColumnIndex("default_imagename"));
				shortcutItem.shortcutSelectedAppClassName = cur.getString(cur
						.getColumnIndex("app_classname"));
				shortcutItem.shortcutSelectedAppPackageName = cur.getString(cur
						.getColumnIndex("app_pakcagename"));
				// An is_app value above 0 means the shortcut targets an app whose icon comes from
				// the package manager; if that app is missing, the icon stays null. Otherwise the
				// default image is loaded and cached for the reset entry.
				final boolean isAppShortcut = cur.getInt(cur.getColumnIndex("is_app")) > 0;
				Drawable icon = null;
				if (isAppShortcut) {
					try {
						icon = packageManager.getActivityIcon(
								new ComponentName(shortcutItem.shortcutSelectedAppPackageName, shortcutItem.shortcutSelectedAppClassName));
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					final String defaultImageName = cur.getString(cur
							.getColumnIndex("default_imagename"));
					icon = getShortcutDefaultIcon(defaultImageName);
					shortcutItem.shortcutDefaultIcon = icon;
				}
				shortcutItemsMap.put(shortcutItem.shortcutName, shortcutItem);
				final IconPreference prefShortcut = new IconPreference(this, icon);
				prefShortcut.setKey(shortcutItem.shortcutName);
				prefShortcut.setTitle(shortcutItem.shortcutLabel);
				prefShortcut.setSummary(R.string.theme_customization_shortcut_summary);
				prefShortcut.setOnPreferenceClickListener(onShortcutPreferenceClickListener);
				prefScreen.addPreference(prefShortcut);
			} while (cur.moveToNext());
		} else {
			Preference prefShortcutChooserPlaceHolder = new Preference(this);
			prefShortcutChooserPlaceHolder.setTitle(R.string.theme_customization_section_shortcut_placeholder);
			prefShortcutChooserPlaceHolder.setSummary(R.string.theme_customization_section_shortcut_placeholder_desc);
			prefShortcutChooserPlaceHolder.setEnabled(false);
			prefScreen.addPreference(prefShortcutChooserPlaceHolder);
		}
	}

	/**
	 * Appends the image name to the shortcut icon path, resolves it against the provider URI and
	 * decodes the stream into a Drawable. Returns null for a null or empty name or a stream that
	 * can't be opened; the finally block closes any stream that was opened.
	 */
	private Drawable getShortcutDefaultIcon(String defaultImageName) {
		Drawable drawable = null;
		if (defaultImageName != null && defaultImageName.length() != 0) {
			StringBuffer encodedPath = new StringBuffer();
			encodedPath.append(CustomizationConstants.getShortcutDefaultIconEncodedPath());
			encodedPath.append(defaultImageName);
			Uri defaultImageUri = Uri.withAppendedPath(CustomizationConstants.CONTENT_URI, encodedPath.toString());
			InputStream ais = null;
			try {
				ais = getContentResolver().openInputStream(defaultImageUri);
				drawable = Drawable.createFromStream(ais, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (ais != null) {
					try {
						ais.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return drawable;
	}

	/**
	 * Refills the list with one entry per launcher activity, holding the label, package, class and
	 * icon that both the chooser and onClick need.
	 */
	private void loadAllInstalledApp(List<AppShortcutItem> allInstalledApp) {
		allInstalledApp.clear();
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intentFilter, 0);
		for (ResolveInfo resolveInfo : resolveInfos) {
			AppShortcutItem si = new AppShortcutItem();
			si.label = resolveInfo.activityInfo.loadLabel(packageManager).toString();
			si.packageName = resolveInfo.activityInfo.packageName;
			si.className = resolveInfo.activityInfo.name;
			si.icon = resolveInfo.loadIcon(packageManager);
			allInstalledApp.add(si);
		}
	}

	/**
	 * Position 0 restores the default label and icon and stores is_app false; any other position
	 * stores the chosen app's package, class and label. The preference changes at once, and the
	 * provider row is updated with themeFileName as the selection.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Uri providerUri = getCustomizationProviderUri("shortcut");
		ContentValues values = new ContentValues();
		final Preference pref = findPreference(currentConfiguringShortcutName);
		if (which == 0) {
			final ShortcutItem shortcutItem = shortcutItemsMap.get(currentConfiguringShortcutName);
			pref.setTitle(shortcutItem.shortcutDefaultLabel);
			// The default icon may not be cached yet, for example for a shortcut that was an app
			// shortcut in onCreate.
			if (shortcutItem.shortcutDefaultIcon == null) {
				shortcutItem.shortcutDefaultIcon = getShortcutDefaultIcon(shortcutItem.shortcutDefaultImageName);
			}
			((IconPreference) pref).setIcon(shortcutItem.shortcutDefaultIcon);
			values.put("is_app", false);
			values.put("name", currentConfiguringShortcutName);
		} else {
			// Adapter positions match shortcutsListForAdapter, so which indexes the app entry
			// directly.
			AppShortcutItem shortcutInfo = (AppShortcutItem) shortcutsListAdapter.getItem(which);
			pref.setTitle(shortcutInfo.label);
			((IconPreference) pref).setIcon(shortcutInfo.icon);
			values.put("is_app", true);
			values.put("app_pakcagename", shortcutInfo.packageName);
			values.put("app_classname", shortcutInfo.className);
			values.put("name", currentConfiguringShortcutName);
			values.put("label", shortcutInfo.label);
		}
		contentResolver.update(providerUri, values, themeFileName, null);
	}

	/**
	 * One shortcut row as read in onCreate; shortcutDefaultIcon is filled on first need.
	 */
	public static class ShortcutItem {
		public String shortcutName;
		public String shortcutLabel;
		public String shortcutDefaultLabel;
		public String shortcutSelectedAppClassName;
		public String shortcutSelectedAppPackageName;
		public String shortcutDefaultImageName;
		public Drawable shortcutDefaultIcon = null;
	}

	/**
	 * One chooser entry; the reset entry leaves packageName and className null.
	 */
	public static class AppShortcutItem {
		public String label;
		public Drawable icon;
		public String packageName;
		public String className;
	}
}
