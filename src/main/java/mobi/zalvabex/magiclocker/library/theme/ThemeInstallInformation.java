/*
 * Holder for theme metadata filled by ThemeMetadataHandler; text fields start empty so the handler
 * can append text chunks to them.
 */
package mobi.zalvabex.magiclocker.library.theme;

public class ThemeInstallInformation {
	public String author = "";
	public String title = "";
	public String version = "";
	public String description = "";
	/**
	 * Minimum MagicLocker version code; 0 unless the metadata sets it.
	 */
	public int minMagicLockerVer;

	public String formatThemeInformation() {

		StringBuffer strBuf = new StringBuffer();

		strBuf.append("Author:").append(author);
		strBuf.append("\n\n");
		strBuf.append("Version:").append(version);
		strBuf.append("\n\n");
		strBuf.append("Description:");

		if (description != null)
			strBuf.append(description);
		else
			strBuf.append("");

		return strBuf.toString();
	}

}
