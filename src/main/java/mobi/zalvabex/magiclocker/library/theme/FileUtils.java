package mobi.zalvabex.magiclocker.library.theme;

import android.os.Environment;

import java.io.File;

/**
 * Locates the root of the external storage and makes folders on it.
 */
public class FileUtils {

	public String getSDPATH() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Makes the folder at the given path, which is already whole.
	 */
	public File createSDDir(String dirPath) {
		File dir = new File(dirPath);
		// mkdir makes only the last folder, and its result is not checked. The returned folder may
		// not exist if its parent is missing or it could not be made.
		dir.mkdir();
		return dir;
	}
}
