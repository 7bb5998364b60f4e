/*
 * Launches DeskApp in a new task each time it starts, passing RegistDialog set to "on" and a
 * second intent under the key "next", then finishes itself.
 */
package jp.co.welrirel.stp.etp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.co.welrirel.bsfw.utils.ErrorLogger;
import jp.co.welrirel.exapps.deskapp.BaseActivity;

public class GalapagosStore extends BaseActivity {
	private final String TAG = "GalapagosStore";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 	ErrorLogger.logInfo(TAG, "onCreate");
	 }

	 @Override
	 public void onNewIntent(Intent intent) {
		 super.onNewIntent(intent);
		 ErrorLogger.logInfo(TAG, "onNewIntent");
		 setIntent(intent);
	 }

	 @Override
	 public void onStart() {
		 super.onStart();
		 ErrorLogger.logInfo(TAG, "onStart");
		 Intent intent = new Intent(Intent.ACTION_MAIN);
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 intent.setClassName(getApplicationContext(), "jp.co.welrirel.exapps.deskapp.DeskApp");
		 intent.putExtra("RegistDialog","on");
		 String uriString = "jump://storeapp?url=";
		 Intent nextIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(uriString));
		 nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 intent.putExtra("next", nextIntent);
		 // Started from this activity, not from the application context as GalapagosAP does.
		 startActivity(intent);
		 finish();
	 }
 

}
