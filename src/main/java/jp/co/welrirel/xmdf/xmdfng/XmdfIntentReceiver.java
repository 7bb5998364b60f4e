/*
 * Broadcast receiver for two actions: after device boot it loads the native library and preloads
 * classes through LoadLibraryHelper, and on the font-setting action it asks LoadLibraryHelper to
 * load font data. Any other action is ignored.
 */
package jp.co.welrirel.xmdf.xmdfng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.android.xmdf.LoadLibraryHelper;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;

/**
 * Intentを受信するクラスです.
 */
public class XmdfIntentReceiver extends BroadcastReceiver {
    private String logPrefix = "XmdfIntentReceiver:";
    /**
     * Custom action compared in onReceive; a match loads font data with the flag true.
     */
    private String fontSettingAction = "jp.co.welrirel.xmdf.FONT_SETTING_OUT";

    @Override 
    public void onReceive(Context context, Intent intent) { 
        // A null action matches neither equals check and is ignored.
        String action = intent.getAction(); 
        //起動時受信イベント 
        if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
            DebugLog.logVerbose(logPrefix + "onReceive BOOT_COMPLETED");
            LoadLibraryHelper.xmdfLoadLibrary();
            LoadLibraryHelper.preLoadClasses(context); 
        }else if(fontSettingAction.equals(action)){
            DebugLog.logVerbose(logPrefix + "onReceive " + fontSettingAction + ".try load font");
            LoadLibraryHelper.loadFontData(context, true);
        }
    }
}
