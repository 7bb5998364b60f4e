/*
 * Handles several broadcasts by logging the intent, dispatching on its action and logging the
 * elapsed milliseconds. A USB mass storage connect, a replacement of this app's own package, or
 * the activation-completed action each call PcSyncFiles.runSync directly. When external storage is
 * mounted, the receiver first checks the sync status. A result of zero clears the error
 * notification and broadcasts the finish action that closes SyncAlert. A negative result opens the
 * alert and shows the error notification, and a positive result does neither. runSync then runs
 * for that mount.
 */
package jp.co.welrirel.bsfw.pcsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.util.AppConstants;

/**
 * Broadcast receiver for this application. Handles {@code UMS_CONNECTED},
 * {@code MEDIA_MOUNTED}, {@code PACKAGE_REPLACED} and
 * {@code ACTIVATE_COMPLETED}.
 */
public class SyncReceiver extends BroadcastReceiver
{
    private static final String TAG = SyncReceiver.class.getSimpleName();

    /**
     * Must equal the action SyncAlert listens for, or an open alert will not close after a
     * successful sync.
     */
    private static final String ALERT_FINISH_ACTION = "jp.co.welrirel.bsfw.pcsync.SYNC_ALERT_FINISH";
    private static final String ACTIVATE_COMPLETED_ACTION = "jp.co.welrirel.bsfw.ACTIVATE_COMPLETED";

    @Override
    public void onReceive( Context context, Intent intent )
    {
        long sTime = java.lang.System.currentTimeMillis();

        ErrorLogger.logInfo( TAG, "intent: " + intent.toString() );
        ErrorLogger.logInfo( TAG, "file: " + intent.getScheme() );
        ErrorLogger.logInfo( TAG, "dat:" + intent.getDataString() );
        ErrorLogger.logInfo( TAG, "dat-uri:" + intent.getData() );
        ErrorLogger.logInfo( TAG, "extra: " + intent.getExtras() );
        ErrorLogger.logInfo( TAG, "category: " + intent.getCategories() );

        if ( "android.intent.action.UMS_CONNECTED".equals( intent.getAction() ) )
        {
            PcSyncFiles.runSync( context );
        }
        else if ( Intent.ACTION_MEDIA_MOUNTED.equals( intent.getAction() ) )
        {
            // The mount URI is matched by substring against the external storage path, so any
            // mount whose data string contains that path qualifies.
            if ( intent.getDataString().contains( ExternalStorage.getExternalStorageDirectory().getAbsolutePath() ) )
            {
                int ret = PcSyncFiles.checkStatus();
                if ( ret == 0 )
                {
                    ErrorLogger.logInfo( TAG, "PCSync Success" );
                    PcSyncFiles.showErrorNotification( context, false );
                    Intent dialogIntent = new Intent( ALERT_FINISH_ACTION );
                    context.sendBroadcast( dialogIntent );
                }
                else if ( ret < 0 )
                {
                    ErrorLogger.logInfo( TAG, "PCSync Failure" );

                    PcSyncFiles.launchAlert( context );
                    PcSyncFiles.showErrorNotification( context, true );
                }

            }

            // Update handling needs the default flag to be 2 and a non-null storage path, checked
            // before contains so null is never passed. It is independent of the status branch
            // above, so one mount can trigger both.
            if ( AppConstants.getDefaultFlag() == 2 && 
                 PcSyncFiles.VerupHelper.getStoragePath() != null && intent.getDataString().contains( PcSyncFiles.VerupHelper.getStoragePath() ) )
            {
                ErrorLogger.logInfo( TAG, "process updateArea" );
                if ( PcSyncFiles.VerupHelper.hasUpdate() )
                    PcSyncFiles.VerupHelper.launchVerup( context );
                // Written whether or not an update was launched.
                PcSyncFiles.VerupHelper.writeVerupNotify( context );
            }
            // Uses the same condition as the status check, so the sync starts only after any alert
            // or notification has been handled.
            if ( intent.getDataString().contains( ExternalStorage.getExternalStorageDirectory().getAbsolutePath() ) )
            {
                PcSyncFiles.runSync( context );
            }
        }
        else if ( ( Intent.ACTION_PACKAGE_REPLACED.equals( intent.getAction() ) && intent.getDataString().contains( context.getPackageName() ) )
                || ACTIVATE_COMPLETED_ACTION.equals( intent.getAction() ) )
        {
            // Only a replace of this app's own package qualifies, because the data string must
            // contain its package name.
            PcSyncFiles.runSync( context );
        }

        long dTime = java.lang.System.currentTimeMillis() - sTime;

        ErrorLogger.logInfo( TAG, "elapsed=" + dTime );
    }

}
