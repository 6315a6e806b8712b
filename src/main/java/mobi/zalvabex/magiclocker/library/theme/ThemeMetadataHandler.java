/*
 * Fills a ThemeInstallInformation from a theme's metadata XML, matching element local names
 * without regard to case. A new result object is created when a metadata element starts, and only
 * text seen after that is recorded. Text is appended per element because SAX may deliver it in
 * chunks. Title and description elements suffixed with the current locale are collected separately
 * and replace the default ones when metadata ends. Read the result with getThemeMetadata after
 * parsing; it is null if no metadata element appeared.
 */
package mobi.zalvabex.magiclocker.library.theme;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThemeMetadataHandler extends DefaultHandler {

	// metadata.xml
	private static final String METADATA = "metadata";

	private static final String TITLE = "title";
	private static final String AUTHOR = "author";
	private static final String VERSION = "version";
	private static final String MAGICLOCKER_VERSION_CODE = "magiclockerVersionCode";
	private static final String ACTION_REQUEST = "action-request";
	private static final String DESCRIPTION = "description";

	private ThemeInstallInformation themeMetadata;

	private String localizedDescriptionElementName;
	private String localizedTitleElementName;
	private String localizedTitle = "", localizedDescription = "";
	private String versionCodeText = "";

	// Name of the element currently being read.
	private String currentElementName;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentElementName = localName;

		if (METADATA.equalsIgnoreCase(currentElementName)) {
			themeMetadata = new ThemeInstallInformation();

			Locale currentLocale = Locale.getDefault();
			String currentLanguage = currentLocale.getLanguage().toLowerCase();

			String valueSuffix = "";
			// Non-English locales read elements suffixed with "_language-country"
			if (!currentLanguage.equalsIgnoreCase("en")){
				valueSuffix += "_" + currentLanguage;
				// A locale with no country gives just "_language", for example "_de".
				if (currentLocale.getCountry().length() != 0){
					valueSuffix += "-";
				}
				valueSuffix += currentLocale.getCountry().toLowerCase();
			}

			// For German with country DE the names become title_de-de and description_de-de. For
			// English they equal title and description, which the plain branches in characters
			// match first, so nothing localized is collected.
			localizedDescriptionElementName = DESCRIPTION + valueSuffix;
			localizedTitleElementName = TITLE + valueSuffix;

			// Reset so a second metadata element in the same document doesn't carry over earlier
			// localized text.
			localizedDescription = "";
			localizedTitle = "";
			versionCodeText = "";
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Cleared so whitespace between elements isn't appended to the field that just closed.
		currentElementName = "";

		// Text such as " 120 " trims to 120, while non-numeric text makes Integer.valueOf throw
		// NumberFormatException, which ends the parse.
		if (localName.equalsIgnoreCase(MAGICLOCKER_VERSION_CODE) && versionCodeText.trim().length() != 0) {
			themeMetadata.minMagicLockerVer = Integer.valueOf(versionCodeText.trim());
		}
		if (localName.equalsIgnoreCase(METADATA)) {
			if (themeMetadata != null) {
				// localized description and title override the default ones
				if (localizedDescription.length() != 0) {
					themeMetadata.description = localizedDescription;
				}
				if (localizedTitle.length() != 0) {
					themeMetadata.title = localizedTitle;
				}
			}
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// Text before the metadata element starts is ignored, which also keeps the appends from
		// reaching a null object.
		if (themeMetadata != null) {
			String valueString = new String(ch, start, length);
			if (TITLE.equalsIgnoreCase(currentElementName)) {
				themeMetadata.title += valueString;

			} else if (AUTHOR.equalsIgnoreCase(currentElementName)) {
				themeMetadata.author += valueString;

			} else if (VERSION.equalsIgnoreCase(currentElementName)) {
				themeMetadata.version += valueString;
			} else if (MAGICLOCKER_VERSION_CODE.equalsIgnoreCase(currentElementName)) {
				// The number may come in several chunks with whitespace around it, so it is
				// parsed when the element ends.
				versionCodeText += valueString;

			} else if (ACTION_REQUEST.equalsIgnoreCase(currentElementName)) {
				// no use yet.

			} else if (DESCRIPTION.equalsIgnoreCase(currentElementName)) {
				themeMetadata.description += valueString;

			} else if (localizedTitleElementName.equalsIgnoreCase(currentElementName)) {
				localizedTitle += valueString;
			} else if (localizedDescriptionElementName.equalsIgnoreCase(currentElementName)) {
				localizedDescription += valueString;
			}
		}

	}

	/**
	 * Null until a metadata element has started.
	 */
	public ThemeInstallInformation getThemeMetadata() {
		return themeMetadata;
	}
}
