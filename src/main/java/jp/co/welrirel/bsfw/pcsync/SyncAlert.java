/*
 * Shows an alert screen with one OK button. It closes itself when a finish broadcast arrives, or
 * when it is stopped while no configuration change is under way. Pressing OK calls
 * PcSyncFiles.showErrorNotification with false before finishing. The finish receiver is registered
 * in onCreate and unregistered in onDestroy, so it listens for the whole lifetime of the activity.
 */
package jp.co.welrirel.bsfw.pcsync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.exapps.deskapp.BaseActivity;
import jp.co.welrirel.util.ResourceIds;

public class SyncAlert extends BaseActivity
{
    private static final String ALERT_FINISH_ACTION = "jp.co.welrirel.bsfw.pcsync.SYNC_ALERT_FINISH";
    private static final String TAG = SyncAlert.class.getSimpleName();
    // Changing configurations recorded in onCreate, compared in onStop
    private static int initialFlags;
    /**
     * Kept so the anonymous click listener and receiver can refer to the activity itself.
     */
    final Activity activity = this;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(ResourceIds.LayoutIds.sync_alert);

        Button okButton = (Button) findViewById(ResourceIds.ViewIds.ok_button);
        okButton.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                PcSyncFiles.showErrorNotification( activity, false );
                finish();
            }
        });

        // Register broadcast receive for finish action
        IntentFilter iFilter = new IntentFilter( ALERT_FINISH_ACTION );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // RECEIVER_EXPORTED
            registerReceiver( finishReceiver, iFilter, Context.RECEIVER_EXPORTED );
        }else {
            registerReceiver( finishReceiver, iFilter );}
        // update initialFlags
        initialFlags = getChangingConfigurations();

    }

    @Override
    protected void onDestroy()
    {
        ErrorLogger.logInfo( TAG, "onDestroy process start" );
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver( finishReceiver );
    }

    @Override
    protected void onStop()
    {
        ErrorLogger.logInfo( TAG, "onStop process start" );
        super.onStop();
        // A stop while already finishing needs no decision, so only other stops reach the flag
        // comparison.
        if ( !isFinishing() )
        {
            // XOR is zero only when both masks are equal. For example, 0 in onCreate and 0 here
            // finishes the activity, while a nonzero mask here during a rotation keeps it alive.
            // The field is static, so a recreated instance overwrites the value.
            int stopFlags = getChangingConfigurations();
            ErrorLogger.logInfo( TAG, "onCreate Flags : " + initialFlags + "onStop Flags : " + stopFlags );
            // Finish when the changing configurations equal those seen in onCreate
            if ( ( initialFlags ^ stopFlags ) == 0 )
                finish();
        }
    }

    /**
     * Checks isFinishing first because the broadcast can arrive after OK or onStop has already
     * finished the activity.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            ErrorLogger.logInfo( TAG, "Received Intent :" + ALERT_FINISH_ACTION );
            if ( !activity.isFinishing() )
            {
                activity.finish();
            }
        }
    };
}
