/*
 * Lets the user choose where content is stored, internal storage or the SD card, with two radio
 * buttons, and applies the choice only after a confirmation. onResume loads the stored type from
 * ExternalStorage into savedIndex and selectedIndex, checks the matching button, and disables the
 * SD card button when the card is not mounted. The radio group listener updates selectedIndex and
 * enables the apply button only while it differs from savedIndex. The apply button opens a confirm
 * dialog; its OK button stores the new type, resets sync and restoration state, and then ends the
 * app's own process.
 */
package jp.co.welrirel.exapps.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.welrirel.bsfw.serversync.service.CloudShelfSyncService;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/**
 * コンテンツ保存先フォルダの指定を行う.
 */
public class ContentsFolderSetting extends BookSettingActivity {

    /** RadioGroupの宣言. */
    private RadioGroup          folderRadioGroup;

    /** Buttonの宣言. */
    private Button              applyButton;

    /** ダイアログ. */
    private AlertDialog         confirmDialog   = null;

    /** ダイアログ. */
    private AlertDialog         visibleDialog   = null;

    /**
     * 保存先フォルダ指定の保存済みのラジオボタンIndex値.
     */
    private int                 savedIndex      = 0;

    /**
     * 選択されているラジオボタンIndex値.
     */
    private int                 selectedIndex   = 0;

    /** RadioButton. */
    private RadioButton         currentRadioButton;

    /**
     * ダイアログ生成する.
     * 
     * @return ダイアログ
     */
    private AlertDialog createConfirmDialog() {
        // Built on the first apply and reused; it cannot be cancelled, so only OK or Cancel closes
        // it, and Cancel leaves both the stored type and the current selection unchanged.
        return new AlertDialog.Builder(ContentsFolderSetting.this)
                .setTitle(getString(StringIds.contentsFolderConfirmTitle))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getString(StringIds.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores selectedIndex directly as the storage type, so the radio
                                // indices and the ExternalStorage type constants must share
                                // values.
                                ExternalStorage.setStorageType(selectedIndex);
                                savedIndex = selectedIndex;

                                // 保存先の変更に伴いリセットする.
                                CloudShelfSyncService.resetAllSyncState(ContentsFolderSetting.this);
                                DeskApp.resetRestorationDBNsetoration(ContentsFolderSetting.this);

                                // プロセスをキルする.
                                int pid = android.os.Process.myPid();
                                // The process is killed last, after the new type and savedIndex
                                // are stored and the sync and restoration state is reset, because
                                // no code after killProcess runs.
                                android.os.Process.killProcess(pid);
                            }

                        })
                .setNegativeButton(getString(StringIds.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 何もしない
                            }
                        }).setCancelable(false).create();
    }

    /***
     * ラジオボタンのSetting(アプリプリファレンスクラス使用).
     * 
     */
    private void loadSettings() {
        // アプリプリファレンス.
        int storageType = ExternalStorage.getStorageType();
        // Both indices start equal. They can differ only if checking a button below changes the
        // group's selection and the listener maps it to another type: an unknown stored type
        // checks the internal button and sets selectedIndex to STORAGE_INTERNAL.
        selectedIndex = storageType;
        savedIndex = storageType;

        setRadioButtonIndex(storageType);

        // 外部ストレージの利用可否(マウントされているかを判断する)
        currentRadioButton = (RadioButton) getViewById(ViewIds.externalStorageRadio);
        // currentRadioButton is reused here for the SD card button, replacing the one chosen by
        // setRadioButtonIndex.
        String sdcardState = ExternalStorage.getStorageState(ExternalStorage.STORAGE_SDCARD);
        // A null state counts as not mounted. The SD card button is then disabled, but it stays
        // checked if the SD card type is stored.
        if (sdcardState != null && sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            currentRadioButton.setEnabled(true);
        } else {
            currentRadioButton.setEnabled(false);
        }

        // The apply button is enabled only while the selection differs from the stored type.
        if (savedIndex != selectedIndex) {
            applyButton.setEnabled(true);
        } else {
            applyButton.setEnabled(false);
        }
    }

    /**
     * ラジオボタンを選択する.
     * 
     * @param index index
     */
    private void setRadioButtonIndex(int index) {
        // Any type other than the two known constants falls back to the internal storage button.
        switch (index) {
            case ExternalStorage.STORAGE_INTERNAL:
                currentRadioButton = (RadioButton) getViewById(ViewIds.internalStorageRadio);
                break;
            case ExternalStorage.STORAGE_SDCARD:
                currentRadioButton = (RadioButton) getViewById(ViewIds.externalStorageRadio);
                break;
            default:
                currentRadioButton = (RadioButton) getViewById(ViewIds.internalStorageRadio);
                break;
        }
        currentRadioButton.setChecked(true);
    }

    /**
     * ボタンのクリックイベント登録.
     */
    protected void setButtonClickListener() {
        if (applyButton != null) {
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing when the selection matches the stored type.
                    if (savedIndex == selectedIndex) {
                        return;
                    }
                    if (confirmDialog == null) {
                        confirmDialog = createConfirmDialog();
                    }
                    confirmDialog.show();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(LayoutIds.contentsFolderSetting);
        folderRadioGroup = (RadioGroup) getViewById(ViewIds.folderRadioGroup);
        // The listener is attached in onCreate, before onResume checks a button, so loading the
        // stored type also runs through the listener.
        setOnCheckedChangeListener();

        applyButton = (Button) getViewById(ViewIds.folderApplyButton);
        setButtonClickListener();
    }

    @Override
    protected void onDestroy() {
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume puts the screen back to the stored type and drops any selection
        // that was not applied.
        loadSettings();
    }

    /**
     * ラジオボタンのLister設定.
     */
    protected void setOnCheckedChangeListener() {
        if (folderRadioGroup != null) {
            folderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Maps the checked button to a storage type; any other id, including -1 when
                    // the group has no checked button, counts as internal.
                    if (checkedId == ViewIds.internalStorageRadio) {
                        // 本体.
                        selectedIndex = ExternalStorage.STORAGE_INTERNAL;
                    } else if (checkedId == ViewIds.externalStorageRadio) {
                        // 外部ストレージ.
                        selectedIndex = ExternalStorage.STORAGE_SDCARD;
                    } else {
                        // その他は本体.
                        selectedIndex = ExternalStorage.STORAGE_INTERNAL;
                    }

                    // Keeps the apply button in step with whether the new selection differs from
                    // savedIndex.
                    if (savedIndex != selectedIndex) {
                        applyButton.setEnabled(true);
                    } else {
                        applyButton.setEnabled(false);
                    }
                }
            });
        }
    }
}
