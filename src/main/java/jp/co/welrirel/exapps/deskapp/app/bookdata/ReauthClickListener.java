/*
 * Handles clicks on the download error dialog: any button calls DeskApp's showReauthernation when
 * the owning callback's stored errorCode is 110001, and does nothing otherwise.
 */
package jp.co.welrirel.exapps.deskapp.app.bookdata;

import android.content.DialogInterface;

import jp.co.welrirel.exapps.deskapp.DeskApp;

class ReauthClickListener implements DialogInterface.OnClickListener {

    final ServiceCallback serviceCallback;

    ReauthClickListener(ServiceCallback owner) {
        serviceCallback = owner;
    }
 
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (serviceCallback.errorCode == 110001) {
        	((DeskApp)serviceCallback.dataLoader.context).showReauthernation();
        }
		
	}
	
}
