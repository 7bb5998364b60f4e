/*
 * Shows a variant of the network bookshelf whose items are selected by the myclip flag and
 * contents id passed in the launching intent. It sets the title from an intent extra and keeps the
 * header option view hidden, hiding it again after leaving edit mode. The header button is
 * blanked, disabled and given a disabled background.
 */
package jp.co.welrirel.exapps.bookshelfapp;

import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrirel.util.R;

public class NetBookShelfApp2 extends NetBookShelfApp {
	@Override
	protected void exitEditMode() {
		super.exitEditMode();
		findViewById(R.id.header_option_view).setVisibility(View.INVISIBLE);
	}
	@Override
	protected ArrayList<ShelfItem> loadListData(int position) throws SQLiteFullException {
		// If BUNDLE_KEY_MYCLIP is absent it counts as false, and an absent contents id is passed
		// as null.
		return loadItemsForKey(position,getIntent().getBooleanExtra("BUNDLE_KEY_MYCLIP",false),getIntent().getStringExtra("BUNDLE_KEY_CONTENTS_ID"));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView)findViewById(R.id.title_text)).setText(getIntent().getStringExtra("BUNDLE_KEY_TITLE"));
		findViewById(R.id.title_bar).setBackgroundResource(R.drawable.title_bar_background);
		findViewById(R.id.header_option_view).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.header_button)).setText("");
		findViewById(R.id.header_button).setEnabled(false);
		((Button)findViewById(R.id.header_button)).setBackgroundResource(R.drawable.header_button_disabled);
		
	}
}
