/*
 * Keeps one drawable per preference row and puts it into the row's shortcuticon image each time
 * the list binds that row.
 */
package mobi.zalvabex.magiclocker.library.customization;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;

import mobi.zalvabex.magiclocker.lib.customization.R;

/**
 * A preference that shows an icon, a shortcut's app or default image, beside its title.
 */
public class IconPreference extends Preference {
	private Drawable mIcon;

	public IconPreference(Context context, Drawable icon) {
		super(context);
		mIcon = icon;
		setWidgetLayoutResource(R.layout.icon_preference);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((ImageView) view.findViewById(R.id.shortcuticon)).setImageDrawable(mIcon);
	}

	@Override
	public void setIcon(Drawable icon) {
		mIcon = icon;
		// Storing the drawable alone would not redraw the row; notifyChanged makes the list rebind
		// it, so onBindView shows the new icon.
		notifyChanged();
	}
}
