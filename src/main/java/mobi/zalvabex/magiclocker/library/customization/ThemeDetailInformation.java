/*
 * Shows a theme's details: takes the theme file and package names from the launching intent, picks
 * a designer avatar from the package name and loads that package's app icon as the logo. It then
 * queries the provider's theme_details for name, version, author and description and shows each
 * field that is present as bold-labelled HTML.
 */
package mobi.zalvabex.magiclocker.library.customization;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.zalvabex.magiclocker.lib.customization.R;

public class ThemeDetailInformation extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.theme_information);
	setTitle(R.string.theme_detail_information_title);
	ImageView themeLogoView = (ImageView) findViewById(R.id.theme_logo);
	ImageView designerAvatarView = (ImageView) findViewById(R.id.designer_avatar);

	Intent intent = getIntent();
	// A missing intent is rejected outright, while a missing extras bundle just leaves both names
	// null.
	if (intent == null) {
	    throw new IllegalArgumentException();
	}
	Bundle extrasBundle = intent.getExtras();
	String themeFileName = null;
	String themePackageName = null;
	if (extrasBundle != null) {
	    themeFileName = extrasBundle.getString("magiclocker.cc.extra_themefilename");
	    themePackageName = extrasBundle.getString("magiclocker.cc.extra_themepackagename");
	}
	// Without a theme package name, this activity's own package is used, so the logo and avatar
	// fall back to this app.
	String packageName = themePackageName;
	if (packageName == null) {
	    packageName = getPackageName();
	}
	// The avatar is picked by substring match on the package name, with the first match winning;
	// any other package gets the launcher icon.
	Drawable designerAvatar = packageName.contains("corvin") ? getResources().getDrawable(R.drawable.dani_avatar) : packageName
		.contains("talia") ? getResources().getDrawable(R.drawable.haron_avatar) : getResources().getDrawable(R.drawable.ic_launcher);
	designerAvatarView.setImageDrawable(designerAvatar);

	PackageManager packageManager = getPackageManager();
	// If the package isn't installed, the logo view keeps the image the layout gives it.
	try {
	    Drawable themeLogo = packageManager.getApplicationIcon(packageName);
	    themeLogoView.setImageDrawable(themeLogo);
	} catch (NameNotFoundException e) {
	    e.printStackTrace();
	}
	Uri themeDetailsUri = Uri.withAppendedPath(CustomizationConstants.CONTENT_URI, "theme_details");
	// themeFileName is passed as the selection, so the provider picks the details by file name;
	// only the first row is read.
	Cursor cursor = managedQuery(themeDetailsUri, null, themeFileName, null, null);
	String themeName, author, version, desc;
	themeName = author = version = desc = null;
	StringBuffer strBuf;
	if (cursor != null && cursor.moveToFirst()) {
	    themeName = cursor.getString(cursor.getColumnIndex("theme_name"));
	    author = cursor.getString(cursor.getColumnIndex("theme_author"));
	    version = cursor.getString(cursor.getColumnIndex("theme_version"));
	    desc = cursor.getString(cursor.getColumnIndex("theme_description"));

	    strBuf = new StringBuffer();
	    // Name and version share one view and are shown only when both are present.
	    if (themeName != null && version != null) {
		TextView tvThemeName = (TextView) findViewById(R.id.theme_name);
		strBuf.append("<b>").append(getString(R.string.theme_details_themename)).append("</b> ").append(themeName).append("<br/>");
		strBuf.append("<b>").append(getString(R.string.theme_details_version)).append("</b> ").append(version);
		tvThemeName.setText(Html.fromHtml(strBuf.toString()));
	    }

	    if (author != null) {
		TextView tvDesignerName = (TextView) findViewById(R.id.designer_name);
		// The same buffer is cleared and reused for each field.
		strBuf.delete(0, strBuf.length());
		strBuf.append("<b>").append(getString(R.string.theme_details_author)).append("</b> ").append(author);
		tvDesignerName.setText(Html.fromHtml(strBuf.toString()));
	    }
	    if (desc != null) {
		TextView tvDesc = (TextView) findViewById(R.id.theme_details);
		strBuf.delete(0, strBuf.length());
		strBuf.append("<b>").append(getString(R.string.theme_details_description)).append("</b>").append("<br/>").append(desc);
		tvDesc.setText(Html.fromHtml(strBuf.toString()));
		// LinkMovementMethod makes links inside the description HTML clickable.
		tvDesc.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	}

    }
}
