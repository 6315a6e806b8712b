/*
 * Installer screen for a theme package. On creation it runs ThemeHandler synchronously, then fills
 * in the theme logo, the designer avatar and HTML-formatted details from the metadata, or shows an
 * error and disables the install button when no metadata was read. Pressing install checks that
 * MagicLocker is present and at least the version the theme requires, then starts its settings
 * activity with the copied theme path and this package's name as extras. After that hand-off the
 * installer disables its own activity component so its launcher icon disappears. Any failure
 * during the click, including MagicLocker not being installed, leads to the store dialog.
 */
package mobi.zalvabex.magiclocker.library.theme;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ThemeInstallActivity extends Activity implements View.OnClickListener {

	private PackageManager packageManager;
	private ThemeHandler themeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installer);

		packageManager = this.getPackageManager();

		themeHandler = new ThemeHandler(this);

		// Must run before the views are filled, since themeInformation and errorStr are read
		// below.
		themeHandler.handleTheme();

		Button btnInstall = ((Button) findViewById(R.id.install_btn));
		btnInstall.setOnClickListener(this);

		ImageView themeLogoView = ((ImageView) findViewById(R.id.theme_logo));

		ImageView designerAvatarView = ((ImageView) findViewById(R.id.designer_avatar));

		Drawable designerAvatar;

		// A substring of this package's name picks a bundled designer avatar; any other package
		// shows the launcher icon.
		String myPkgName = this.getPackageName();

		// TODO:Replace your designer info and implement the getting avatar
		// code.
		if (myPkgName.contains("jordan")) {
			designerAvatar = getResources().getDrawable(R.drawable.dani_avatar);
		} else if (myPkgName.contains("morgan")) {
			designerAvatar = getResources().getDrawable(R.drawable.haron_avatar);
		} else
			designerAvatar = getResources().getDrawable(R.drawable.ic_launcher);

		designerAvatarView.setImageDrawable(designerAvatar);

		Drawable themeLogo;
		try {
			// The theme logo is this activity's own icon as declared for its component.
			themeLogo = packageManager.getActivityIcon(getComponentName());

			themeLogoView.setImageDrawable(themeLogo);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView tvThemeName = ((TextView) findViewById(R.id.theme_name));
		TextView tvDesignerName = ((TextView) findViewById(R.id.designer_name));
		TextView tvDescription = ((TextView) findViewById(R.id.theme_details));

		if (themeHandler.themeInformation != null) {

			String themeName = themeHandler.themeInformation.title;
			String version = themeHandler.themeInformation.version;
			String author = themeHandler.themeInformation.author;
			String desc = themeHandler.themeInformation.description;

			// One buffer is reused for all three views and cleared before each, so every view gets
			// only its own label and value.
			StringBuffer strBuf = new StringBuffer();

			// Title and version share one view and need both values. Fields from the handler start
			// as empty strings, so a missing element shows as an empty value after its label.
			if (themeName != null && version != null) {
				strBuf.append("<b>").append(getString(R.string.theme_details_themename)).append("</b> ")
						.append(themeName).append("<br/>");
				strBuf.append("<b>").append(getString(R.string.theme_details_version)).append("</b> ")
						.append(version);
				tvThemeName.setText(Html.fromHtml(strBuf.toString()));

			}

			if (author != null) {
				strBuf.delete(0, strBuf.length());
				strBuf.append("<b>").append(getString(R.string.theme_details_author)).append("</b> ")
						.append(author);
				tvDesignerName.setText(Html.fromHtml(strBuf.toString()));
			}

			if (desc != null) {
				strBuf.delete(0, strBuf.length());
				strBuf.append("<b>").append(getString(R.string.theme_details_description)).append("</b>")
						.append("<br/>").append(desc);
				tvDescription.setText(Html.fromHtml(strBuf.toString()));
				// Lets links in the HTML description be tapped.
				tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
			}
		} else {

			tvDesignerName.setText("");
			tvThemeName.setText(R.string.invalid_theme_installer);

			if (themeHandler.errorStr != null)
				tvDescription.setText(themeHandler.errorStr);
			else
				tvDescription.setText(R.string.invalid_theme_desc);

			// Without metadata there is no theme path or minimum version for onClick to use, so
			// the button is disabled.
			btnInstall.setEnabled(false);

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The hint is shown on each resume, including when the user returns from MagicLocker.
		Toast.makeText(this, R.string.msg_install_this_theme, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		try {
			// Throws NameNotFoundException when MagicLocker isn't installed, and the catch below
			// maps that to the not-installed dialog.
			PackageInfo packageInfo = packageManager.getPackageInfo(ThemeHandler.PACKAGE_NAME_MAGICLOCKER,
					PackageManager.GET_ACTIVITIES);
			// minMagicLockerVer is 0 when the metadata has no version code, so any installed
			// version passes. If a theme requires 120 and version 115 is installed, the user is
			// sent to the store instead.
			if (packageInfo.versionCode < themeHandler.themeInformation.minMagicLockerVer) {

				ThemeHandler.redirectToMarket(this, getString(R.string.msg_magiclocker_low_version));

			} else {

				// magiclocker exists.
				Intent intent = new Intent();
				intent.setClassName(ThemeHandler.PACKAGE_NAME_MAGICLOCKER, ThemeHandler.INSTALL_CLASS_LOCALLOCKER);

				// For a multi-theme bundle this is the semicolon-separated list built by
				// ThemeHandler.
				intent.putExtra(ThemeHandler.EXTERNAL_INSTALLER_THEME_PATH, themeHandler.themeFilePath);

				// Current package name.
				String packageName = this.getPackageName();

				intent.putExtra(ThemeHandler.EXTERNAL_INSTALLER_PACKAGE_NAME, packageName);
				startActivity(intent);
				// Hidden only on the hand-off path, not when the user is redirected to the store.
				hideInstallerIconFromLauncher();
			}

		} catch (Exception e) {
			e.printStackTrace();

			ThemeHandler.redirectToMarket(this, getString(R.string.msg_magiclocker_no_install));
		}
	}

	/**
	 * Disables this activity's component so the launcher no longer lists it; the class is taken at
	 * runtime, so a subclass disables itself.
	 */
	private void hideInstallerIconFromLauncher() {
		ComponentName componentName = new ComponentName(this, this.getClass());
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0x0);
	}

}
