/*
 * Shows a cancelable list dialog of bookmark icon choices, with one row per
 * BookmarkControl.ICON_KEYS entry, and marks the colors already used by the given bookmarks as
 * checked. The constructor builds one BookmarkItem per key and keeps the items in two places: an
 * array that BookmarkItemAdapter draws from and a map by key that check updates use. The adapter
 * picks the checked or unchecked icon, text and text color for each row. A check change only sets
 * a dirty flag, and show() refreshes the list before the dialog appears. A row click asks the
 * OnItemCheckListener and then always cancels the dialog.
 */
package jp.co.welrirel.xmdf.xmdfng.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkControl;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkManager;

public class BookmarkMenuDialog extends CommonDialogs {
	/**
	 * Set when any item's checked state actually changes; show() clears it after telling the
	 * adapter to redraw.
	 */
	private boolean dirty;

	private BookmarkItem[] items;
	private BookmarkItemAdapter adapter;
	private OnItemCheckListener itemCheckListener;
	/**
	 * Keyed by each ICON_KEYS value, which is also the item's id; a lookup with any other key
	 * finds nothing and is ignored.
	 */
	private HashMap<Integer, BookmarkItem> itemsById = new HashMap<Integer, BookmarkItem>();

	public BookmarkMenuDialog(Context context, ArrayList<BookmarkManager.BookmarkItem> items) {
		super(context);

		ListView view = new ListView(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		LinearLayout container = new LinearLayout(context);
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		view.setCacheColorHint(Color.TRANSPARENT);

		this.items = new BookmarkItem[BookmarkControl.ICON_COUNT];

		for (int i = 0; i < BookmarkControl.ICON_COUNT; i++) {
			int color = BookmarkControl.ICON_KEYS.get(i);

			BookmarkControl.IconInfo info = BookmarkControl.getIconInfo(color);
			// The IconInfo resources go in this order, so a checked item uses the sub label as its
			// icon and the description as its text. An unchecked item uses the label as its icon
			// and the default resource as its text.
			this.items[i] = new BookmarkItem(color, info.getSubLabelResId(), info
					.getLabelResId(), info.getDescResId(), info.getDefaultResId());
			this.itemsById.put(BookmarkControl.ICON_KEYS.get(i), this.items[i]);
		}

		for (BookmarkManager.BookmarkItem item : items) {
			// The value from getIndexByResource is used as the map key; if no item has that key,
			// applyItemChecked gets null and nothing changes.
			int index = BookmarkControl.getIndexByResource(item.getColor());
			setItemChecked(index, true);
		}

		this.adapter = new BookmarkItemAdapter(context, this.items);
		view.setAdapter(this.adapter);
		view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener is consulted only while the dialog is showing; it receives the row
				// position and the row's checked state before the click.
				if (itemCheckListener != null && isShowing()) {
					ListView list = (ListView) parent;
					BookmarkItem item = (BookmarkItem) list.getItemAtPosition(position);

					boolean checked = itemCheckListener.onItemCheck(position, item.isChecked());
					// A true answer only ever marks the row checked; no path here unchecks an
					// item.
					if (checked) {
						int itemId = item.getId();
						setItemChecked(itemId, checked);
					}
				}

				// Runs on every click, with or without a listener, so a single choice always
				// closes the dialog.
				BookmarkMenuDialog.this.cancel();
			}
		});

		setView(container);
	}

	private void setItemChecked(int id, boolean checked) {
		applyItemChecked(itemsById.get(id), checked);
	}

	private void applyItemChecked(BookmarkItem item, boolean checked) {
		// Null items and unchanged states are skipped, so dirty reflects only real changes and
		// show() avoids needless redraws.
		if (item != null && item.isChecked() != checked) {
			item.setChecked(checked);
			dirty = true;
		}
	}

	public void setItemCheckListener(OnItemCheckListener listener) {
		itemCheckListener = listener;
	}

	public int getItemCount() {
		return items.length;
	}

	@Override
	public void show() {
		// The adapter refresh is put off until here because changes made while the dialog is
		// hidden need no redraw before the list is shown.
		if (dirty) {
			adapter.notifyDataSetChanged();
			dirty = false;
		}

		super.show();
	}

	public interface OnItemCheckListener {
		/**
		 * Returns true when the clicked row should become checked; current is the row's state
		 * before the click.
		 */
		public boolean onItemCheck(int position, boolean current);
	}

	private static class BookmarkItemAdapter extends ArrayAdapter<BookmarkItem> {
		private ImageView iconView;
		private TextView titleView;
		private LayoutInflater inflater;

		public BookmarkItemAdapter(Context context, BookmarkItem[] items) {
			super(context, ResourceIds.LayoutIds.bookmark_menu_item, items);
			this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row view when the list offers one; otherwise inflates the same
			// layout the adapter was built with.
			if (view == null) {
				view = this.inflater.inflate(ResourceIds.LayoutIds.bookmark_menu_item, null);
			}

			BookmarkItem item = getItem(position);

			if (item != null) {
				// Set icon resource.
				this.iconView = (ImageView) view.findViewById(ResourceIds.ViewIds.bookmark_menu_icon);
				this.iconView.setBackgroundResource(item.getIconResId());

				// Set text resource.
				this.titleView = (TextView) view.findViewById(ResourceIds.ViewIds.bookmark_menu_text);
				this.titleView.setText(item.getTextResId());

				// Text color state.
				if (item.isChecked()) {
					this.titleView.setTextColor(view.getContext().getResources()
							.getColorStateList(ResourceIds.ColorIds.bookmark_menu_text_checked));
				} else {
					this.titleView.setTextColor(view.getContext().getResources()
							.getColorStateList(ResourceIds.ColorIds.bookmark_menu_text_unchecked));
				}
			}

			return view;
		}
	}

	private static class BookmarkItem {
		private int checkedIconResId;
		private int iconResId;
		private int id;
		private int checkedTextResId;
		private int textResId;
		private boolean checked = false;

		public BookmarkItem(int id, int checkedIconResId, int iconResId, int checkedTextResId,
				int textResId) {
			this.id = id;

			this.checkedIconResId = checkedIconResId;
			this.iconResId = iconResId;
			this.checkedTextResId = checkedTextResId;
			this.textResId = textResId;
		}

		public int getId() {
			return id;
		}

		public int getTextResId() {
			// Both getters switch on checked, so toggling an item changes its icon and its text
			// together on the next getView.
			return checked ? checkedTextResId : textResId;
		}

		public int getIconResId() {
			return checked ? checkedIconResId : iconResId;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}
}
