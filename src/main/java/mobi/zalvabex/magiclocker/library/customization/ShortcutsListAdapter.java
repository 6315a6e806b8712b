/*
 * Feeds a list view from the AppShortcutItem list it is given, one row per item showing its icon
 * and label, inflating a row layout only when no recycled row is offered.
 */
package mobi.zalvabex.magiclocker.library.customization;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.zalvabex.magiclocker.lib.customization.R;
import mobi.zalvabex.magiclocker.library.customization.ThemeCustomizationShortcutsActivity.AppShortcutItem;

/**
 * Lists the shortcut choices, each with its icon and label.
 */
public class ShortcutsListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	/**
	 * The caller's list itself is kept and indexed directly by position, which is also why
	 * getItemId returns just the position.
	 */
	private final List<AppShortcutItem> mItems;

	public ShortcutsListAdapter(Context context, List<AppShortcutItem> items) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has the layout, so only a null convertView needs inflating; icon
		// and text are set every time because a reused row still shows its previous item.
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.shortcuts_list_item, parent, false);
		}
		AppShortcutItem item = mItems.get(position);
		((ImageView) view.findViewById(R.id.shortcut_icon)).setImageDrawable(item.icon);
		((TextView) view.findViewById(R.id.shortcut_text)).setText(item.label);
		return view;
	}
}
