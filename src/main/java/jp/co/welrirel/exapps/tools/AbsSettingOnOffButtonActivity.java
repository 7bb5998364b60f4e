/*
 * Base screen for one on/off setting shown as a slider; subclasses read and write the value
 * through isVibrationOn and setVibrationOn and supply the summary text. onResume loads the stored
 * value into the slider and remembers it as previousValue. Slider changes arrive in
 * onStateChanged, which writes them; on failure it shows an error dialog whose button or dismissal
 * returns the slider to previousValue. Pressing back writes any unsaved slider state once more,
 * then sets ignoreChanges so later slider events are dropped until onResume clears it.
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
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

public abstract class AbsSettingOnOffButtonActivity extends BookSettingActivity implements SliderCheckBox.StateChangeListener{

    /**
     * The tag is static, so one value is shared by every subclass.
     */
    protected static String logTag = "???";

    private SliderCheckBox  vibrationSlider;
    private TextView        statusText;
    private AlertDialog     dialog;
    /**
     * Set when a write fails with SQLiteFullException so the next dialog shows the storage-full
     * message; it is cleared after each dialog.
     */
    private boolean         vibrationError;

    /**
     * Holds the last value known to be stored; both dialog exits reset the slider to it.
     */
    private boolean previousValue = true;
    /**
     * Becomes true after back is pressed, which makes onStateChanged return early until onResume
     * resets it.
     */
    private boolean ignoreChanges = false;

    abstract boolean setVibrationOn(boolean onOffControl);
    abstract boolean isVibrationOn();
    abstract String getSummaryText();

    /**
     * Builds the non-cancelable error dialog without a message; each caller sets the message
     * before show. The positive button and any dismissal both put the slider back to
     * previousValue, so a failed write leaves the slider showing the stored value.
     */
    private android.app.AlertDialog createDialog(){
        android.app.AlertDialog d =  new CommonDialogs.CommonDialogBuilder(AbsSettingOnOffButtonActivity.this)
        .setTitle(getString(ResourceIds.StringIds.error_dialog_title))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(getString(ResourceIds.StringIds.dialog_positive),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int whichButton) {
                vibrationSlider.setChecked(previousValue);
            }
        })
        .setCancelable(false)
        .create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                vibrationSlider.setChecked(previousValue);
            }
        });
        return d;
    }

    /* (非 Javadoc)
     * @see jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(ResourceIds.LayoutIds.setting_on_off);

        // The layout must be set by setBody first, otherwise these lookups have no views to find.
        vibrationSlider = (SliderCheckBox) getViewById(ResourceIds.ViewIds.setting_slider);
        vibrationSlider.setOnSeekBarChangeListener(this);
        statusText = (TextView) getViewById(ResourceIds.ViewIds.setting_summary);
        statusText.setText(getSummaryText());
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = null;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // If reading throws, the value stays true, so the slider shows on and previousValue
        // becomes true.
        boolean value  = true;
        try {
            // バイブレーション検査フラグ取得
            value = isVibrationOn();
        } catch (final SQLiteFullException se) {
            // The dialog is created lazily and reused; this call replaces any earlier message with
            // the storage-full text.
            if (dialog == null) {
                dialog = createDialog();
            }
            dialog.setMessage(getString(ResourceIds.StringIds.storage_full_message));
            dialog.show();
            Logger.logErrorWithThrowable(logTag, se, "KJFBookViewSetting.getVibration(),"
                    + "Exception");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(logTag, e, "KJFBookViewSetting.getVibration(),Exception");
        }
        Logger.logInfo(logTag, "Call KJFBookViewSetting.getVibration()" + ", Return:", value);

        // Slider and previousValue both follow the read value, and clearing ignoreChanges lets
        // slider events be handled again after a back press.
        previousValue = value;
        vibrationSlider.setChecked(value);
        ignoreChanges = false;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // On back, any difference between the slider and the stored value is written through
        // onStateChanged before further events are blocked.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if(isVibrationOn() != vibrationSlider.isChecked()){
                    onStateChanged(vibrationSlider.isChecked());
                }
            } catch (final Exception e) {
                // onStateChanged reads the setting again and shows the error dialog if that fails.
                onStateChanged(vibrationSlider.isChecked());
            }
            // This is set only after the write above, because onStateChanged returns early while
            // ignoreChanges is true.
            ignoreChanges = true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /* 非 Javadoc)
     * @see jp.co.welrirel.exapps.tools.view.SliderCheckBox.StateChangeListener#onStateChanged(boolean)
     */
    @Override
    public void onStateChanged(boolean b) {
        boolean returnv = false;
        try{
            // バイブレーション検査フラグ取得
            if(isVibrationOn() == b){
                return ;
            }
            if(ignoreChanges){
                return ;
            }
            // returnv stays false if any step in the try throws, so every failure reaches the
            // error dialog below.
            returnv = setVibrationOn(b);
        }catch(final SQLiteFullException se){
            vibrationError = true;
            Logger.logErrorWithThrowable(logTag, se, "KJFBookViewSetting.setVibration(),"
                    + "Exception");
        }catch(final Exception se){
            Logger.logErrorWithThrowable(logTag, se, "KJFBookViewSetting.setVibration(),"
                    + "Exception");
        }
        Logger.logInfo(logTag, "Call KJFBookViewSetting.setVibration(),Param:", b,",Return:",
                returnv);
        if(!returnv){//エラーの場合
            //エラーダイアログを表示
            if (dialog == null) {
                dialog = createDialog();
            }
            if (vibrationError) {
                dialog.setMessage(getString(ResourceIds.StringIds.storage_full_message));
            } else {
                dialog.setMessage(getString(ResourceIds.StringIds.setting_failed_message));
            }
            // Reset here so the next failure chooses its message afresh.
            vibrationError = false;

            dialog.show();
        }else{//正常の場合
            // Only a successful write moves previousValue; on failure the dialog resets the slider
            // to the old value.
            previousValue = b;
        }
        return;
    }

}
