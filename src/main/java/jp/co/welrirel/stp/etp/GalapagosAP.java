/*
 * Acts as a pass-through launcher: each time it starts, it opens DeskApp in a new task with the
 * extra RegistDialog set to "on" and then finishes itself, while its other lifecycle callbacks
 * only log.
 */
package jp.co.welrirel.stp.etp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class GalapagosAP extends Activity {
	private final String TAG = "GalapagosAP";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 	ErrorLogger.logInfo(TAG, "onCreate");
	 }

	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 ErrorLogger.logInfo(TAG, "onDestory");
	 }

	 @Override
	 public void onNewIntent(Intent intent) {
		 super.onNewIntent(intent);
		 ErrorLogger.logInfo(TAG, "onNewIntent");
		 // Replaces the stored intent so that later getIntent calls see the newest intent, not the
		 // one that created the activity.
		 setIntent(intent);
	 }

	 @Override
	 public void onPause() {
		 super.onPause();
		 ErrorLogger.logInfo(TAG, "onPause");
	 }

	 @Override
	 public void onResume() {
		 super.onResume();
		 ErrorLogger.logInfo(TAG, "onResume");
	 }

	 @Override
	 public void onStart() {
		 super.onStart();
		 ErrorLogger.logInfo(TAG, "onStart");
		 // FLAG_ACTIVITY_NEW_TASK is required because the launch goes through the application
		 // context, which is not an Activity.
		 Intent intent = new Intent(Intent.ACTION_MAIN);
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 intent.setClassName(getApplicationContext(), "jp.co.welrirel.exapps.deskapp.DeskApp");
		 intent.putExtra("RegistDialog","on");
		 getApplicationContext().startActivity(intent);
		 // Closes this activity right after the launch, so it does not stay on screen.
		 finish();
	 }

	 @Override
	 public void onStop() {
		 super.onStop();
		 ErrorLogger.logInfo(TAG, "onStop");
	 }
 

}
