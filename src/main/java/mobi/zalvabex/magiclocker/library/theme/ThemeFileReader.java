/*
 * Reads a theme's install metadata with a SAX parser driven by ThemeMetadataHandler. The source is
 * either the metadata.xml entry at the root of a theme zip or a stream that is already open.
 * Either method returns null when the archive, entry or XML can't be read, and callers treat null
 * as an invalid theme. The zip variant closes both the entry stream and the archive, while the
 * stream variant leaves closing the stream to its caller.
 */
package mobi.zalvabex.magiclocker.library.theme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ThemeFileReader {

	private static final String THEME_PACKAGE_METADATA_FILE = "metadata.xml";

	public static ThemeInstallInformation getThemeInformation(File themeFile) {

		ThemeInstallInformation themeInformation = null;

		// open filePath as a theme zip file
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(themeFile);
			// getEntry looks up this exact path, so a metadata.xml placed inside a subfolder of
			// the archive is not found and the theme counts as invalid.
			ZipEntry metadataFileEntry = zipFile.getEntry(THEME_PACKAGE_METADATA_FILE);

			if (metadataFileEntry == null) {
				// no metadata.xml file in this theme package, considered as corrupted
				return themeInformation;
			} else {

				// use sax ThemeMetadataHandler to read the
				// metadata.xml content
				ThemeMetadataHandler metadataHandler = new ThemeMetadataHandler();

				SAXParserFactory spf = SAXParserFactory.newInstance();
				// The handler matches elements by local name, which only a namespace-aware parser
				// fills in.
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				// parse the xml
				InputStream in = null;
				try {
					in = zipFile.getInputStream(metadataFileEntry);
					sp.parse(in, metadataHandler);

					themeInformation = metadataHandler.getThemeMetadata();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return themeInformation;

	}

	public static ThemeInstallInformation getMultiThemeInformation(InputStream in) {

		ThemeInstallInformation themeInformation = null;

		ThemeMetadataHandler metadataHandler = new ThemeMetadataHandler();

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		try {
			SAXParser sp = spf.newSAXParser();

			// Only SAX, I/O and parser setup failures are caught here; a runtime exception from
			// the handler, such as a non-numeric version code, reaches the caller. The stream is
			// not closed here.
			sp.parse(in, metadataHandler);

			themeInformation = metadataHandler.getThemeMetadata();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return themeInformation;

	}
}
