/*
 * Lets the user choose one of nine built-in wallpapers from a spinner, shows a preview of it, and
 * stores the chosen index as "wallpaper_index" in the private "desk_wallpaper" preferences.
 * onCreate fills the spinner from a string array. onResume loads the stored index and selects it.
 * onItemSelected saves a new choice. mCurrentIndex holds the last index that was saved
 * successfully, and a failed save brings up an error dialog that puts the spinner and preview back
 * to that index.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.ResourceIds.ArrayIds;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import app.log.Logger;

public class WallpaperSetting extends BookSettingActivity implements
		AdapterView.OnItemSelectedListener {

	private static final String TAG = "WallpaperSetting";

	private Spinner mSpinner;
	private ArrayAdapter<String> mPatternAdapter;

	private String[] fileList = null;
	private ImageView mImageView;

	private AlertDialog mErrorDialog;

	/**
	 * Drawable ids in spinner order, so a stored index or a spinner position is used directly as
	 * an index into this array.
	 */
	private int[] wallpaperList = { DrawableIds.wallpaper1, DrawableIds.wallpaper2,
			DrawableIds.wallpaper3, DrawableIds.wallpaper4, DrawableIds.wallpaper5, DrawableIds.wallpaper6,
			DrawableIds.wallpaper7, DrawableIds.wallpaper8, DrawableIds.wallpaper9 };

	/**
	 * Compared in onItemSelected so that selecting the position already saved does not write to
	 * preferences again.
	 */
	private int mCurrentIndex;

	/**
	 * Built once, the first time a save fails, and reused after that. Because it is not
	 * cancelable, it closes through its button or a dismiss, and both paths restore the previous
	 * selection.
	 */
	private AlertDialog createDialog() {

		AlertDialog errorDialog = null;

		errorDialog = new CommonDialogs.CommonDialogBuilder(this)
				.setTitle(getString(StringIds.errorDialogTitle))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getString(StringIds.errorDialogMessage))
				.setPositiveButton(getString(StringIds.okLabel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Here the spinner position equals mCurrentIndex, so the selection
								// callback this triggers does not write anything.
								mSpinner.setSelection(mCurrentIndex);
								setWallpaperPre(mCurrentIndex);
							}
						}).setCancelable(false).create();
		errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mSpinner.setSelection(mCurrentIndex);
				setWallpaperPre(mCurrentIndex);
			}
		});

		return errorDialog;
	}

	/**
	 * Decodes the bitmap again on every call. The index must be from 0 to 8, or the array access
	 * throws.
	 */
	private void setWallpaperPre(int index) {

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				wallpaperList[index]);

		mImageView.setImageBitmap(bitmap);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setBody(LayoutIds.wallpaperSetting);

		mSpinner = (Spinner) getViewById(ViewIds.wallpaperSpinner);
		mImageView = (ImageView) getViewById(ViewIds.wallpaperPreview);

		fileList = getResources().getStringArray(ArrayIds.wallpaperNames);

		mPatternAdapter = new ArrayAdapter<String>(this, LayoutIds.wallpaperSpinnerItem,
				fileList);
		mPatternAdapter.setDropDownViewResource(LayoutIds.wallpaperSpinnerDropdownItem);
		mSpinner.setAdapter(mPatternAdapter);
		mSpinner.setOnItemSelectedListener(this);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// A dialog still on screen when the activity is destroyed would leak its window, so it is
		// dismissed and the reference is dropped.
		if (mErrorDialog != null) {
			if (mErrorDialog.isShowing()) {
				mErrorDialog.dismiss();
			}
			mErrorDialog = null;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> av, View v, int position, long id) {

		boolean result = false;
		int setIndex = position;

		// Example: stored index 2, user picks 5, so 5 is committed, and only if the commit returns
		// true do mCurrentIndex and the preview change to 5.
		if (mCurrentIndex != setIndex) {

			// Any exception leaves result false, so it takes the same error-dialog path as a
			// commit that returns false.
			try {
				result = getSharedPreferences("desk_wallpaper",
						Context.MODE_PRIVATE).edit().putInt("wallpaper_index",
						setIndex).commit();
				Logger.logInfo(TAG, "call the method \"putInt\". ---param:",
						setIndex);
			} catch (Exception e) {
				Logger.logErrorWithThrowable(TAG, e,
						"SharedPreferences.edit().putInt(), Exception");
			}

			if (result) {
				mCurrentIndex = setIndex;
				setWallpaperPre(setIndex);
			} else {
				if (mErrorDialog == null) {
					mErrorDialog = createDialog();
				}
				mErrorDialog.show();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// No processing is done
	}

	@Override
	protected void onResume() {

		super.onResume();

		int wallpaperIndex = 0;
		SharedPreferences pref = null;

		try {
			pref = getSharedPreferences("desk_wallpaper", Context.MODE_PRIVATE);
			// On the first run the default 0 is written, so the key exists from then on.
			if (!pref.contains("wallpaper_index")) {
				pref.edit().putInt("wallpaper_index", 0).commit();
			}
			wallpaperIndex = pref.getInt("wallpaper_index", 0);
			Logger.logInfo(TAG,
					"call the method \"getInt\". ---return:", wallpaperIndex);
		} catch (Exception e) {
			Logger
					.logErrorWithThrowable(TAG, e,
							"SharedPreferences.edit or SharedPreferences.getInt, Exception");
		}

		// Example: a stored value of 12 is not below 9 entries, so it falls back to 0.
		if (wallpaperIndex >= wallpaperList.length) {
			wallpaperIndex = 0;
		}

		// Set before setSelection so that the selection callback sees an equal index and skips the
		// write.
		mCurrentIndex = wallpaperIndex;
		mSpinner.setSelection(wallpaperIndex);

		setWallpaperPre(wallpaperIndex);
	}

}
