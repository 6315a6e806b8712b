/*
 * Prepares a theme installer's bundled assets for hand-off. It lists .ml theme files in the theme
 * asset folder, copies each one to the app's external files directory and loads their install
 * metadata, then copies bundled fonts to a shared MagicLocker fonts folder. With one theme the
 * metadata comes from inside its archive; with several it comes from a separate
 * multiThemes_metadata.xml asset, and the copied paths are joined with semicolons. Results are
 * left in public fields that the installing activity reads after handleTheme returns, and
 * redirectToMarket is a static helper that offers to open the MagicLocker store page.
 */
package mobi.zalvabex.magiclocker.library.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ThemeHandler {
	/**
	 * Package and activity of the MagicLocker app that performs the actual install; the extra keys
	 * below name the intent extras that activity receives.
	 */
	public static String PACKAGE_NAME_MAGICLOCKER = "mobi.zalvabex.magiclocker";
	public static String INSTALL_CLASS_LOCALLOCKER = "mobi.zalvabex.magiclocker.view.Setting";

	public static String EXTERNAL_INSTALLER_THEME_PATH = "mobi.zalvabex.magiclocker.extra_installer_theme_path";
	public static String EXTERNAL_INSTALLER_PACKAGE_NAME = "mobi.zalvabex.magiclocker.extra_installer_package_name";

	private static String ASSET_THEME_PATH = "theme";
	private static String ASSET_FONTS_PATH = "fonts";

	private static String PUBLIC_FOLDER_IN_SDCARD = "/MagicLocker/";
	private static String PUBLIC_FONT_FOLDER_IN_SDCARD = "/fonts/";

	private static String MULTI_THEMES_METADATA = "multiThemes_metadata.xml";

	/**
	 * Null after handleTheme means no usable theme was found, and the installer then shows its
	 * invalid-theme message.
	 */
	public ThemeInstallInformation themeInformation = null;
	public String themeFilePath = null;
	/**
	 * Set only when external storage is unavailable; it holds a localized message shown in place
	 * of the generic error.
	 */
	public String errorStr = null;

	private Context context;
	private FileUtils fileUtils = new FileUtils();

	public ThemeHandler(Context context) {
		this.context = context;
	}

	public void handleTheme() {

		try {
			// get ml theme files from asset path.
			String[] themeFilesFromAsset = context.getResources().getAssets().list(ASSET_THEME_PATH);

			// create a list for ml theme files.
			List<String> themeFileNames = new ArrayList<String>();

			// Only names ending in .ml count as themes, so other assets in the folder are ignored.
			for (String fileName : themeFilesFromAsset) {
				if (fileName.endsWith(".ml"))
					themeFileNames.add(fileName);
			}

			// With several themes no single archive describes the bundle, so the metadata is read
			// from a separate asset.
			if (themeFileNames.size() > 1) {

				// multiThemes. Get the multiThemes metadata.

				InputStream multiThemesMetadataStream = context.getResources().getAssets()
						.open(MULTI_THEMES_METADATA);

				if (multiThemesMetadataStream == null) {
					throw new IllegalArgumentException(
							"Please put a multiThemes_metadata.xml file into asset folder. And provide those contents like the theme metadata.xml.");
				}

				// A null result is turned into an exception below, which also skips the font copy
				// because it sits in the same try block.
				themeInformation = ThemeFileReader.getMultiThemeInformation(multiThemesMetadataStream);
				multiThemesMetadataStream.close();

				if (themeInformation == null) {

					throw new IllegalArgumentException("Can't read multiThemes_metadata.xml file content");

				}

				// obtain all ml themes file, save them to external storage;
				StringBuffer strThemesFilePath = new StringBuffer();

				// Paths are joined with ';', so copied themes a.ml and b.ml give
				// dir/a.ml;dir/b.ml. A theme that fails to copy adds no path.
				for (int i = 0; i < themeFileNames.size(); i++) {

					String themeFileName = themeFileNames.get(i);

					File themeFile = this.copyTheme(themeFileName);

					if (themeFile != null) {

						if (i != 0)
							strThemesFilePath.append(";");
						strThemesFilePath.append(themeFile.getAbsolutePath());
					}

				}

				themeFilePath = strThemesFilePath.toString();

			} else if (themeFileNames.size() == 1) {

				// Single theme. Get the ml theme file, and its metadata from it;
				File themeFile = this.copyTheme(themeFileNames.get(0));

				// Metadata is read from the copied file rather than the asset, because the zip
				// reader needs a File.
				if (themeFile != null) {
					themeFilePath = themeFile.getAbsolutePath();
					themeInformation = ThemeFileReader.getThemeInformation(themeFile);
				}
			}

			// copy font files from asset folder. to sdcard public MagicLocker
			// theme folder..
			String[] fontFileNames = context.getResources().getAssets().list(ASSET_FONTS_PATH);

			// Reached with zero, one or several themes, but skipped when an earlier step threw.
			for (String fontFileName : fontFileNames) {
				this.copyFont(fontFileName);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// unreadable multi-theme metadata leaves the invalid-theme state
			e.printStackTrace();
		}
	}

	/**
	 * Copies one font asset into the shared fonts folder, creating the MagicLocker folder and then
	 * its fonts subfolder. An existing font file is kept, not overwritten, and once the asset is
	 * open it is closed on each path.
	 */
	private void copyFont(String fontFileName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(ASSET_FONTS_PATH + "/" + fontFileName);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		StringBuffer destiFilePathBuf = new StringBuffer();

		destiFilePathBuf.append(fileUtils.getSDPATH()).append(PUBLIC_FOLDER_IN_SDCARD);

		File publicFolder = new File(destiFilePathBuf.toString());
		if (!publicFolder.exists()) {
			fileUtils.createSDDir(destiFilePathBuf.toString());
		}

		destiFilePathBuf.append(PUBLIC_FONT_FOLDER_IN_SDCARD);

		File fontFolder = new File(destiFilePathBuf.toString());
		if (!fontFolder.exists()) {
			fileUtils.createSDDir(destiFilePathBuf.toString());
		}

		File externalFontFile = new File(destiFilePathBuf.toString(), fontFileName);

		if (!externalFontFile.exists()) {
			OutputStream out = null;
			try {
				out = new FileOutputStream(externalFontFile);
				copy(in, out);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}

					if (out != null) {
						out.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies a theme asset into the app's external files directory and returns the new file. It
	 * returns null when the asset can't be opened, storage is unavailable or the write fails. An
	 * existing copy is deleted first, so each run replaces it with the bundled version.
	 */
	private File copyTheme(String themeFileName) {

		InputStream in;
		try {
			in = context.getAssets().open(ASSET_THEME_PATH + "/" + themeFileName);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		File externalFileDir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage isn't available; the message left
		// in errorStr is what the installer then shows.
		if (externalFileDir == null) {
			errorStr = context.getString(R.string.msg_sd_not_available);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		File externalThemeFile = new File(externalFileDir, themeFileName);

		if (externalThemeFile.exists()) {
			externalThemeFile.delete();
		}

		OutputStream out = null;
		try {
			out = new FileOutputStream(externalThemeFile);
			copy(in, out);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {

			try {
				if (in != null) {
					in.close();
				}

				if (out != null) {
					out.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return externalThemeFile;
	}

	/**
	 * Streams in 1 KB chunks until read reports the end of the stream; neither stream is closed
	 * here, which the callers do.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * Store URI for the MagicLocker package, opened by the dialog's download button.
	 */
	private static String MARKET_URL = "market://details?id=" + PACKAGE_NAME_MAGICLOCKER;

	/**
	 * Shows a cancelable dialog with the given reason; Download dismisses it and starts a view
	 * intent for the store page, while Cancel only dismisses it.
	 */
	public static void redirectToMarket(final Activity activity, String reason) {
		AlertDialog alertDlg;
		alertDlg = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setIcon(R.drawable.icon)
				.setMessage(reason).setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(MARKET_URL));
						activity.startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(true).create();

		alertDlg.show();

	}

}
