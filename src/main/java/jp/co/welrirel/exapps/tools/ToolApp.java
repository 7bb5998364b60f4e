/*
 * Top settings screen whose items, loaded from the toolSettings resource, include the manual, book
 * settings, software-update notice and service notice. Selecting one of these either opens the
 * book settings activity or writes a module name and name/value status pairs through
 * saveStatusToExStatusManagerModule. isMtd, reset in each onStart, blocks these selections and the
 * return button while true. onStart decides whether the screen was reached from SwitchApp: if so
 * it removes the two notice items and sets isFromSwitchApp so onResume skips their icons;
 * otherwise it restores removed items. onResume then sets the notice icons from pending downloads
 * and the unassigned-information count.
 */
package jp.co.welrirel.exapps.tools;

import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;

import jp.co.welrirel.appparts.commonbutton.CommonButton;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoDao;
import jp.co.welrirel.bsfw.serversync.apis.SoftwareUpdateStore;
import jp.co.welrirel.exapps.tools.sharp.common.BookPreferenceActivity;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.util.SdCardStateMonitor;

import app.log.Logger;

/***********************************************************************
 * メインクラス <BR>
 * 本クラスは、ツールアプリのメインクラスです。
 * <p>
 * 処理概要
 * </p><ul>
 * <li>・各設定の表示／変更を行います。</li>
 * </ul>
 *
 */
public class ToolApp
			extends	BookPreferenceActivity {

	/** ログタグ */
	private static final String TAG = "ToolApp";
	
	/** Preference Key: マニュアル */
	private static final String MANUAL = "manual";
	
	/** Preference Key: 書籍設定 */
	private static final String BOOK_SETTINGS = "books_settings";
	
	/** Preference Key: 最新ソフトウェア更新お知らせ */
	private static final String DOWNLOAD_MANAGER = "download_manager";

	/** Preference Key: サービスお知らせ */
	private static final String SERVICE_NOTIFY = "service_notify";

	/** true : 項目選択と戻る操作を受け付けない<br>
	 *  false : 上記以外 */
 	private boolean isMtd = false;
	
 	/** true : SwitchAppからの遷移<br>
 	 * 		false: 上記以外　*/
 	private boolean isFromSwitchApp = false;
 	
 	/** true : SwitchAppからの遷移で項目を削除した */
 	private boolean isRemove = false;
 	
 	/** true : アプリが最初に起動された判別する */
 	private boolean isFirstStart = false;
 	
	/**
	 * 「最新ソフトウェア更新お知らせ」(IconPreferenceScreen)
	 */
	private IconPreferenceScreen downloadManager;
	
	/**
	 * 「サービスお知らせ」(IconPreferenceScreen)
	 */
	private IconPreferenceScreen serviceNotify;
	
	/** SCInfoのインスタンス */
	private SoftwareUpdateStore scInfo;
	
	/**
	 * コンストラクタ
	 */
	public ToolApp() {}

	/**
	 * 「最新ソフトウェア更新お知らせ」(DownloadManager)を起動します。
	 */
	private void startDownloadManager() {
        // Each row is a status name and value handed over with the module name; both flags here
        // are false.
        String[][] arrStatusDef = new String[][]{
            {"VerUpDL",		"false"},
            {"VerCheck",	"false"}
    	};

    	super.saveStatusToExStatusManagerModule("DLM",
    			arrStatusDef);
	}
	
	/**
	 * 「マニュアル」(Viewer)を起動します。
	 */
	private void startManual() {
		// The manual is requested by its content ID, with an empty marker ID.
		String[][] arrStatusDef = new String[][]{
				{"ContentID",	"MANUAL"},
				{"MarkerID",	""},
				{"VerCheck",	"false"}
		};

		super.saveStatusToExStatusManagerModule("Viewer",
				arrStatusDef);
	}
	
	/**
	 * 「サービスお知らせ」(NFY)を起動します。
	 */
	private void startServiceNotify() {
        String[][] arrStatusDef = new String[][]{
            {"VerCheck",	"false"},
            {"ContentID",	""		}
    	};

    	super.saveStatusToExStatusManagerModule("NFY",
    			arrStatusDef);
	}
	
	/* (非 Javadoc)
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the base onCreate, so the flag is already in place while that call runs.
		super.setMediaSync(true);
		super.onCreate(savedInstanceState);
		
		// Topページであることを設定
		super.setTop(true);
		
		// The two notice preferences can be looked up only after this load; onStart repeats the
		// lookup whenever it edits or reloads the screen.
		addPreferencesFromResource(ResourceIds.XmlIds.toolSettings);

		downloadManager = (IconPreferenceScreen) findPreference(DOWNLOAD_MANAGER);
		serviceNotify = (IconPreferenceScreen) findPreference(SERVICE_NOTIFY);

		// Records that the notice items are present, so a SwitchApp start may remove them once.
		isFirstStart = true;
		// 「戻る」ボタンリスナー
		this.getButtonBar().setOnReturnClickListener(new CommonButton.ReturnClickListener() {
			@Override
			public void onReturnClick(Bundle b) {
				// Ignored while isMtd is true.
				if(!isMtd){
					back(); 		// 前画面へ戻る
				}
			}
		});
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Android2.0以上のバージョンでは、バックキーが押された場合、
		// 全画面を終了する。
		if (getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.ECLAIR) {
			// Only a tracked, uncancelled, non-repeated back release counts, so a long press or a
			// canceled key goes to the base handler. For targets at ECLAIR (API level 5) or later,
			// it closes every preference screen at once with the closing animation and consumes
			// the event.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.isTracking()
					&& !event.isCanceled()
					&& event.getRepeatCount() == 0) {
				
				BookPreferenceActivity.finishAll();
				this.overridePendingTransition(0, ResourceIds.AnimationIds.closeExit);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	

	/**
	 * アクティビティが一時中断的な状態にある時に呼び出されます。
	 */
	protected void onPause() {
		super.onPause();
	}	
	
	/**
	 * 設定項目が選択されたときに呼び出されます。
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Each known key acts only when isMtd is false. Otherwise, and for any other key, this
		// returns false without acting.
		if (BOOK_SETTINGS.equals(preference.getKey())) {
			// 書籍設定 選択した場合
			// グローバルフラグのFromSwitchAppを判別して、書籍設定画面にIntentする
			
			if(!isMtd){
			Intent intent = preference.getIntent();
			if (isFromSwitchApp) {
				// Passes on to the book settings screen that this one was reached from SwitchApp.
				intent.putExtra("FromSwitchApp", true);
			}
			
			startActivity(intent);
			// 画面オープンアニメーション
			overridePendingTransition(ResourceIds.AnimationIds.openEnter, ResourceIds.AnimationIds.openExit);
			return true;
			}else{
				return false;
			}
		} else if (DOWNLOAD_MANAGER.equals(preference.getKey())) {
			// 「最新ソフトウェア更新お知らせ」を選択した場合
			if(!isMtd){
				startDownloadManager();
				return true;
			}else{
				return false;
			}
		} else if (SERVICE_NOTIFY.equals(preference.getKey())) {
			// 「サービスお知らせ」を選択した場合
			if(!isMtd){
				startServiceNotify();
				return true;
			}else{
				return false;
			}
		} else if (MANUAL.equals(preference.getKey())) {
			if(!isMtd){
				startManual();
				return true;
			}else{
				return false;
			}
		} else {
			return false;
		}
	}
	
	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		
		// Pairs with setVisible(false) in onStop.
		setVisible(true);
		super.onResume();
		//SDカードの状態が変化した場合は処理しない
		 if(SdCardStateMonitor.isSdCardStateChanged()){
			 return;
		 }
			
		scInfo = new SoftwareUpdateStore(this);

		if( ! isFromSwitchApp ){
			//「最新ソフトウェア更新お知らせ」の表示を処理する。
			boolean isDlm = false;
			
			try{
				// If this fails, isDlm stays false and the update icon is hidden.
				isDlm = scInfo.hasPendingDownload();
				Logger.logInfo(TAG, "Call SCInfo.hasDlmNotification,Return:", String.valueOf(isDlm));
			}catch(Exception e){
				Logger.logErrorWithThrowable(TAG, e, "Call SCInfo.hasDlmNotification,Exception");
			}

			if( isDlm ){
				downloadManager.setIconVisible(true);
			}else{
				downloadManager.setIconVisible(false);
			}
		
		
			int cnt = 0;

			//KJFInformationTableAccessから未読情報を取得する。
			try{
				// Any failure leaves cnt at 0, which hides the notice icon. The storage-full case
				// is only logged, like any other exception.
				cnt = InfoDao.countUnassigned(this);
				Logger.logInfo(TAG, "Call KJFInformationTableAccess.getUnreadCount(this),", "Return:", String.valueOf(cnt));
				
			}catch(SQLiteFullException e){
				Logger.logErrorWithThrowable(TAG, e, "Call KJFInformationTableAccess.getUnreadCount(this),Exception");
				
			}catch(Exception e){
				Logger.logErrorWithThrowable(TAG, e, "Call KJFInformationTableAccess.getUnreadCount(this),Exception");
			}	
			//「サービスお知らせ」の表示を処理する。
			if( cnt > 0 ){
				serviceNotify.setIconVisible(true);
			}else{
				serviceNotify.setIconVisible(false);
			}
		}		

	}
	
	/**
	 * アクティビティが表示される時に呼び出されます。
	 */
	protected void onStart() {
		super.onStart();
		
		// Both the base flag and isFromSwitchApp are cleared first. They are set again below only
		// when this start comes from SwitchApp.
		super.setStartFromSwitchApp(false);
		isFromSwitchApp = false;
		//ListView表示
		super.getSListView().setVisibility(View.VISIBLE);
		
		//画面タイトルを表示する
		super.getButtonBar().setTextIndicator(this.getTitle());
		
		//		 SwitchAppからの遷移の場合、
		//		 onResumeで各お知らせの情報を取得しない
		if(super.isFromSwitchApp()){
			super.setStartFromSwitchApp(true);
			
			// 両方のお知らせ項目を削除する
			if(isFirstStart){
				// Removal happens only while the items are loaded. isFirstStart becomes false
				// afterwards, so a repeated SwitchApp start does not try to remove them again.
				PreferenceGroup group = this.getPreferenceScreen();
				downloadManager = (IconPreferenceScreen) findPreference(DOWNLOAD_MANAGER);
				serviceNotify = (IconPreferenceScreen) findPreference(SERVICE_NOTIFY);
				group.removePreference(downloadManager);
				group.removePreference(serviceNotify);
			}
			isFromSwitchApp = true;
			isRemove = true;
			isFirstStart = false;
		}else if(isRemove){
			// 削除した項目を元に戻す
			getPreferenceScreen().removeAll();
			addPreferencesFromResource(ResourceIds.XmlIds.toolSettings);
			downloadManager = (IconPreferenceScreen) findPreference(DOWNLOAD_MANAGER);
			serviceNotify = (IconPreferenceScreen) findPreference(SERVICE_NOTIFY);
			isFirstStart = true;
		}
		isMtd = false;		
	}
	
	/**
	 * 画面表示しなくなったときに呼び出されます。
	 */
	protected void onStop() {
		super.onStop();
		setVisible(false);
		
		
	}
}
// EOF
