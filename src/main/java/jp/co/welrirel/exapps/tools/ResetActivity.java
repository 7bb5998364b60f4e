/*
 * Shows a settings screen whose single button, after confirmation, restores the book settings to
 * their defaults on a background task and reports the result in a dialog. The button opens a
 * confirm dialog. Its execute button starts ResetTask and shows a non-cancelable progress dialog,
 * and onPostExecute swaps that for a success or error dialog. From the task's start until that
 * result dialog is clicked or dismissed, the button, all keys and the return button stay disabled.
 * Any dialog that comes due while the activity is stopped is recorded by type and shown in the
 * next onStart instead.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs.CommonDialogBuilder;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

public class ResetActivity extends BookSettingActivity {

    /** ログ出力用のタグ */
    private static final String TAG = "ResetActivity";

    /**
     * Heading text built in establishConfirmationState; it is made focusable and given focus after
     * a successful reset.
     */
    private TextView mButtonComment = null;

    /**
     * The reset button; disabled in onPreExecute and enabled again only by the success or error
     * dialog's OK click or dismiss listener.
     */
    private Button mButton = null;

    private TextView mViewComment = null;

    /**
     * Created on the first failure and reused; onPostExecute sets its message on each failure, and
     * onDestroy dismisses and clears it.
     */
    private AlertDialog mDialogError = null;

    private AlertDialog mDialogSuccess = null;

    /**
     * Dismissed and set back to null in onPostExecute, so each reset run builds a fresh progress
     * dialog.
     */
    private CommonDialog mDialogProcess = null;

    /**
     * Built on the first button click and reused for later clicks.
     */
    private AlertDialog mDialogConfirm = null;


    /**
     * Set to true when setDefaultValue throws SQLiteFullException; onPostExecute uses it to pick
     * the storage-full message and then resets it to false.
     */
    private boolean mDialogType;
    
    /** LayoutInflater */
    private LayoutInflater mInflater;
    
    /** 設定画面トップ */
    private View mFinalView;

    /**
     * True from the end of onCreate until onDestroy; a ResetTask that finishes after destruction
     * returns early in onPostExecute and touches no views or dialogs.
     */
    private boolean mIsActivityCreated = false;
    
   /**
    * True between onStop and the next onStart; while it is set, each place that would show a
    * dialog records it as pending instead.
    */
   private boolean mIsDoingStop = false;
   
   private boolean mHasDialogToShow = false;
   
   /**
    * Holds only one pending type, so a later deferral replaces an earlier one: if PROCESS is
    * deferred and the task then finishes while still stopped, only SUCCESS or FAILURE is shown in
    * onStart.
    */
   private String mWaitingDialogType = "";
    
    /**
     * These four keys are stored in mWaitingDialogType and matched in onStart to choose which
     * dialog to show.
     */
    private static final String DIALOG_TYPE_CONFIRM = "CONFIRM_DIALOG";
    
    private static final String DIALOG_TYPE_PROCESS = "PROCESS_DIALOG";
    
    private static final String DIALOG_TYPE_SUCCESS = "SUCCESS_DIALOG";
    
    private static final String DIALOG_TYPE_FAILURE = "FAILURE_DIALOG";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 画面初期設定 */
        mFinalView = null;
        // The inflater must be set before establishConfirmationState, which inflates the layout
        // with it.
        mInflater = LayoutInflater.from(this);
        establishConfirmationState();
        // Set last, after the body exists, because onPostExecute treats this flag as permission to
        // touch the views.
        mIsActivityCreated = true;
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Showing dialogs are dismissed before the window goes away, and the references are
        // cleared so nothing later reuses them.
        if (null != mDialogError) {
            if (mDialogError.isShowing()) {
                mDialogError.dismiss(); 
            }
            mDialogError = null;
        }

        if (null != mDialogSuccess) {
            if (mDialogSuccess.isShowing()) {
                mDialogSuccess.dismiss(); 
            }
            mDialogSuccess = null;
        }

        if (null != mDialogProcess) {
            if (mDialogProcess.isShowing()) {
                mDialogProcess.dismiss(); 
            }
            mDialogProcess = null;
        }
        
        // Cleared so that a ResetTask still running returns early from onPostExecute.
        mIsActivityCreated = false;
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
        // Cleared first so that dialogs requested from now on are shown directly instead of
        // deferred.
        mIsDoingStop = false;
        if (mHasDialogToShow) {
          Logger.logInfo(TAG, "onStart" + " -----> " + "showDialog :", mWaitingDialogType);
            if (DIALOG_TYPE_CONFIRM.equals(mWaitingDialogType)) {
                // Each branch checks for null because the dialog may never have been created or
                // may have been cleared in onPostExecute or onDestroy.
                if (null != mDialogConfirm)
                  mDialogConfirm.show(); 
            } else if (DIALOG_TYPE_PROCESS.equals(mWaitingDialogType)) {
                if (null != mDialogProcess)
                  mDialogProcess.show(); 
            } else if (DIALOG_TYPE_SUCCESS.equals(mWaitingDialogType)) {
                if (null != mDialogSuccess)
                  mDialogSuccess.show(); 
            } else if (DIALOG_TYPE_FAILURE.equals(mWaitingDialogType)) {
                if (null != mDialogError)
                  mDialogError.show(); 
            }
        }
        // The pending state is cleared whether or not a dialog was shown, so each deferred dialog
        // is shown at most once.
        mWaitingDialogType = "";
        mHasDialogToShow = false;
    }

    @Override
    protected void onStop() {
      Logger.logInfo(TAG, "onStop");
      super.onStop();
      // From here until onStart, dialog requests are stored as pending.
      mIsDoingStop = true;
      mHasDialogToShow = false;
    }
     
    /**
     * Runs setDefaultValue off the UI thread. The Boolean passed to onPostExecute is true only
     * when that call returned true without throwing.
     */
    private class ResetTask extends AsyncTask<Void, Void, Boolean> {
        
        @Override
        protected void onPreExecute(){
            // Locks the screen before the reset starts: button, keys and return button stay
            // disabled until a result dialog is clicked or dismissed.
            mButton.setEnabled(false);
            ResetActivity.super.forbidAllKey(true);
            getButtonBar().setReturnEnabled(false);
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Stays false when either catch runs, so any exception leads to the failure path.
            boolean result = false;
            try {
              result = mKJFBookSetting.setDefaultValue();
              Logger.logInfo(TAG, "KJFBookViewSetting.setDefaultValue,Result:" , String.valueOf(result));
            } catch (SQLiteFullException e) {
                // Remembered so that onPostExecute can show the storage-full message instead of
                // the generic failure text.
                mDialogType = true;
                Logger.logErrorWithThrowable(TAG, e, "Call KJFBookViewSetting.setDefaultValue(),SQLiteFullException");
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e, "Call KJFBookViewSetting.setDefaultValue(),Exception");
            }
            if (result) {
                return true;
            }
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
          // Guards against a task that finishes after onDestroy.
          if (!mIsActivityCreated) {
            return;
          }
          // The progress dialog is closed before any result dialog appears, and it is nulled so
          // the next run creates a new one.
          if (null != mDialogProcess) {
            mDialogProcess.dismiss();
            mDialogProcess = null;
          }
          if (success) {
            // Moves focus to the heading text, away from the reset button, which stays disabled
            // until the success dialog closes.
            mButtonComment.setFocusable(true);
            mButtonComment.requestFocus();
            if (null == mDialogSuccess)
              mDialogSuccess = createSuccessDialog();
            // While stopped, the success dialog is recorded as pending and shown by onStart.
            if (mIsDoingStop) {
              mHasDialogToShow = true;
              mWaitingDialogType = DIALOG_TYPE_SUCCESS;
              Logger.logInfo(TAG, "SuccessDialog is waiting for onStart()...");
            } else {
              mDialogSuccess.show();
            }
          } else {
            if (null == mDialogError)
              mDialogError = createErrorDialog();
          // Chooses the message: an SQLiteFullException leaves mDialogType true and shows
          // storage_full_message, while a plain false return or any other exception shows
          // reset_failed_message.
          if (mDialogType) {
              mDialogError.setMessage(getString(ResourceIds.StringIds.storage_full_message));
          } else {
              mDialogError.setMessage(getString(ResourceIds.StringIds.reset_failed_message));
          }
          // Reset so that a later failure without a full-storage exception shows the generic
          // message.
          mDialogType = false;
          if (mIsDoingStop) {
            mHasDialogToShow = true;
            mWaitingDialogType = DIALOG_TYPE_FAILURE;
            Logger.logInfo(TAG, "FailureDialog is waiting for onStart()...");
          } else {
            mDialogError.show();
            }
          }
        }
    }
    
    /**
     * Inflates the reset layout only once per instance and caches it in mFinalView, then installs
     * it as the body on every call.
     */
    private void establishConfirmationState() {
        /* 最終確認画面のViewの生成と設定 */
        if (null == mFinalView) {

            /* レイアウトXMLファイルから生成・設定 */
            mFinalView = mInflater.inflate(ResourceIds.LayoutIds.reset_setting, null);

            /* 確認メッセージTextView */
            mButtonComment = (TextView) mFinalView
                    .findViewById(ResourceIds.ViewIds.button_comment);
            mButtonComment.setText(getString(ResourceIds.StringIds.reset_heading));

            /* 実行
             * ボタン */
            mButton = (Button) mFinalView.findViewById(ResourceIds.ViewIds.reset_button);
            // The button's click path leads to the confirm dialog and from there to ResetTask.
            mButton.setOnClickListener(mFinalClickListener);

            /* 確認メッセージTextView */
            mViewComment = (TextView) mFinalView
                    .findViewById(ResourceIds.ViewIds.view_comment);
            mViewComment.setText(getString(ResourceIds.StringIds.reset_description));
        }

        /* 画面切替え */
        setBody(mFinalView);
    }
    

    /** 最終確認実行ボタンのリスナ */
    private View.OnClickListener mFinalClickListener = new View.OnClickListener() {
        // Creates the confirm dialog lazily and shows it, or records it as pending when the
        // activity is stopped.
        @Override
        public void onClick(View v) {
            /* 確認ダイアログ生成 */
            if (null == mDialogConfirm) {
                mDialogConfirm = createConfirmDialog();
            }
            if (mIsDoingStop) {
              mHasDialogToShow = true;
              mWaitingDialogType = DIALOG_TYPE_CONFIRM;
              Logger.logInfo(TAG, "ConfirmDialog is waiting for onStart()...");
            } else {
              mDialogConfirm.show();
            }
        }
    };
    



    /*************************************
     * ダイアログ生成
     *************************************/
    
    /*
     * 確認ダイアログ生成
     */
    private AlertDialog createConfirmDialog() {
        /* メッセージの設定（HTML表記をsetMessageメソッドで利用可能にする） */
        String baseMessage = getString(ResourceIds.StringIds.reset_confirm_message);

        // The message is passed through Html.fromHtml so markup in the string resource is
        // rendered. Because the dialog is not cancelable, only its buttons close it.
        AlertDialog dialog = new CommonDialogBuilder(this)
            .setTitle(getString(ResourceIds.StringIds.reset_title))
            .setPositiveButton(getString(ResourceIds.StringIds.reset_execute_button),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The task starts only while the confirm dialog is still showing, so a click
                    // that arrives after it has closed does nothing.
                    if (null != mDialogConfirm) {
                        if (mDialogConfirm.isShowing()) {
                            // The task starts before the progress dialog is shown. Its
                            // onPreExecute runs on this thread and disables the button and keys
                            // right away.
                            new ResetTask().execute(); 
                            
                            // Usually null here, because onPostExecute clears it after each run.
                            if (null == mDialogProcess) {
                                mDialogProcess = createProcessDialog();
                            }
                            if (mIsDoingStop) {
                              mHasDialogToShow = true;
                              mWaitingDialogType = DIALOG_TYPE_PROCESS;
                              Logger.logInfo(TAG, "ProcessDialog is waiting for onStart()...");
                            } else {
                              mDialogProcess.show();
                            }
                        }
                    }
                }
            }).setNeutralButton(getString(ResourceIds.StringIds.reset_cancel_button),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != mDialogConfirm) {
                        if (mDialogConfirm.isShowing()) {
                        }
                    }
                }
            })
            .setMessage(Html.fromHtml(baseMessage))
            .setCancelable(false)
            .create();
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != mDialogConfirm) {
                    if (mDialogConfirm.isShowing()) {
                    }
                }
            }
        });

        return dialog;
    }
    
    
    /*
     * エラーダイアログ生成
     */
    private AlertDialog createErrorDialog() {
        // Builds the failure dialog with a default reset_failed_message, which onPostExecute
        // overwrites for each failure. Both the OK click and the dismiss listener undo the lock
        // that onPreExecute set.
        AlertDialog dialog = new CommonDialogBuilder(this)
            .setTitle(getString(ResourceIds.StringIds.error_dialog_title))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(getString(ResourceIds.StringIds.ok_button),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != mDialogError) {
                        if (mDialogError.isShowing()) {
                            ResetActivity.super.forbidAllKey(false);
                            getButtonBar().setReturnEnabled(true);
                            mButton.setEnabled(true);
                        }
                    }
                }
            })
            .setMessage(getString(ResourceIds.StringIds.reset_failed_message))
            .setCancelable(false)
            .create();
        
        // Runs however the dialog closes, including after the OK click, so the lock is always
        // lifted. Running it twice only sets the same values again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ResetActivity.super.forbidAllKey(false);
                getButtonBar().setReturnEnabled(true);
                mButton.setEnabled(true);
            }
        });

        return dialog;
    }
    

    /*
     * リセット処理中ダイアログ生成
     */
    private CommonDialog createProcessDialog() {
        // The message is wrapped in a white font tag and parsed as HTML. As a non-cancelable
        // dialog, it closes only through onPostExecute or onDestroy.
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(getString(ResourceIds.StringIds.reset_title));
        dialog.setIcon(ResourceIds.DrawableIds.reset_progress_icon); 
        String baseMessage = "<font color=white>" + getString(ResourceIds.StringIds.reset_in_progress_message) + "</font>";
        dialog.setMessage(Html.fromHtml(baseMessage));
        dialog.setCancelable(false);
        return dialog;
    }
    
    
    /*
     * 完了ダイアログ生成
     */
    private AlertDialog createSuccessDialog() {
        // Success dialog with the same unlock steps as the error dialog, in both its OK click and
        // its dismiss listener.
        AlertDialog dialog = new CommonDialogBuilder(this)
            .setTitle(getString(ResourceIds.StringIds.reset_heading))
            .setPositiveButton(getString(ResourceIds.StringIds.ok_button),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != mDialogSuccess) {
                        if (mDialogSuccess.isShowing()) {
                            ResetActivity.super.forbidAllKey(false);
                            getButtonBar().setReturnEnabled(true);
                            mButton.setEnabled(true);
                        }
                    }
                }
            })
            .setMessage(getString(ResourceIds.StringIds.reset_success_message))
            .setCancelable(false)
            .create();
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ResetActivity.super.forbidAllKey(false);
                getButtonBar().setReturnEnabled(true);
                mButton.setEnabled(true);
            }
        });

        return dialog;
    }
}
