/*
 * Shows a slider check box for the fit-horizon setting, loads its value from mKJFBookSetting on
 * resume, and writes changes back through setFitHorizon. mPreIndex holds the last value known to
 * be stored, and a write is tried only when the slider state differs from it. When a write fails,
 * an error dialog appears whose button returns the slider to mPreIndex. Pressing back saves any
 * unsaved difference and then blocks further writes until the next resume.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.exapps.tools.view.SliderCheckBox;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

public class FitHorizonActivity extends BookSettingActivity implements SliderCheckBox.StateChangeListener {
  private static final String TAG = "FitHorizonActivity";
  private SliderCheckBox mSliderCheckBox;
  /**
   * Value read from the setting on resume; if the read throws, it keeps its previous value.
   */
  private boolean mFlag = false;
  private AlertDialog mDialogError = null;
  /**
   * Last value stored or read; onStateChanged compares against it and updates it only after a
   * successful write.
   */
  private boolean mPreIndex = false;
  /**
   * Set by a SQLiteFullException during a write so that the storage-full message is chosen; it is
   * cleared once the message is set.
   */
  private boolean mDialogType;
  private TextView mSummaryText;
  /**
   * True after a back key release until the next resume; while it is set, onStateChanged writes
   * nothing.
   */
  private boolean isBackKeyUp = false;

  private AlertDialog createErrorDialog() {
    final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(ResourceIds.StringIds.setting_error_title)).setIcon(
        android.R.drawable.ic_dialog_alert).setPositiveButton(getString(ResourceIds.StringIds.setting_error_button),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // Puts the slider back to the last stored value; if this raises onStateChanged, that
            // call returns at once, because the state equals mPreIndex.
            mSliderCheckBox.setChecked(mPreIndex);
          }
        }).setCancelable(false).create();
    return dialog;
  }

  private void init() {
    mSliderCheckBox = (SliderCheckBox) getViewById(ResourceIds.ViewIds.fit_horizon_slider);
    mSliderCheckBox.setOnSeekBarChangeListener(this);
    mSummaryText = (TextView) getViewById(ResourceIds.ViewIds.summary_text);
    mSummaryText.setText(ResourceIds.StringIds.fit_horizon_summary);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setBody(ResourceIds.LayoutIds.fit_horizon);
    this.init();
  }

  @Override
  protected void onDestroy() {
    if (mDialogError != null) {
      if (mDialogError.isShowing()) {
        mDialogError.dismiss();
      }
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Any unsaved slider change is written before isBackKeyUp is set, because after that
      // onStateChanged would return without writing.
      if (mPreIndex != mSliderCheckBox.isChecked()) {
        onStateChanged(mSliderCheckBox.isChecked());
      }
      isBackKeyUp = true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onResume() {
    super.onResume();
    try {
      mFlag = mKJFBookSetting.getFitHorizon();
    } catch (SQLiteFullException e) {
      // A full-storage error on read shows the dialog with the storage-full message, while other
      // read errors are only logged.
      if (mDialogError == null) {
        mDialogError = createErrorDialog();
      }
      mDialogError.setMessage(getString(ResourceIds.StringIds.storage_full_message));
      mDialogError.show();
      Logger.logErrorWithThrowable(TAG, e,
          "KJFBookViewSetting.getFitHorizon(),Exception");
    } catch (Exception e) {
      Logger.logErrorWithThrowable(TAG, e,
          "KJFBookViewSetting.getFitHorizon(),Exception");
    }
    // Update the saved state first so the slider callback does not write it back.
    mPreIndex = mFlag;
    mSliderCheckBox.setChecked(mFlag);
    // Writes are allowed again after returning to the screen.
    isBackKeyUp = false;
  }

  @Override
  public void onStateChanged(final boolean state) {
    // Example: with mPreIndex false, a change to true writes true. On success mPreIndex becomes
    // true; on failure it stays false, and the dialog's button moves the slider back to false.
    if (mPreIndex == state) {
      return;
    }
    if (isBackKeyUp) {
      return;
    }
    boolean nRet = false;
    try {

      nRet = mKJFBookSetting.setFitHorizon(state);
      Logger.logInfo(TAG, "Call KJFBookViewSetting.setFitHorizon(),Param:",
          state, ",Return:", String.valueOf(nRet));
    } catch (SQLiteFullException e) {
      mDialogType = true;
      Logger.logErrorWithThrowable(TAG, e,
          "KJFBookViewSetting.setFitHorizon(),Exception");
    } catch (Exception e) {
      Logger.logErrorWithThrowable(TAG, e,
          "KJFBookViewSetting.setFitHorizon(),Exception");
    }
    if (!nRet) {
      if (mDialogError == null) {
        mDialogError = createErrorDialog();
      }
      if (mDialogType) {
        mDialogError.setMessage(getString(ResourceIds.StringIds.storage_full_message));
      } else {
        mDialogError.setMessage(getString(ResourceIds.StringIds.setting_failed_message));
      }
      mDialogType = false;
      mDialogError.show();
    } else {
      mPreIndex = state;
    }
  }
}
