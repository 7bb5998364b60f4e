/*
 * Shows a settings screen where the user picks two periodic sync times from two spinners and
 * starts delivery through a confirmation dialog. Each spinner change is written at once to a
 * content provider under the "user" URI: position 0 deletes the stored time, and any other
 * position stores position minus one. Failures and duplicate picks show a shared error dialog. The
 * delivery button's enabled state is recomputed from the delivery timer status, the active
 * network, airplane mode, the phone service state and a restriction setting. That recomputation
 * runs on resume, on each connectivity broadcast, on each service-state change and after delivery
 * starts.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import app.log.Logger;
import jp.co.welrirel.bsfw.serversync.apis.DeliveryTimerApi;
import jp.co.welrirel.bsfw.serversync.apis.ServiceTimerLauncher;
import jp.co.welrirel.bsfw.serversync.timer.PeriodicalTimerSetting;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;

/**
 * 配信タイミング設定画面を表示するアクティビティ
 * 
 */
public class ServerTimeSettings extends BookSettingActivity
    implements  View.OnClickListener, AdapterView.OnItemSelectedListener {
    /** ログ出力用TAG. */
    private static final String TAG = "ServerTimeSettings";

    /** 定期同期時間ID1. */
    private static String SYNC_TIME_ID_1 = "1";
    /** 定期同期時間ID2. */
    private static String SYNC_TIME_ID_2 = "2";

    /** 確認用ダイアログ. */
    AlertDialog mDialogConfirm = null;
    /** 応答失敗表示ダイアログ. */
    private AlertDialog mErrorDialog;

    /** 時間スピナー1. */
    Spinner mSyncTimeSpinner1 = null;
    /** 時間スピナー2. */
    Spinner mSyncTimeSpinner2 = null;
    /** 配信開始ボタン. */
    Button mButton = null;
    /** 配信タイミング表示リスト. */
    private String[] mServerTimeList = null;
    /** 電話マネージャ. */
    private TelephonyManager mTelephonyManager;
    /** 時間1設定値. */
    int mServerTime1;
    /** 時間2設定値. */
    int mServerTime2;
    /** 配信可能判定フラグ. */
    boolean isDelivery = true;

    /** Uri. */
    private Uri mUserUri = null;
    /** 配信中ダイアログ. */
    AlertDialog mDialogProcess = null;
    /** エラーフラグ. */
    private boolean mDialogType;
    /** 親视图. */
    Spinner mParent;

    /** 電話状態リスナ登録判定フラグ. */
    boolean mIsPhoneStateStarted = false;
    /** broadcastレシーバ登録判定フラグ. */
    boolean mIsReceiverStarted = false;

    /**
     * Builds the confirmation dialog on the first click only and shows the same instance on later
     * clicks, until onDestroy clears the field.
     */
    @Override
    public void onClick(View v) {
        if (mDialogConfirm == null) {
            mDialogConfirm = createDialog();
        }
        mDialogConfirm.show();

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(jp.co.welrirel.util.s.aD);

        // スピナーアイテムを配列より設定
        mServerTimeList = getResources().getStringArray(jp.co.welrirel.util.l.j);

        // Base URI for the stored sync times; onItemSelected appends "1" or "2" to address one
        // entry, and initSyncTime queries this base URI to read both.
        mUserUri = Uri.withAppendedPath(PeriodicalTimerSetting.CONTENT_URI, "user");

        // ボタンの設定
        mButton = (Button) getViewById(jp.co.welrirel.util.q.dN);
        mButton.setOnClickListener(this);
        mButton.setEnabled(true);
        mButton.setFocusable(false);

        // One adapter serves both spinners, so a position means the same list entry in each, which
        // the duplicate check in onItemSelected relies on.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                jp.co.welrirel.util.s.aI, mServerTimeList);
        adapter.setDropDownViewResource(jp.co.welrirel.util.s.aH);

        // スピナーの設定
        mSyncTimeSpinner1 = (Spinner)getViewById(jp.co.welrirel.util.q.dO);
        mSyncTimeSpinner1.setOnItemSelectedListener(this);
        mSyncTimeSpinner1.setFocusable(false);
        mSyncTimeSpinner1.setAdapter(adapter);

        mSyncTimeSpinner2 = (Spinner)getViewById(jp.co.welrirel.util.q.dP);
        mSyncTimeSpinner2.setAdapter(adapter);
        mSyncTimeSpinner2.setOnItemSelectedListener(this);
        mSyncTimeSpinner2.setFocusable(false);

        //定期同期時間設定情報を設定
        initSyncTime();

        // Fetched here because onResume and onPause register and unregister mPhoneStateListener on
        // it, and onCreate always runs before onResume.
        mTelephonyManager = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);

    }

    /**
     * Dismisses any dialog still showing before dropping its reference, so no dialog window
     * outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
        mErrorDialog = null;
        if (mDialogProcess != null && mDialogProcess.isShowing()) {
            mDialogProcess.dismiss();
        }
        mDialogProcess = null;
        if (mDialogConfirm != null && mDialogConfirm.isShowing()) {
            mDialogConfirm.dismiss();
        }
        mDialogConfirm = null;
    }

    /**
     * Persists a spinner change, rejects duplicates and reverts nothing on failure: mServerTime1/2
     * are updated only when the provider reports a changed row, so the fields keep the last stored
     * position.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        String syncTimeId;
        if (parent == mSyncTimeSpinner1) {
            mParent = mSyncTimeSpinner1;
            syncTimeId = SYNC_TIME_ID_1;
            // Returns without touching the provider when the position equals the stored one. This
            // covers a re-selection and the callback raised by the setSelection calls in
            // initSyncTime, because those fields are set before the selection.
            if (mServerTime1 == position) {
                return;
            }
            // The same non-zero time may not be used by both spinners. For example, with spinner 2
            // at position 3, choosing 3 in spinner 1 shows the error and stores nothing; position
            // 0 is exempt, so both may be empty.
            if (position != 0 && position == mServerTime2) {
                if (mErrorDialog == null) {
                    mErrorDialog = createErrorDialog();
                }
                mErrorDialog.setMessage(this.getString(jp.co.welrirel.util.u.kB));
                mErrorDialog.show();
                return;
            }
        } else if (parent == mSyncTimeSpinner2) {
            mParent = mSyncTimeSpinner2;
            syncTimeId = SYNC_TIME_ID_2;
            if (mServerTime2 == position) {
                return;
            }
            if (position != 0 && position == mServerTime1) {
                if (mErrorDialog == null) {
                    mErrorDialog = createErrorDialog();
                }
                mErrorDialog.setMessage(this.getString(jp.co.welrirel.util.u.kB));
                mErrorDialog.show();
                return;
            }
        } else {
            syncTimeId = null;
        }
        // The ID doubles as the path segment here and as the ContentValues key below.
        Uri uri = Uri.withAppendedPath(mUserUri, syncTimeId);
        int count = 0;

        // Position 0 is the empty entry, so the stored time is removed instead of updated.
        if (position == 0) {
            try {
                count = getContentResolver().delete(uri, null, null);
            } catch (SQLiteFullException e) {
                Logger.logErrorWithThrowable(TAG, e, "Call PeriodicalTimerSetting.delete(),Exception");
                mDialogType = true;
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e, "Call PeriodicalTimerSetting.delete(),Exception");
            }
            Logger.logInfo(TAG, "Call PeriodicalTimerSetting.delete(),Return: ", count);
        } else {
            ContentValues muValues = new ContentValues();
            // Stores position minus one, for example position 4 is written as "3"; initSyncTime
            // adds the one back when reading.
            muValues.put(syncTimeId, String.valueOf(position - 1));
            try {
                count = getContentResolver().update(uri, muValues, null, null);
            } catch (SQLiteFullException e) {
                Logger.logErrorWithThrowable(TAG, e, "Call PeriodicalTimerSetting.update(),Exception");
                mDialogType = true;
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, e, "Call PeriodicalTimerSetting.update(),Exception");
            }
            Logger.logInfo(TAG, "Call PeriodicalTimerSetting.update(),Return: ", count);
        }
        // A count of 0 means either an exception was caught, leaving count at its initial 0, or
        // the provider changed no rows.
        if (count == 0) {
            if (mErrorDialog == null) {
                mErrorDialog = createErrorDialog();
            }
            // mDialogType is set only by SQLiteFullException and selects the same message
            // initSyncTime shows for that exception; any other failure uses the general message.
            if (mDialogType) {
                mErrorDialog.setMessage(this.getString(jp.co.welrirel.util.u.kd));
            } else {
                mErrorDialog.setMessage(this.getString(jp.co.welrirel.util.u.kB));
            }
            // Reset so that a later failure of another kind does not reuse the full-database
            // message.
            mDialogType = false;
            mErrorDialog.show();
        } else {
            if (parent == mSyncTimeSpinner1) {
                mServerTime1 = position;
            } else if (parent == mSyncTimeSpinner2) {
                mServerTime2 = position;
            }
        }
        return;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        return;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops service-state callbacks and the connectivity receiver while the screen is not in
        // front. Each call pairs with a registration made in onResume.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here rather than in onCreate keeps it balanced with onPause across every
        // pause and resume cycle.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);
        // Refreshes the button at once, since the state may have changed while paused and a
        // listener callback may not arrive right away.
        onAirplaneState();
    }

    @Override
    public void onStop() {
        super.onStop();
        return;
    }

    /**
     * 現在設定されている定期同期のタイミングの情報を取得し、パラメータを色々調整する.
     * 調整後に調整したパラメータを画面に設定する.
     */
    private void initSyncTime() {
        // Both times default to 0, the empty entry, which is kept when the query fails, the cursor
        // is empty or a column value is null.
        Cursor c = null;
        String storedTime1;
        String storedTime2;
        int time1 = 0;
        int time2 = 0;

        try {
            c = getContentResolver().query(mUserUri, null, null, null, null);
        } catch (SQLiteFullException e) {
            if (mErrorDialog == null) {
                mErrorDialog = createErrorDialog();
            }
            mErrorDialog.setMessage(this.getString(jp.co.welrirel.util.u.kd));
            mErrorDialog.show();
            Logger.logErrorWithThrowable(TAG, e, "Call PeriodicalTimerSetting.query(),Exception");
            c = null;
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "Call PeriodicalTimerSetting.query(),Exception");
            c = null;
        }
        Logger.logInfo(TAG, "Call PeriodicalTimerSetting.query(),Return: ", c);

        // The first row fills spinner 1 and the second row fills spinner 2; further rows are
        // ignored.
        if (c != null && c.moveToFirst()) {
            storedTime1 = c.getString(c.getColumnIndex("time"));
            Logger.logDebug(TAG, "str1:", storedTime1);
            if (storedTime1 != null) {
                // A stored "3" becomes position 4, mirroring the minus one applied in
                // onItemSelected.
                time1 = Integer.valueOf(storedTime1) + 1;
            }

            if (c.moveToNext()) {
                storedTime2 = c.getString(c.getColumnIndex("time"));
                Logger.logDebug(TAG, "str2:", storedTime2);
                if (storedTime2 != null) {
                    time2 = Integer.valueOf(storedTime2) + 1;
                }
            }

        }
        if (c != null) {
            c.close();
        }
        // Each field is assigned before its setSelection so that the resulting onItemSelected
        // callback sees an equal position and returns without writing back.
        mServerTime1 = time1;
        mSyncTimeSpinner1.setSelection(time1);

        mServerTime2 = time2;
        mSyncTimeSpinner2.setSelection(time2);
    }

    /**
     * 確認用ダイアログを返す.
     * 
     * @return 生成したダイアログ
     */
    private AlertDialog createDialog() {
        /** 確認文. */
        String msg = this.getString(jp.co.welrirel.util.u.mb);
        // Not cancelable, so the dialog closes only through OK or Cancel; Cancel does nothing
        // beyond closing it.
        AlertDialog dialog = new CommonDialogs.CommonDialogBuilder(this)
            .setTitle(this.getString(jp.co.welrirel.util.u.lZ))
            .setPositiveButton(this.getString(jp.co.welrirel.util.u.lY), new DialogInterface.OnClickListener() {
                /** ＯＫボタンを押された場合. */
                public void onClick(final DialogInterface dialog, final int which) {
                    // After starting delivery, the button state is recomputed, because the
                    // delivery timer status read in onAirplaneState may now differ.
                    startDelivery();
                    onAirplaneState();
                }
            })
            .setNegativeButton(this.getString(jp.co.welrirel.util.u.lX), new DialogInterface.OnClickListener() {
                /** Ｃａｎｃｅｌボタンを押された場合. */
                public void onClick(final DialogInterface dialog, final int which) {
                }
            })
            .setCancelable(false)
            .setMessage(msg).create();
        /** 押下イベント. */
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            /** ＯＫ／Ｃａｎｃｅｌボタンを押された場合の処理. */
            public void onDismiss(final DialogInterface dialog) {
                if (mDialogConfirm == null
                        || !mDialogConfirm.isShowing()) {
                    return;
                }
            }
        });
        return dialog;
    }

    /**
     * エラーダイアログを返す.
     * 
     * @return 生成したダイアログ
     */
    private AlertDialog createErrorDialog() {
        // No message is set here; each caller calls setMessage before show, and the single
        // instance is reused, so it carries whichever message was set last.
        AlertDialog dialog = new CommonDialogs.CommonDialogBuilder(this)
        .setTitle(this.getString(jp.co.welrirel.util.u.kC))
        .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(this.getString(jp.co.welrirel.util.u.lY), new DialogInterface.OnClickListener() {
                /** ＯＫボタンを押された場合. */
                public void onClick(final DialogInterface dialog, final int which) {
                }
            })
            .setCancelable(false).create();
        /** 押下イベント. */
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            /** ＯＫ／Ｃａｎｃｅｌボタンを押された場合の処理. */
            public void onDismiss(final DialogInterface dialog) {
                if (mErrorDialog == null
                        || !mErrorDialog.isShowing()) {
                    return;
                }
            }
        });
        return dialog;
    }

    /**
     * ネットワークエラー時のダイアログを返す.
     * 
     * @return 生成したダイアログ
     */
    private AlertDialog createConnectErrorDialog() {
        String msg = this.getString(jp.co.welrirel.util.u.mj);
        // The message text is parsed as HTML before display. A new instance is built on every call
        // to networkError.
        AlertDialog dialog = new CommonDialogs.CommonDialogBuilder(this)
            .setTitle(this.getString(jp.co.welrirel.util.u.lZ))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(this.getString(jp.co.welrirel.util.u.lY), new DialogInterface.OnClickListener() {
                /** ＯＫボタンを押された場合. */
                public void onClick(final DialogInterface dialog, final int which) {
                }
            })
            .setCancelable(false)
            .setMessage(Html.fromHtml(msg))
            .create();
        /** 押下イベント. */
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            /** ＯＫ／Ｃａｎｃｅｌボタンを押された場合の処理. */
            public void onDismiss(final DialogInterface dialog) {
                if (mDialogProcess == null
                        || !mDialogProcess.isShowing()) {
                    return;
                }
            }
        });
        return dialog;
    }

    /**
     * エアプレンモード状に従って、配信ボタン操作可能/不可判定.
     * 
     * @param context
     * @return boolean
     */
    private boolean isAirPlaneModeOn(final Context context) {
        // Reads the system airplane-mode setting through the activity's own content resolver,
        // treating a missing value as 0, off. The context argument is not used.
        return Settings.System.getInt(ServerTimeSettings.this.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * エアプレン／圏外モード状に従って、配信ボタン操作可能/不可判定.
     * @param context
     * @param serviceState
     * @return boolean
     */
    private boolean isAirPlaneModeOn(final Context context, final ServiceState serviceState) {
        boolean isAirplaneMode;
        boolean noNetwork = false;
        boolean isOutOfService;
        TelephonyManager teleman = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);

        isAirplaneMode = isAirPlaneModeOn(context);
        // No network means the radio is powered off, or out of service with the SIM absent or in
        // an unknown state.
        if (serviceState.getState() == ServiceState.STATE_POWER_OFF
            || (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE
            && teleman.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
            || (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE
            && teleman.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN)) {
            noNetwork = true;
        }
        isOutOfService = noNetwork;
        // Returns true only when airplane mode is on and there is also no network; airplane mode
        // on while service is still present returns false.
        if (isAirplaneMode && isOutOfService) {
            return true;
        }
        return false;
    }

    /**
     * 配信ボタンの制御.
     * @param serviceState
     * @return boolean
     */
    final boolean isDeliveryButtonEnable(final ServiceState serviceState) {
        // Checks run in order: delivery not allowed by the timer status gives false; any available
        // active network gives true. Otherwise airplane conditions give false, and the restriction
        // setting decides the rest. For example, no network with airplane mode off returns
        // RestrictCommunication.getRestricted.
        if (!isDelivery) {
            return false;
        }
        if (isNetworkActive()) {
            return true;
        } else {
            // ボタン操作不可判定
            if (serviceState == null) {
                // With no service state, as when called from onAirplaneState, airplane mode alone
                // disables the button.
                if (isAirPlaneModeOn(this)) {
                    return false;
                }
            } else if (isAirPlaneModeOn(this, serviceState)) {
                return false;
            }
            if (RestrictCommunication.getRestricted(this)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * ネットワークが有効か判定.
     * @return true Activeである/ false Activeでない
     */
    private boolean isNetworkActive() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null NetworkInfo, meaning there is no active network, counts as inactive.
        if (info != null && info.isAvailable()) {
            Logger.logDebug(TAG, "isNetworkActive", "true");
            return true;
        }
        Logger.logDebug(TAG, "isNetworkActive", "false");
        return false;
    }

    /**
     * 配信を実施.
     */
    final void startDelivery() {
        Logger.logInfo(TAG, "Call SCDeliveryApi.startDelivery");
        // Built from the application context rather than the activity context.
        ServiceTimerLauncher dev = new ServiceTimerLauncher(ServerTimeSettings.this.getApplicationContext());
        try {
            dev.startShelfTimer();
            Logger.logInfo(TAG, "startDelivery");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "Call SCDeliveryApi.startDelivery(),Exception");
            // Reuses the shared error dialog, which still shows whatever message was set last.
            if (mErrorDialog == null) {
                mErrorDialog = createErrorDialog();
            }
            mErrorDialog.show();
        }
    }

    /**
     * ネットワークエラーの場合の処理.
     */
    final void networkError() {
        Logger.logInfo(TAG, "networkError");
        // Does nothing while the confirmation or connection-error dialog is on screen, so the two
        // are never stacked.
        if ((mDialogConfirm != null)
                && (mDialogConfirm.isShowing())) {
            return;
        }
        if ((mDialogProcess != null)
                && (mDialogProcess.isShowing())) {
            return;
        }

        if (mDialogProcess != null) {
            mDialogProcess.dismiss();
        }

        // Replaces any earlier connection-error dialog with a freshly built one.
        mDialogProcess = createConnectErrorDialog();

        if (mDialogProcess != null) {
            mDialogProcess.show();
        }
    }

    /**
     * エアプレンモードを判断.
     */
    private void onAirplaneState() {
        DeliveryTimerApi deliveryTimerApi = null;

        try {
            deliveryTimerApi = new DeliveryTimerApi(this);
            // If the status call throws, isDelivery keeps its previous value, which starts as
            // true.
            isDelivery = deliveryTimerApi.getStatus();
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, e, "SCDeliveryTimerApi.getDeliveryTimerStatus(), Exception:");
        }
        // Passes null because no service state is at hand here; isDeliveryButtonEnable then checks
        // airplane mode by the system setting alone.
        mButton.setEnabled(isDeliveryButtonEnable(null));
    }

    /**
     * 圏外モードの変化を検地（画面更新の契機とする. ).
     */
    PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        /** サービス状態変化処理. */
        @Override
        public void onServiceStateChanged(final ServiceState serviceState) {
            // Each service-state change recomputes the button using the new state, which also
            // enables the no-SIM and power-off checks in isAirPlaneModeOn.
            Logger.logInfo(TAG, "圏外モードの変化を検地（画面更新の契機とする. ");
            /** サービス状態変化を検地. */
            mButton.setEnabled(isDeliveryButtonEnable(serviceState));
        }
    };

    /**
     * ネットワークのコネクション状態を検知.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        /** ネットワークのコネクション状態を検知. */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // The receiver is registered only for this action, so this check passes for every
            // broadcast it gets.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                /** ネットワークコネクション状態を検知. */
                ServerTimeSettings.this.onAirplaneState();
            }
        }
    };
}
