/*
 * Shows a slider switch bound to the server sync setting held by ServerSyncApi2. onResume reads
 * the setting, falling back to true when the read throws, and stores it in syncEnabled and in the
 * slider. onStateChanged is fired by the slider and by onKeyUp for Back; it writes a state that
 * differs from the server unless ignoreStateChanges is set, and on failure turns the slider back
 * to syncEnabled. Back pushes any pending difference and then sets the flag, so later events are
 * dropped until the next onResume.
 */
package jp.co.welrirel.exapps.tools;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import app.log.Logger;
import jp.co.welrirel.bsfw.serversync.apis.ServerSyncApi2;
import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.exapps.tools.view.SliderCheckBox;
import jp.co.welrirel.util.R;

public class ServerSync extends BookSettingActivity implements SliderCheckBox.StateChangeListener {

    private static final String TAG = "ServerSync";

    private SliderCheckBox syncCheckBox;
    
    private ServerSyncApi2 serverSyncApi;
    
    private boolean syncEnabled = false;
    
    private TextView statusText;

    /** 各種変更を無視するフラグ. */
    private boolean ignoreStateChanges = false;
    
    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        
        super.onCreate( savedInstanceState );
        
        setBody( R.layout.server_sync );
        
        this.syncCheckBox = (SliderCheckBox) this.getViewById( R.id.server_sync_checkbox );
        // This activity is the slider's listener, so each change lands in onStateChanged.
        this.syncCheckBox.setOnSeekBarChangeListener( this );
        
        this.statusText = (TextView)this.getViewById( R.id.server_sync_status_text );
        this.statusText.setText( R.string.server_sync_description );
        
        this.serverSyncApi = new ServerSyncApi2( this );
        
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            
            // If the slider differs from the server when Back is released, the change is written
            // now, before the flag below blocks further writes.
            if ( this.serverSyncApi.getStatus() != this.syncCheckBox.isChecked() ) {
                this.onStateChanged( this.syncCheckBox.isChecked() );
            }
            
            this.ignoreStateChanges = true;

        }
        return super.onKeyUp( keyCode, event );
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        
        super.onResume();
        
        // Stays true if getStatus throws, so a failed read shows sync as on.
        boolean result = true;
        try {
            result = this.serverSyncApi.getStatus();
        }
        catch (Exception e) {
            
            Logger.logErrorWithThrowable( TAG, e, "SCServerSyncApi.getServerSyncStatus(),Exception:" );
        }
        
        Logger.logInfo( TAG, "Call SCServerSyncApi.getServerSyncStatus(), Return:", String.valueOf( result ) );
        this.syncEnabled = result;
        this.syncCheckBox.setChecked( result );
        
        this.ignoreStateChanges = false;
        
    }
        
    /* (非 Javadoc)
     * @see jp.co.welrirel.exapps.tools.view.SliderCheckBox.StateChangeListener#onStateChanged(boolean)
     */
    @Override
    public void onStateChanged( boolean checkState ) {
        
        int result = 0;

        try {

            // Nothing to do when the server already holds this state; this read is also inside the
            // try, so a throw is treated as a failure.
            if ( this.serverSyncApi.getStatus() == checkState ) {
                return;
            }
            
            // Checked after the server read, so a state that already matches returns first either
            // way.
            if ( this.ignoreStateChanges ) { 
                return;
            }

            result = this.serverSyncApi.setStatus( checkState );
            Logger.logInfo( TAG, "Call SCServerSyncApi.setServerSyncStatus(),Param:", String.valueOf( checkState ), ",Return:", String.valueOf( result ) );

        }
        catch (Exception e) {

            Logger.logErrorWithThrowable( TAG, e, "SCServerSyncApi.setServerSyncStatus,Exception:" );
            // Any exception from reading or writing is mapped to -1 so that it takes the failure
            // path.
            result = -1;
        }

        if ( result != 0 ) {
            Logger.logDebug( TAG,"SCServerSyncApi.setServerSyncStatus() failed, Return:", String.valueOf( result ) );
                        
            // Example: syncEnabled is true, the user slides to off, and setStatus returns 1, so
            // the slider is set back to on and syncEnabled stays true.
            this.syncCheckBox.setChecked( this.syncEnabled );
            
        }
        else {
            this.syncEnabled = checkState;
        }
        
    }    

}
