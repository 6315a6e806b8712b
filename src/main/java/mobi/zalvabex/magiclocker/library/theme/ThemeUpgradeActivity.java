/*
 * Creates a ThemeHandler on start and lets it process the theme. It then launches the activity
 * named by ThemeHandler's constants, passing the theme file path and this app's package name as
 * extras, and finishes.
 */
package mobi.zalvabex.magiclocker.library.theme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ThemeUpgradeActivity extends Activity {

	private PackageManager packageManager;
	private ThemeHandler themeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proxy);
		packageManager = getPackageManager();
		themeHandler = new ThemeHandler(this);

		try {
			themeHandler.handleTheme();
			Intent intent = new Intent();
			intent.setClassName(ThemeHandler.PACKAGE_NAME_MAGICLOCKER,
					ThemeHandler.INSTALL_CLASS_LOCALLOCKER);
			// The path is read only after handleTheme returns, so it reflects what that call left.
			intent.putExtra(ThemeHandler.EXTERNAL_INSTALLER_THEME_PATH,
					themeHandler.themeFilePath);
			intent.putExtra(ThemeHandler.EXTERNAL_INSTALLER_PACKAGE_NAME,
					getPackageName());

			startActivity(intent);
			this.finish();
		} catch (Exception ex) {
			// failures are ignored; the activity stays open
		}
	}
}
