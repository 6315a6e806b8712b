/*
 * Plain JUnit tests of ThemeFileReader: they read theme metadata from a zip-packed theme file and
 * from a raw stream. They also cover localized tags and a file whose only entry is not
 * metadata.xml. Tests change the JVM default locale, and an @After method puts back the one saved
 * when the test instance was built.
 */
package mobi.zalvabex.magiclocker.library.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

public class ThemeMetadataTest {
	/**
	 * The _fr-ca tags exist only for title and description, so other fields must fall back to the
	 * plain tags.
	 */
	private static final String METADATA = "<metadata><title>Ball</title><title_fr-ca>Boule</title_fr-ca>"
			+ "<author>Z</author><version>2.1</version><magiclockerVersionCode>12</magiclockerVersionCode>"
			+ "<description>Glows</description><description_fr-ca>Brille</description_fr-ca></metadata>";
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/**
	 * Writes a temporary zip with a single entry of the given name, so a test can choose whether
	 * the reader finds its metadata entry.
	 */
	private static File theme(String entryName, String content) throws IOException {
		File file = File.createTempFile("theme", ".ml");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry(entryName));
		zip.write(content.getBytes("UTF-8"));
		zip.close();
		return file;
	}

	@Test
	public void themeMetadataIsReadFromTheThemeFile() throws IOException {
		Locale.setDefault(Locale.US);
		ThemeInstallInformation info = ThemeFileReader.getThemeInformation(theme("metadata.xml", METADATA));

		assertEquals("Ball", info.title);
		assertEquals("Z", info.author);
		assertEquals("2.1", info.version);
		assertEquals(12, info.minMagicLockerVer);
		assertEquals("Glows", info.description);
	}

	@Test
	public void localizedTitleAndDescriptionReplaceThePlainOnes() {
		// CANADA_FRENCH is fr_CA, which matches the _fr-ca tag suffix.
		Locale.setDefault(Locale.CANADA_FRENCH);
		ThemeInstallInformation info = ThemeFileReader.getMultiThemeInformation(new ByteArrayInputStream(
				METADATA.getBytes()));

		assertEquals("Boule", info.title);
		assertEquals("Brille", info.description);
		assertEquals("2.1", info.version);
	}

	@Test
	public void themeWithoutMetadataIsUnreadable() throws IOException {
		// The content is valid, but its entry name is not metadata.xml, so the reader returns
		// null.
		assertNull(ThemeFileReader.getThemeInformation(theme("other.xml", METADATA)));
	}
}
