/*
 * Robolectric tests drive the theme install screen, the upgrade activity and ThemeHandler against
 * a simulated Android runtime. Most tests build an activity with Robolectric.setupActivity,
 * sometimes after registering the lock-screen package at a chosen version code. They then click
 * the install button and check the dialog, toast or started intent that the shadows recorded. The
 * last test gives ThemeHandler a hand-built asset package through a wrapped context to see how it
 * handles broken multi-theme metadata.
 */
package mobi.zalvabex.magiclocker.library.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThemeInstallActivityTest {

	/** The lock-screen app, as the host installs it. */
	private static void installLockScreenApp(int versionCode) {
		// Registers a package with the shadow package manager, so later lookups of the lock-screen
		// app find it at exactly this version code.
		PackageInfo info = new PackageInfo();
		info.packageName = ThemeHandler.PACKAGE_NAME_MAGICLOCKER;
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Reads a TextView's text by id; it throws ClassCastException if the id names another view
	 * type.
	 */
	private static String text(ThemeInstallActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void installScreenCopiesTheAssetsAndShowsTheTheme() {
		ThemeInstallActivity activity = Robolectric.setupActivity(ThemeInstallActivity.class);

		// setupActivity alone, with no click, must already have copied the theme file into the
		// app's external files dir and the font under external storage.
		assertTrue(new File(activity.getExternalFilesDir(null), "crystal_ball.ml").isFile());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "MagicLocker/fonts/DejaVuSansMono-Oblique.ttf")
				.isFile());
		assertEquals("Theme: Crystal Ball\nVersion: 1.0", text(activity, R.id.theme_name));
		assertEquals("Author: Zalvabex", text(activity, R.id.designer_name));
		assertTrue(text(activity, R.id.theme_details).startsWith("Description:\nA crystal ball glows"));
		assertTrue(activity.findViewById(R.id.install_btn).isEnabled());
		assertEquals(activity.getString(R.string.msg_install_this_theme), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installWithoutTheLockScreenAppOffersTheMarket() {
		ThemeInstallActivity activity = Robolectric.setupActivity(ThemeInstallActivity.class);
		activity.findViewById(R.id.install_btn).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_magiclocker_no_install), shadowOf(dialog).getMessage());
	}

	@Test
	public void installWithAnOldLockScreenAppSendsTheUserToTheMarketPage() {
		// Version code 9 must count as too old; the next test shows 10 is accepted.
		installLockScreenApp(9);
		ThemeInstallActivity activity = Robolectric.setupActivity(ThemeInstallActivity.class);
		activity.findViewById(R.id.install_btn).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_magiclocker_low_version), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's button handler runs through the main looper, so the looper is idled before
		// the started activity is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=mobi.zalvabex.magiclocker", market.getDataString());
	}

	@Test
	public void installHandsTheThemeToTheLockScreenAppAndHidesTheIcon() {
		installLockScreenApp(10);
		ThemeInstallActivity activity = Robolectric.setupActivity(ThemeInstallActivity.class);
		activity.findViewById(R.id.install_btn).performClick();

		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("mobi.zalvabex.magiclocker", "mobi.zalvabex.magiclocker.view.Setting"),
				install.getComponent());
		assertEquals(new File(activity.getExternalFilesDir(null), "crystal_ball.ml").getAbsolutePath(),
				install.getStringExtra(ThemeHandler.EXTERNAL_INSTALLER_THEME_PATH));
		assertEquals(activity.getPackageName(), install.getStringExtra(ThemeHandler.EXTERNAL_INSTALLER_PACKAGE_NAME));
		// The launcher icon counts as hidden when the install activity's component is disabled in
		// the package manager.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(activity, ThemeInstallActivity.class)));
	}

	@Test
	public void upgradeProxyHandsTheThemeOverAtOnce() {
		ThemeUpgradeActivity activity = Robolectric.setupActivity(ThemeUpgradeActivity.class);

		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("mobi.zalvabex.magiclocker.view.Setting", install.getComponent().getClassName());
		assertTrue(install.getStringExtra(ThemeHandler.EXTERNAL_INSTALLER_THEME_PATH).endsWith("/crystal_ball.ml"));
		assertEquals(activity.getPackageName(), install.getStringExtra(ThemeHandler.EXTERNAL_INSTALLER_PACKAGE_NAME));
		// With no click at all, the upgrade activity both starts the install intent and finishes
		// itself.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unreadableMultiThemeMetadataLeavesTheThemeInvalid() throws Exception {
		File apk = File.createTempFile("assets", ".apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		for (String entry : new String[] { "assets/theme/day.ml", "assets/theme/night.ml",
				"assets/multiThemes_metadata.xml" }) {
			zip.putNextEntry(new ZipEntry(entry));
			// Each entry holds the same unclosed XML fragment, so the metadata entry cannot be
			// parsed.
			zip.write("<metadata><title>Ball".getBytes("UTF-8"));
		}
		zip.close();
		// The AssetManager constructor and addAssetPath are not in the public SDK, so reflection
		// is used to load the temporary zip as an asset path.
		final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		Context app = RuntimeEnvironment.getApplication();
		final Resources resources = new Resources(assets, app.getResources().getDisplayMetrics(),
				app.getResources().getConfiguration());
		// Only getResources and getAssets are overridden, so ThemeHandler reads the zip's assets
		// while everything else comes from the application.
		ThemeHandler handler = new ThemeHandler(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}

			@Override
			public AssetManager getAssets() {
				return assets;
			}
		});

		handler.handleTheme();
		// A parse failure leaves themeInformation null rather than throwing out of handleTheme.
		assertNull(handler.themeInformation);
	}
}
