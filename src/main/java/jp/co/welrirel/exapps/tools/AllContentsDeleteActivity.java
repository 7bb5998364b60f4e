/*
 * Runs a screen that deletes all registered contents after the user confirms. The delete button
 * builds a confirmation dialog that lists content titles. Its positive button starts
 * ResetContentsTask, which disables input and cancels downloads, then in the background runs the
 * content check, clears sync state and calls the provider paths "release" and "file_delete". When
 * the task finishes it closes the processing dialog and shows a success or failure dialog, and
 * dismissing that dialog turns input back on. Each dialog show checks the stopped flag first:
 * while the activity is stopped, the dialog key is recorded and onStart shows that dialog later.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.apis.CloudShelfApi;
import jp.co.welrirel.bsfw.serversync.service.CloudShelfSyncService;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialog;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs.CommonDialogBuilder;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

/**
 * 登録コンテンツ全削除ページのアクティビティクラス.
 */
public class AllContentsDeleteActivity extends BookSettingActivity {

    /*** クラス名. */
    private static final String TAG = "AllContentsDeleteActivity";

    /**
     * 確認ダイアログ キー.
     */
    private static final String CONFIRM_DIALOG_KEY = "CONFIRM_DIALOG";
    /**
     * 処理中ダイアログ キー.
     */
    private static final String PROCESS_DIALOG_KEY = "PROCESS_DIALOG";
    /**
     * 完了ダイアログ キー.
     */
    private static final String SUCCESS_DIALOG_KEY = "SUCCESS_DIALOG";
    /**
     * アラートダイアログ キー.
     */
    private static final String FAILURE_DIALOG_KEY = "FAILURE_DIALOG";

    /** メッセージ表示用View. */
    private TextView messageView = null;
    /** 全削除ボタン. */
    private Button deleteButton = null;

    /** レイアウト切替用LayoutInflater. */
    private LayoutInflater inflater;
    /** 確認画面のView. */
    private View confirmationView;

    /** 失敗ダイアログ. */
    private AlertDialog errorDialog = null;
    /** 成功ダイアログ. */
    private AlertDialog successDialog = null;
    /** 処理中ダイアログ. */
    private CommonDialog processDialog = null;
    /** 確認ダイアログ. */
    private AlertDialog confirmDialog = null;

    /** 全削除処理時に発生したSQLiteFullExceptionのtrue/false判定フラグ. */
    private boolean databaseFull;

    /**
     * アクティビティーが動作中か否か.
     * <p><code>true</code>：動作中。
     * <code>false</code>：onCreate処理前もしくはonDestroy処理後。
     */
    private boolean active = false;

    /**
     * アクティビティー停止中か否か.
     * <p><code>true</code>：onStop()処理後。
     * <code>false</code>：onStart()処理後。
     */
    private boolean stopped = false;

    /**
     * ダイアログ表示保留中か否か.
     */
    private boolean dialogPending = false;

    /**
     * 表示保留中のダイアログのキー.
     */
    private String pendingDialogKey = "";

    /**
     * 同期処理クラス.
     */
    private CloudShelfApi syncManager = null;

    /**
     * onCreate.
     *
     * @param savedInstanceState Bundle型　セーブインスタンス
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the cached view makes establishConfirmationState inflate a new layout and wire
        // the button for this instance.
        confirmationView = null;
        // LayoutInflaterの取得
        inflater = LayoutInflater.from(this);
        // 最初の画面は確認画面のみ。
        establishConfirmationState();
        // アクティビティーを動作中にする。
        this.active = true;

        // The sync API is bound here and disconnected in onDestroy; between those calls
        // ResetContentsTask uses it to cancel all downloads before deleting.
        this.syncManager = new CloudShelfApi(this);
        this.syncManager.bindToService();
    }

    /**
     * onDestroy 処理.
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // A task that finishes after this point sees active == false in onPostExecute and returns,
        // so it never shows dialogs on a destroyed activity.
        super.onDestroy();

        // エラーダイアログの解放。
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
        // 成功ダイアログの解放。
        if (successDialog != null) {
            if (successDialog.isShowing()) {
                successDialog.dismiss();
            }
            successDialog = null;
        }

        // 処理中ダイアログの解放。
        if (processDialog != null) {
            if (processDialog.isShowing()) {
                processDialog.dismiss();
            }
            processDialog = null;
        }

        // アクティビティーの動作中フラグを下げる
        this.active = false;

        // This disconnect pairs with the bindToService call made in onCreate.
        if (this.syncManager != null) {
            this.syncManager.disconnect();
        }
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

        // Only one pending key is stored, so at most one dialog is replayed here; if two requests
        // arrive while stopped, the later key replaces the earlier one.
        stopped = false;
        Dialog dialog = null;
        // 保留中のダイアログ表示
        if (dialogPending) {
            Logger.logInfo(TAG, "onStart -----> showDialog :", pendingDialogKey);
            // 確認ダイアログ
            if (CONFIRM_DIALOG_KEY.equals(pendingDialogKey)) {

                // The dialog fields may be null here, for example when a key was recorded and the
                // dialog was released afterwards; the null check below skips the show in that
                // case.
                dialog = confirmDialog;
            } else if (PROCESS_DIALOG_KEY.equals(pendingDialogKey)) {
                // 処理中ダイアログ
                dialog = processDialog;
            } else if (SUCCESS_DIALOG_KEY.equals(pendingDialogKey)) {
            // 完了ダイアログ
                dialog = successDialog;
            } else {
            // アラートダイアログ
                if (FAILURE_DIALOG_KEY.equals(pendingDialogKey)) {

                    dialog = errorDialog;
                }
            }
            if (dialog != null) {

                dialog.show();
            }
        }
        // The key and the flag are cleared on every start, even when nothing was pending, so a
        // stale key cannot be replayed on a later start.
        pendingDialogKey = "";
        // ダイアログ表示保留フラグをOFFにする。
        dialogPending = false;
    }

    @Override
    protected void onStop() {
        Logger.logInfo(TAG, "onStop");
        super.onStop();
        // 中断フラグON
        stopped = true;
        // Clearing the flag at stop drops any leftover request; requests made after this stop and
        // before the next onStart are kept and shown in onStart.
        dialogPending = false;
    }

    /**
     * 確認画面表示.
     *
     */
    private void establishConfirmationState() {
        // The layout is inflated and the button listener is attached only once; later calls reuse
        // the same view and only set it as the body again.
        if (confirmationView == null) {
            // レイアウト読み込み
            confirmationView = inflater.inflate(ResourceIds.LayoutIds.allContentsDelete, null);

            // 全削除ボタン内容設定（確認画面）
            deleteButton = (Button) confirmationView.findViewById(ResourceIds.ViewIds.deleteButton);
            deleteButton.setOnClickListener(deleteClickListener);

            // テキストをセット(確認画面)
            messageView = (TextView) confirmationView.findViewById(ResourceIds.ViewIds.messageText);
            messageView.setText(getString(ResourceIds.StringIds.deleteDescription));

        }
        setBody(confirmationView);
    }

    /**
     * 全削除ボタンイベントリスナ.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // 確認ダイアログの表示
            if (confirmDialog == null) {
                // Contents are listed only on the first click, and the dialog built from them is
                // cached, so later clicks show the same title list.
                ContentItem items[] = ContentQueries.listAll(AllContentsDeleteActivity.this);
                confirmDialog = createConfirmDialog(items);
            }
            // 画面遷移していたらフラグを保留にする
            if (stopped) {

                dialogPending = true;
                pendingDialogKey = CONFIRM_DIALOG_KEY;
                Logger.logInfo(TAG, "ConfirmDialog is waiting for onStart()...");
            } else {

                // 確認ダイアログの表示
                confirmDialog.show();
            }
        }
    };

    /**
     * 確認ダイアログの作成。
     * @param items 削除対象のコンテンツ一覧
     */
    private AlertDialog createConfirmDialog(ContentItem[] items) {

        String msg = null;

        // Example: two items titled A and B give confirmMessageWithContents + "<BR><BR>A<BR>B",
        // which Html.fromHtml shows as a blank line followed by one title per line.
        if (items != null && items.length > 0) {

            String msgStr = getString(ResourceIds.StringIds.confirmMessageWithContents);

            StringBuffer msgWorkBuf = new StringBuffer();

            msg = msgStr + "<BR>";

            for (int i = 0; i < items.length; i++) {
                msg += "<BR>";
                msg += items[i].getTitle();
            }

            msg += msgWorkBuf.toString();
        } else {
            // A null or empty list uses the plain confirmation message with no title list.
            msg = getString(ResourceIds.StringIds.confirmMessage);
        }

        AlertDialog dialog = new CommonDialogBuilder(this).setTitle(getString(ResourceIds.StringIds.confirmTitle))
                .setPositiveButton(getString(ResourceIds.StringIds.deleteButtonLabel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The task is started before the processing dialog is shown; both happen
                        // only while the confirmation dialog is still showing.
                        if (confirmDialog != null && confirmDialog.isShowing()) {
                            new ResetContentsTask().execute();

                            // 処理中ダイアログの表示
                            if (processDialog == null) {
                                processDialog = createProcessDialog();
                            }
                            if (stopped) {
                                dialogPending = true;
                                pendingDialogKey = PROCESS_DIALOG_KEY;
                                Logger.logInfo(TAG, "ProcessDialog is waiting for onStart()...");
                            } else {
                                processDialog.show();
                            }
                        }
                    }
                }).setNeutralButton(getString(ResourceIds.StringIds.cancelButtonLabel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (confirmDialog != null) {
                            confirmDialog.isShowing();
                        }
                    }
                }).setMessage(Html.fromHtml(msg)).setCancelable(false).create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (confirmDialog != null) {
                    confirmDialog.isShowing();
                }
            }
        });
        return dialog;
    }

    /**
     * コンテンツデータ全削除処理Task. <br>
     * データベースのデータを全て削除する。<br>
     * 書籍の各種同期状態をクリアし、プロバイダ配下の書籍のファイルを全て削除する。<br>
     * 処理後、処理中ダイアログを閉じて結果ダイアログを表示する。
     *
     */
    private class ResetContentsTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * 処理結果のダイアログ表示.
         * @param result 全削除の成否
         */
        @Override
        protected void onPostExecute(final Boolean result) {

            // アクティビティー破棄後の場合、処理を行わない。
            if (!active) {
                // 何も処理しない。
                return;
            }

            // 処理中ダイアログを閉じる。
            if (processDialog != null) {

                // The field is nulled so that the next run builds a new processing dialog.
                processDialog.dismiss();
                processDialog = null;
            }

            // ダイアログ表示
            if (result) {
                // 成功ダイアログを表示
                if (successDialog == null) {
                    // 成功ダイアログを作成
                    successDialog = createSuccessDialog();
                }

                // アクティビティー停止後の場合
                if (stopped) {
                    // When stopped, the success dialog is only recorded and onStart shows it;
                    // input stays locked until that dialog is dismissed.
                    dialogPending = true;
                    pendingDialogKey = SUCCESS_DIALOG_KEY;
                    Logger.logInfo(TAG, "SuccessDialog is waiting for onStart()...");
                } else {
                    successDialog.show();
                }
            } else {
                // 失敗ダイアログを表示
                if (errorDialog == null) {
                    // 作成。
                    errorDialog = createErrorDialog();
                }

                // 全削除処理時にSQLiteFullExceptionが発生した場合
                if (databaseFull) {
                    // ダイアログメッセージ設定。
                    errorDialog.setMessage(getString(ResourceIds.StringIds.deleteDatabaseFullMessage));
                } else {
                    // The message is set again on every failure because errorDialog is cached and
                    // may still carry the database-full text from an earlier run.
                    errorDialog.setMessage(getString(ResourceIds.StringIds.deleteFailedMessage));
                }

                //databaseFull初期化
                databaseFull = false;
                // アクティビティー停止後の場合
                if (stopped) {
                    // As in the success path, the failure dialog is deferred to onStart while the
                    // activity is stopped.
                    dialogPending = true;
                    pendingDialogKey = FAILURE_DIALOG_KEY;
                    Logger.logInfo(TAG, "FailureDialog is waiting for onStart()...");
                } else {
                    errorDialog.show();
                }
            }
        }

        /**
         * Disables the button, all keys and the return button; they are turned back on only by the
         * success or error dialog, through its OK button or its dismiss listener.
         */
        @Override
        protected void onPreExecute() {

            // 全削除ボタンをグレーアウト
            deleteButton.setEnabled(false);
            // 全てのキーイベントを受け付けないように実施
            AllContentsDeleteActivity.super.forbidAllKey(true);
            // 戻るボタンを無効にする。
            getButtonBar().setReturnEnabled(false);

            // 同期通信をキャンセル
            if (AllContentsDeleteActivity.this.syncManager != null) {
                // Downloads are cancelled before the background deletion begins, because
                // onPreExecute finishes before doInBackground starts.
                AllContentsDeleteActivity.this.syncManager.cancelAllDownloads();
            }
        }

        @Override
        protected Boolean doInBackground(final Void... voids) {

            boolean isResetContent = false;

            try {
                // The task result comes only from this call; if it throws, isResetContent stays
                // false and the failure dialog is shown.
                isResetContent = ContentQueries.checkContents(AllContentsDeleteActivity.this);
                Logger.logInfo(TAG, "KJFContentsTableAccess.resetAllContentsData()Context,Result:",
                        String.valueOf(isResetContent));

            } catch (SQLiteFullException e) {
                // データベース容量不足を通知するフラグをONに設定
                databaseFull = true;
                // Marks the database-full case so that onPostExecute chooses the database-full
                // message over the generic failure message.
                Logger.logErrorWithThrowable(TAG, e,
                        "Call KJFContentsTableAccess.resetAllContentsData()," + "SQLiteFullException");
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e,
                        "Call KKJFContentsTableAccess.resetAllContentsData()," + "Exception");
            } finally {
                // 同期状態をクリア。
                CloudShelfSyncService.resetAllSyncState(AllContentsDeleteActivity.this);
                // ＭﾌｧｲﾙＳｔｏｒｅ配下の書籍ファイル、テーブルデータ削除
                try {
                    // The finally block runs even when the check throws, so sync state is reset
                    // and both provider requests are sent on every run; each is an insert with
                    // empty ContentValues on APP_URI + "release", then on APP_URI + "file_delete".
                    Uri uri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "release");
                    getContentResolver().insert(uri, new ContentValues());

                    // Mファイルストア配下の書籍ファイル削除
                    uri = Uri.withAppendedPath(ContentProviderUtils.APP_URI, "file_delete");
                    getContentResolver().insert(uri, new ContentValues());
                } catch (Exception e) {

                    // Errors from the provider requests are only logged and do not change the
                    // result returned below.
                    Logger.logErrorWithThrowable(TAG, e,
                            "Call KKJFContentsTableAccess.resetAllContentsData()," + "Exception");
                }
            }

            boolean result = false;
            // 全削除が成功した場合
            if (isResetContent) {
                result = true;
            }
            // true maps to Boolean.TRUE (success dialog) and false maps to Boolean.FALSE (failure
            // dialog).
            return result ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * 完了ダイアログの作成.
     *
     * @return AlertDialog 完了ダイアログ
     */
    private AlertDialog createSuccessDialog() {
        // Both the OK button and the dismiss listener turn input back on, so input is restored
        // however the dialog closes; the button path acts only while the dialog is showing.
        AlertDialog dialog = new CommonDialogBuilder(this).setTitle(getString(ResourceIds.StringIds.allDeleteTitle))
                .setPositiveButton(getString(ResourceIds.StringIds.okButtonLabel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        // ダイアログが表示されている場合のみ
                        if (successDialog != null && successDialog.isShowing()) {
                            // 全てのキーイベントを受け付けるように実施
                            AllContentsDeleteActivity.super.forbidAllKey(false);

                            // 戻るボタンを有効する。
                            getButtonBar().setReturnEnabled(true);

                            deleteButton.setEnabled(true);
                        }
                    }
                }).setMessage(getString(ResourceIds.StringIds.deleteSuccessMessage)).setCancelable(false).create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                // 全てのキーイベントを受け付けるように実施
                AllContentsDeleteActivity.super.forbidAllKey(false);

                // 戻るボタンを有効する。
                getButtonBar().setReturnEnabled(true);

                deleteButton.setEnabled(true);
            }
        });

        return dialog;
    }

    /**
     * 失敗ダイアログの作成.
     *
     * @return AlertDialog 失敗ダイアログ
     */
    private AlertDialog createErrorDialog() {
        // The message set here is a default; onPostExecute replaces it before each show with
        // either the database-full or the generic failure text.
        AlertDialog dialog = new CommonDialogBuilder(this).setTitle(getString(ResourceIds.StringIds.errorTitle))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(ResourceIds.StringIds.okButtonLabel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        // ダイアログが表示されている場合のみ
                        if (errorDialog != null && errorDialog.isShowing()) {
                            // 全てのキーイベントを受け付けるように実施
                            AllContentsDeleteActivity.super.forbidAllKey(false);

                            // 戻るボタンを有効する。
                            getButtonBar().setReturnEnabled(true);

                            deleteButton.setEnabled(true);
                        }
                    }
                })
                .setMessage(getString(ResourceIds.StringIds.deleteFailedMessage))
                .setCancelable(false).create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                // 全てのキーイベントを受け付けるように実施
                AllContentsDeleteActivity.super.forbidAllKey(false);

                // 戻るボタンを有効する。
                getButtonBar().setReturnEnabled(true);
                deleteButton.setEnabled(true);
            }
        });

        return dialog;
    }

    /**
     * 処理中ダイアログの作成.
     *
     * @return CommonDialog 処理中ダイアログ
     */
    private CommonDialog createProcessDialog() {

        // The processing dialog cannot be cancelled, so it stays up until onPostExecute dismisses
        // it; the message is wrapped in a white font tag and rendered through Html.fromHtml.
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(getString(ResourceIds.StringIds.allDeleteTitle));
        dialog.setIcon(ResourceIds.DrawableIds.processIcon);
        String tempWord = getString(ResourceIds.StringIds.processingMessage);

        dialog.setMessage(Html.fromHtml("<font color=white>" + tempWord + "</font>"));
        dialog.setCancelable(false);

        return dialog;
    }
}
