/*
 * Shows a screen whose button, after a yes/no confirmation, runs ContentQueries.markContentsTagged
 * in a background AsyncTask. While it runs, a non-cancelable progress dialog is shown, and a
 * success or failure dialog reports the result. Each dialog is built when first needed and kept in
 * a field for reuse. A dialog may be requested while the activity is stopped; every such request
 * checks isStopped and, if it is set, stores the dialog's key in pendingDialogKey so that onStart
 * shows the dialog instead. While the task runs, the button, all keys and the return button are
 * disabled, and closing a result dialog enables them again.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

public class DeleteContentsRestoreActivity extends BookSettingActivity {
  private static final String TAG = "DeleteContentsRestoreActivity";

  /**
   * These three strings are only joined into log messages and do not change behaviour.
   */
  private static final String EXCEPTION_TEXT = "SQLiteFullException";

  private static final String SETDEFAULT_TEXT = "Call KJFBookViewSetting.setDefaultValue(),";

  private static final String REMOVE_TO_INVISIBLE = "KJFContentsTableAccess.removeToInvisible,Result:";

  /**
   * These keys are the values pendingDialogKey can hold, and onStart compares against them to pick
   * which stored dialog to show.
   */
  private static final String CONFIRM_DIALOG_KEY = "CONFIRM_DIALOG";

  private static final String PROCESS_DIALOG_KEY = "PROCESS_DIALOG";

  private static final String SUCCESS_DIALOG_KEY = "SUCCESS_DIALOG";

  private static final String FAILURE_DIALOG_KEY = "FAILURE_DIALOG";

  private Button confirmButton = null;

  private TextView messageText = null;

  private AlertDialog errorDialog = null;

  private AlertDialog successDialog = null;

  private CommonDialog processDialog = null;

  private AlertDialog confirmDialog = null;

  private View confirmationView;

  /**
   * Set on the background thread when the database reports full storage; onPostExecute reads it to
   * choose the error text and then clears it.
   */
  private boolean storageFull;

  private LayoutInflater inflater;

  /**
   * True from onCreate until onDestroy; once it is false, onPostExecute returns at once, so a task
   * that ends after destruction touches no dialogs.
   */
  private boolean isActive = false;

  /**
   * True between onStop and onStart; every dialog request checks it and defers the dialog instead
   * of showing it.
   */
  private boolean isStopped = false;

  // Set when a dialog was requested while stopped; it is shown again in onStart().
  private boolean hasPendingDialog = false;

  /**
   * Holds one of the dialog keys or is empty; each deferral overwrites it, so only the latest
   * deferred request is kept.
   */
  private String pendingDialogKey = "";

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    confirmationView = null;
    inflater = LayoutInflater.from(this);
    // The body view is set up before isActive becomes true.
    establishConfirmationState();
    isActive = true;
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Each result or progress dialog that is still showing is dismissed, and its field is cleared.
    if (errorDialog != null) {
      if (errorDialog.isShowing()) {
        errorDialog.dismiss();
      }
      errorDialog = null;
    }
    if (successDialog != null) {
      if (successDialog.isShowing()) {
        successDialog.dismiss();
      }
      successDialog = null;
    }
    if (processDialog != null) {
      if (processDialog.isShowing()) {
        processDialog.dismiss();
      }
      processDialog = null;
    }
    isActive = false;
  }

  @Override
  protected void onPause() {
    Logger.logInfo(TAG, "onPause");
    super.onPause();
  }

  @Override
  protected void onResume() {
    Logger.logInfo(TAG, "onResume");
    super.onResume();
  }

  @Override
  protected void onStart() {
    Logger.logInfo(TAG, "onStart");
    super.onStart();
    isStopped = false;
    // A key with no matching built dialog shows nothing; both fields are cleared either way, so a
    // deferred dialog is shown at most once.
    if (hasPendingDialog) {
      Logger.logInfo(TAG, "onStart -----> showDialog :", pendingDialogKey);
      if (CONFIRM_DIALOG_KEY.equals(pendingDialogKey) && confirmDialog != null) {
        confirmDialog.show();
      } else if (PROCESS_DIALOG_KEY.equals(pendingDialogKey) && processDialog != null) {
        processDialog.show();
      } else if (SUCCESS_DIALOG_KEY.equals(pendingDialogKey) && successDialog != null) {
        successDialog.show();
      } else if (FAILURE_DIALOG_KEY.equals(pendingDialogKey) && errorDialog != null) {
        errorDialog.show();
      }
    }
    pendingDialogKey = "";
    hasPendingDialog = false;
  }

  @Override
  protected void onStop() {
    Logger.logInfo(TAG, "onStop");
    super.onStop();
    isStopped = true;
    // This clears any deferral made before stopping; only requests made while stopped, such as a
    // task finishing in the background, last until the next onStart.
    hasPendingDialog = false;
  }
  private void establishConfirmationState() {
    // The view is inflated only on the first call, so later calls reuse the same button and
    // message views and attach the click listener once.
    if (confirmationView == null) {
      confirmationView = inflater.inflate(ResourceIds.LayoutIds.delete_contents_restore, null);
      confirmButton = (Button) confirmationView
          .findViewById(ResourceIds.ViewIds.restore_button);
      confirmButton.setOnClickListener(confirmClickListener);
      messageText = (TextView) confirmationView
          .findViewById(ResourceIds.ViewIds.restore_message);
      messageText.setText(getString(ResourceIds.StringIds.restore_description));
    }
    setBody(confirmationView);
  }

  private View.OnClickListener confirmClickListener = new View.OnClickListener() {

    @Override
    public void onClick(final View v) {
      // The confirmation dialog is created on the first press and reused afterwards.
      if (confirmDialog == null) {
        confirmDialog = createConfirmDialog();
      }
      if (isStopped) {
        hasPendingDialog = true;
        pendingDialogKey = CONFIRM_DIALOG_KEY;
        Logger.logInfo(TAG, "ConfirmDialog is waiting for onStart()...");
      } else {
        confirmDialog.show();
      }
    }
  };

  /**
   * Builds the yes/no confirmation; its message resource is parsed as HTML, and the dialog cannot
   * be cancelled.
   */
  private AlertDialog createConfirmDialog() {
    final String mes = getString(ResourceIds.StringIds.restore_confirm_message);

    AlertDialog dialog = new CommonDialogs.CommonDialogBuilder(
        DeleteContentsRestoreActivity.this).setTitle(
        getString(ResourceIds.StringIds.restore_title)).setPositiveButton(
        getString(ResourceIds.StringIds.button_yes), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog,
              final int which) {
            // Yes starts the work only while the confirmation is still showing. execute() runs
            // onPreExecute on this thread straight away, locking the controls, and the progress
            // dialog is then shown or deferred.
            if (confirmDialog != null) {
              if (confirmDialog.isShowing()) {
                new DeleteContentsTask().execute();
                if (processDialog == null) {
                  processDialog = createProcessDialog();
                }
                if (isStopped) {
                  hasPendingDialog = true;
                  pendingDialogKey = PROCESS_DIALOG_KEY;
                  Logger.logInfo(TAG, "ProcessDialog is waiting for onStart()...");
                } else {
                  processDialog.show();
                }
              }
            }
          }
        }).setNeutralButton(getString(ResourceIds.StringIds.button_no),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog,
              final int which) {
            if (confirmDialog != null) {
              if (confirmDialog.isShowing()) {
                return;
              }
            }
          }
        }).setMessage(Html.fromHtml(mes)).setCancelable(false)
        .create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(final DialogInterface dialog) {
        if (confirmDialog != null) {
          if (confirmDialog.isShowing()) {
            return;
          }
        }
      }
    });
    return dialog;
  }

  /**
   * Marks contents through ContentQueries off the main thread; TRUE means the query reported
   * success, and FALSE means it reported failure or threw.
   */
  private class DeleteContentsTask extends
      AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(final Void... params) {
      // The query's own boolean decides success; any exception forces false, and a
      // SQLiteFullException also sets storageFull so the error text can differ.
      boolean ret = true;
      try {
        ret = ContentQueries.markContentsTagged(DeleteContentsRestoreActivity.this);
        Logger.logInfo(TAG, REMOVE_TO_INVISIBLE,
            String.valueOf(ret));
      } catch (SQLiteFullException e) {
        storageFull = true;
        ret = false;
        Logger.logErrorWithThrowable(TAG, e,
            SETDEFAULT_TEXT + EXCEPTION_TEXT);
      } catch (Exception e) {
        ret = false;
        Logger.logErrorWithThrowable(TAG, e,
            SETDEFAULT_TEXT + "Exception");
      }
      if (!ret) {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
      // If the activity was destroyed while the task ran, the result is dropped and no dialog is
      // shown.
      if (!isActive) {
        return;
      }
      // The progress dialog is thrown away instead of kept, so the next run builds a new one.
      if (processDialog != null) {
        processDialog.dismiss();
        processDialog = null;
      }
      if (result.booleanValue()) {
        if (successDialog == null) {
          successDialog = createSuccessDialog();
        }
        if (isStopped) {
          hasPendingDialog = true;
          pendingDialogKey = SUCCESS_DIALOG_KEY;
          Logger.logInfo(TAG, "SuccessDialog is waiting for onStart()...");
        } else {
          successDialog.show();
        }
      } else {
        if (errorDialog == null) {
          errorDialog = createErrorDialog();
        }
        // The error dialog is reused, so its message is set again on each failure. For example, a
        // full-storage failure followed by an ordinary one shows the generic text the second time,
        // because storageFull is cleared below.
        if (storageFull) {
          errorDialog.setMessage(getString(ResourceIds.StringIds.restore_storage_full_message));
        } else {
          errorDialog.setMessage(getString(ResourceIds.StringIds.restore_error_message));
        }
        storageFull = false;

        if (isStopped) {
          hasPendingDialog = true;
          pendingDialogKey = FAILURE_DIALOG_KEY;
          Logger.logInfo(TAG, "FailureDialog is waiting for onStart()...");
        } else {
          errorDialog.show();
        }
      }
    }

    @Override
    protected void onPreExecute() {
      // Runs on the main thread before doInBackground and locks the button, all keys and the
      // return button until a result dialog unlocks them.
      confirmButton.setEnabled(false);
      forbidAllKey(true);
      getButtonBar().setReturnEnabled(false);
    }

  }

  /**
   * On the error dialog, both OK and any dismissal unlock the keys, the return button and the
   * restore button, so the screen becomes usable again however the dialog closes.
   */
  private AlertDialog createErrorDialog() {
    final AlertDialog dialog = new CommonDialogs.CommonDialogBuilder(this).setTitle(
        getString(ResourceIds.StringIds.restore_error_title)).setIcon(
        android.R.drawable.ic_dialog_alert).setPositiveButton(
        getString(ResourceIds.StringIds.button_ok), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog,
              final int which) {
            if (errorDialog != null) {
              if (errorDialog.isShowing()) {
                DeleteContentsRestoreActivity.super.forbidAllKey(false);
                getButtonBar().setReturnEnabled(true);
                confirmButton.setEnabled(true);
              }
            }
          }
        }).setMessage(getString(ResourceIds.StringIds.restore_error_message)).setCancelable(false)
        .create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(final DialogInterface dialog) {
        DeleteContentsRestoreActivity.super.forbidAllKey(false);
        getButtonBar().setReturnEnabled(true);
        confirmButton.setEnabled(true);
      }
    });
    return dialog;
  }

  /**
   * The success dialog unlocks the controls the same way, on OK and again on dismiss.
   */
  private AlertDialog createSuccessDialog() {
    final AlertDialog dialog = new CommonDialogs.CommonDialogBuilder(this).setTitle(
        getString(ResourceIds.StringIds.restore_success_title)).setPositiveButton(
        getString(ResourceIds.StringIds.button_ok), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog,
              final int which) {
            if (successDialog != null) {
              if (successDialog.isShowing()) {
                DeleteContentsRestoreActivity.super.forbidAllKey(false);
                getButtonBar().setReturnEnabled(true);
                confirmButton.setEnabled(true);
              }
            }
          }
        }).setMessage(getString(ResourceIds.StringIds.restore_success_message)).setCancelable(false)
        .create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(final DialogInterface dialog) {
        DeleteContentsRestoreActivity.super.forbidAllKey(false);
        getButtonBar().setReturnEnabled(true);
        confirmButton.setEnabled(true);
      }
    });
    return dialog;
  }

  /**
   * The processing text is wrapped in a white font tag and parsed as HTML; the dialog is not
   * cancelable, so only onPostExecute or onDestroy dismisses it.
   */
  private CommonDialog createProcessDialog() {
    final String txt = getString(ResourceIds.StringIds.restore_processing_message);
    final Spanned cs = Html.fromHtml("<font color=white>" + txt + "</font>");

    final CommonDialog dialog = new CommonDialog(
        DeleteContentsRestoreActivity.this);

    dialog.setTitle(getString(ResourceIds.StringIds.restore_title));
    dialog.setIcon(ResourceIds.DrawableIds.process_icon);
    dialog.setMessage(cs);
    dialog.setCancelable(false);

    return dialog;
  }
}
