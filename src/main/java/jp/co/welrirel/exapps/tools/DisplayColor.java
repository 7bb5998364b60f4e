/*
 * Lets the user pick a display color pattern from a spinner, previews it with a matching image,
 * and stores the choice through mKJFBookSetting.setViewColor. A spinner position maps through
 * mColorIds to the stored color value and through mImageIds to the preview drawable. mCurrentIndex
 * tracks the position whose value is currently stored. initialize runs on every resume, rebuilding
 * the spinner from the color_patterns array and selecting the stored value. When a save fails, an
 * error dialog appears, and closing it puts the spinner and preview back to mCurrentIndex.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

public class DisplayColor extends BookSettingActivity {
  private static final String TAG = "DisplayColor";
  private static final int DEFAULT_COLOR_INDEX = 0;
  private Spinner mSpinner;
  private ImageView mImageText;
  private ArrayAdapter<String> mPatternAdapter;
  private String[] mPatternNames = null;
  private AlertDialog mDialog;
  /**
   * True when the last save failed with SQLiteFullException; it selects the storage-full message
   * and is cleared once the message is set.
   */
  private boolean mDialogType;
  /**
   * Spinner position of the stored color; it is -1 until initialize sets it.
   */
  private int mCurrentIndex = -1;

  private Integer mImageIds[] = {
      ResourceIds.DrawableIds.color_pattern_0,
      ResourceIds.DrawableIds.color_pattern_1,
      ResourceIds.DrawableIds.color_pattern_2,
      ResourceIds.DrawableIds.color_pattern_3,
      ResourceIds.DrawableIds.color_pattern_4,
      ResourceIds.DrawableIds.color_pattern_5,
      ResourceIds.DrawableIds.color_pattern_6,
      ResourceIds.DrawableIds.color_pattern_7
  };
  /**
   * Stored color value for each spinner position; position i stores value i, so the entries line
   * up with mImageIds.
   */
  private Integer mColorIds[] = {
      0,
      1,
      2,
      3,
      4,
      5,
      6,
      7 ,
  };

  private AdapterView.OnItemSelectedListener mMenuItemClickListener = new AdapterView.OnItemSelectedListener() {

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
         // Every selection, including one made in code, goes through saveViewColor, which skips
         // the position that is already stored.
         saveViewColor(position);
    }
    @Override
    public void onNothingSelected(final AdapterView<?> arg0) {
    }

  };

  private AlertDialog createDialog() {
    final AlertDialog dialog = new CommonDialogs.CommonDialogBuilder(DisplayColor.this)
      .setTitle(getString(ResourceIds.StringIds.setting_error_title))
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setPositiveButton(getString(ResourceIds.StringIds.setting_error_button), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // Any selection callback this causes is ignored by saveViewColor, because the position
          // equals mCurrentIndex.
          mSpinner.setSelection(mCurrentIndex);
          setImageTextColors(mCurrentIndex);
        }
      })
      .setCancelable(false).create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(final DialogInterface arg0) {
        mSpinner.setSelection(mCurrentIndex);
        setImageTextColors(mCurrentIndex);
      }
    });
    return dialog;
  }
  private void initialize() {
    int nPatternCnt = 0;
    final String[] arrPatternText = getResources().getStringArray(ResourceIds.ArrayIds.color_patterns);
    nPatternCnt = arrPatternText.length;
    // No more names are used than there are color values; for example, ten names in the array
    // against eight values leaves eight spinner entries.
    if (nPatternCnt > mColorIds.length) {
      nPatternCnt = mColorIds.length;
    }
    if (nPatternCnt != 0) {
      mPatternNames = new String[nPatternCnt];
      for (int i = 0; i < nPatternCnt; i++) {
        mPatternNames[i] = arrPatternText[i];
      }
    }
    mSpinner = (Spinner) getViewById(ResourceIds.ViewIds.color_spinner);
    mImageText = (ImageView) getViewById(ResourceIds.ViewIds.color_image);
    mPatternAdapter = new ArrayAdapter<String>(this, ResourceIds.LayoutIds.spinner_item, mPatternNames);
    mPatternAdapter.setDropDownViewResource(ResourceIds.LayoutIds.spinner_dropdown_item);
    mSpinner.setAdapter(mPatternAdapter);
    // This is the fallback when the stored value matches no entry: position 0 is treated as
    // current, but the spinner is not moved.
    mCurrentIndex = mColorIds[DEFAULT_COLOR_INDEX];
    final int viewColor = mKJFBookSetting.getViewColor();
    Logger.logInfo(TAG, "call the method \"getViewColor\". ---return:", viewColor);
    if (mPatternNames.length > 0) {
      int nCurIndex = -1;
      // The loop does not stop at a match, so the last matching position wins.
      for (int i = 0; i < mPatternNames.length; i++) {
        if (mColorIds[i] == viewColor) {
          nCurIndex = i;
        }
      }
      if (nCurIndex != -1) {
        mCurrentIndex = nCurIndex;
        mSpinner.setSelection(nCurIndex);
        setImageTextColors(nCurIndex);
      }
    }
    // The listener is attached only after the initial selection is set.
    mSpinner.setOnItemSelectedListener(this.mMenuItemClickListener);
  }

  private void saveViewColor(final int nPatternNo) {
    boolean nRet = false;
    // Positions past the name list are ignored, and so is the position already stored, so
    // selecting it again writes nothing.
    if (nPatternNo >= mPatternNames.length) {
      return;
    }
    if (mCurrentIndex == nPatternNo) {
      return;
    }
    try {
      nRet = mKJFBookSetting.setViewColor(mColorIds[nPatternNo]);
      Logger.logInfo(TAG, "call the method \"setViewColor\". ---param:", mColorIds[nPatternNo], "  return:", nRet);
    } catch (SQLiteFullException e) {
      mDialogType = true;
      Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setViewColor(),Exception:");
    } catch (Exception e) {
      Logger.logErrorWithThrowable(TAG, e, "KJFBookViewSetting.setViewColor(),Exception:");
    }
    // A false return and a caught exception both lead to the error dialog; mCurrentIndex and the
    // preview change only on success.
    if (nRet) {
      mCurrentIndex = nPatternNo;
      setImageTextColors(nPatternNo);
    } else {
      if (mDialog == null) {
        mDialog = createDialog();
      }
      if (mDialogType) {
        mDialog.setMessage(getString(ResourceIds.StringIds.storage_full_message));
      } else {
        mDialog.setMessage(getString(ResourceIds.StringIds.setting_failed_message));
      }
      mDialogType = false;
      mDialog.show();
    }
  }

  private void setImageTextColors(final int index) {
    // An index out of range, including -1, leaves the preview unchanged.
    if (index < mImageIds.length && index > -1) {
      mImageText.setImageResource(mImageIds[index]);
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setBody(ResourceIds.LayoutIds.display_color);
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mDialog != null && mDialog.isShowing()) {
      mDialog.dismiss();
    }
    mDialog = null;
  }
  @Override
  protected void onResume() {
    super.onResume();
    // This runs on every resume, so the adapter and selection are rebuilt from the stored setting
    // each time the screen returns to the front.
    initialize();
  }
}
