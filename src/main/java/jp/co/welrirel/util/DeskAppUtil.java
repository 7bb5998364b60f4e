/*
 * Static helpers for a book/desk app. They open URLs in a browser activity picked by package,
 * class name and default status, and build share, store-search, PDF and dated-edition intents.
 * They keep two hide flags in one private SharedPreferences file, check device specs, models and
 * downloadability, and rebuild font files from split asset pieces. Two static fields hold shared
 * state: displayMode, set by setDisplayMode and read by scaleForDisplayMode, and densityScale,
 * computed once by getDensityScale. The font helpers map database records to file paths with
 * getFontPath, so combineFontFiles and isFontFilesExists look at the same files.
 */
package jp.co.welrirel.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.provider.ContentProviderUtils;
import jp.co.welrirel.bsfw.serversync.apis.ServerTimeChecker;
import jp.co.welrirel.bsfw.serversync.DeviceInfo;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.bsfw.setting.dbaccess.SettingRecord;
import jp.co.welrirel.bsfw.utils.UrlChecker;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;
import app.log.Logger;
import config.ApiConfig;
import bsfw.client.BsfwClient;

/**
 * Has only static members and is never instantiated here, so all state lives in static fields
 * shared by every caller in the process.
 */
public class DeskAppUtil {
	/** 拡張子(zbf):PDF */
	public static final String typePdf = "PDF";
	/** 拡張子(zbf):.book */
	public static final String typeBook= ".book";
	/** gate info用Path */
	private final static String gateUrlPath = "gate/top?mode=gpapp";

    /** Default Browser パッケージ名. */
    private final static String browserPackageName       = "com.android.browser";
    /** Default Browser クラス名. */
    private final static String browserActivityName      = "com.android.browser.BrowserActivity";

    /** 表示モード：標準 */
	public static final int modeNormal = 0;
	/** 表示モード：往復電話代替デバイス */
	public static final int modeAlternate = 1;
	/** 表示モード */
	private static int displayMode = modeNormal;

	/**
	 * Log tag used by openStoreAppUrl and closeSdcardDb; the browser helpers log under their own
	 * literal tags.
	 */
	private final static String logTag = "EBookUtil";
	/** スケーリング係数算出の基準となる幅 */
	private static final float baseDensityWidth = 600.0F;
	/** すべての画面サイズで使用されるlcdc表示解像度に応じた画像のためのスケーリング係数 */
	private static float densityScale;

	/** 一意の名前 */
	private static final String prefsName = "DeskUtil";
    /** 次回ログインボタン表示外し. */
	private static final String prefKeyHideLogin = "nextHideLoginFlag";
	/** 次回フォントファイル警告メッセージ表示外し. */
	private static final String prefKeyHideFontFile = "nextHideFontFileFlag";
	/** デスクトップ壁紙のテーマID. */
	public static final String  keyDeskWallpaper = "desk_wallpaper";
	public static final String  keyWallpaperIndex = "wallpaper_index";
	/** 無効化値 */
	private final static int invalidValue   = -1;

	/** サービスレベル補助 */
	public static final int levelOne = 1;
	/**
	 * levelOne, levelTwo and levelThree are the only values getSecondLevel returns.
	 */
	public static final int levelTwo  = 2;
	public static final int levelThree= 3;

	/**
	 * These are the results of getFirstLevel; they hold the same numbers as levelOne and levelTwo,
	 * 1 and 2.
	 */
	public static final int levelFour = 1;
	public static final int levelFive = 2;
	private static final String storeAppUrlPrefix = "jump://storeapp?url=";

	/**
	 * getMimeExtension maps these MIME strings to the type constants: text and zbk give TXT, pdf
	 * gives PDF, the four xmdf variants give XMDF, dotbook gives .book.
	 */
	public static final String mimeXmdf         = "application/x-sharp-xmdf";
	public static final String mimeXmdfDict     = "application/x-sharp-xmdf-dict";
	public static final String mimeNeoXmdf      = "application/x-sharp-neo-xmdf";
	public static final String mimeNeoXmdfDict  = "application/x-sharp-neo-xmdf-dict";
	public static final String mimeText         = "text/plain";
	public static final String mimeZaurusZbk    = "application/x-zaurus-zbk";
	public static final String mimePdf          = "application/pdf";
	public static final String mimeDotBook      = "application/x-sharp-dotbook";
	public static final String typeXmdf = "XMDF";

	public static final String typeTxt = "TXT";

	/** 日時文字列パターン. */
	public static final String dateTimePattern = "yyyy/MM/dd HH:mm:ss";
    /**
     * jump で来た urlをbase browserで開く.
     * jump://storeapp?url=(url)
     * @param context Context
     * @param handler Handler
     * @param url String
     */
    public static void openStoreAppUrl(Context context, Handler handler, String url){
        // Only a URI with scheme jump and host storeapp is acted on; any other URI returns
        // silently, with no log.
        Uri uri = Uri.parse(url);
        if(uri == null) {
            Logger.logDebug(logTag, "invalid url=" + url);
            return;
        }
        String sheb = uri.getScheme();
        if("jump".equals(sheb)) {
            String host = uri.getHost();
            if("storeapp".equals(host)) {
                // The check is > 0, so "url=" must appear after position 0; only its first
                // occurrence counts.
                if(url.indexOf("url=")  >0) {
                	String jump_url =url.substring(url.indexOf("url=")+4);
                	Logger.logDebug(logTag, "jump url =", jump_url);
                	// A target that is exactly "http" is dropped before the host check.
                	if("http".equals(jump_url))return;
                	// UrlChecker.isUrlAllowed is applied to the extracted target, not to the jump
                	// URI, and a rejected target is only logged.
                	if(!UrlChecker.isUrlAllowed(context, jump_url)) {
                		Logger.logError(logTag, String.format("%s is not allowed host",jump_url));
                		return;
                	}
                    openInBaseBrowser(context, handler, Uri.parse(jump_url));
                } else {
                    Logger.logDebug(logTag, "invalid url(Not found url=)");
                }
            }
        }
    }

    /**
     * Activity へ url を送る.
     * @param context Context
     * @param handler Handler
     * @param uri Uri
     */
    public static void openInBaseBrowser(Context context, Handler handler, Uri uri){
        // インテント作成
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This first intent is used only to query the package manager; the one that is sent is
        // rebuilt below with the task flag added.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(uri);

        // インテントを発行できるアプリ (ブラウザを提供するアプリ) を検索
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 0);
        // Picks the browser. An activity matching both browserPackageName and browserActivityName
        // wins at once and ends the loop. Otherwise only activities with the browser class name in
        // another package are candidates.
        ResolveInfo target = null;
        for (ResolveInfo app : apps) {
            Logger.logDebug("openWithBaseBrowser","Package: " + app.activityInfo.packageName + ", Class: " + app.activityInfo.name + ", match=" + app.match);
            // Base Browser の場合は対象とする.
            if (app.activityInfo.packageName.equalsIgnoreCase(browserPackageName)
                    && app.activityInfo.name.equalsIgnoreCase(browserActivityName)) {
                Logger.logDebug("openWithBaseBrowser", "base browser was found.");
                target = app;
                break;
            } else
                // "com.android.browser.BrowserActivity" というクラス名を持つ Activity.
                if (app.activityInfo.name.equalsIgnoreCase(browserActivityName)) {
                    // A same-class activity that is the preferred default is taken, but a later
                    // non-default candidate with a higher match value can still replace it. Among
                    // non-defaults the highest match wins, and the first one seen wins a tie.
                    if (isDefaultBrowser(context, app)){
                        Logger.logDebug("openWithBaseBrowser", "Default browser-like activity was found: " + app.activityInfo.packageName + "/" + app.activityInfo.name);
                        target = app;
                    } else {
                        // デフォルト以外では match 値の高いものを使用する.
                        if (target == null || app.match > target.match){
                            Logger.logDebug("openWithBaseBrowser", "Browser-like activity with higher match value was found: " + app.activityInfo.packageName + "/" + app.activityInfo.name);
                            target = app;
                        }
                    }
                }
        }

        // ブラウザを開くインテントを発行
        // ターゲットが存在する場合は, 明示的に targetClass をセットする.
        intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, for
        // example an application or service context.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no candidate the intent stays implicit, so the system resolves it or shows its own
        // picker.
        if (target != null) {
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
            Logger.logDebug("openWithBaseBrowser", "Sending Intent to browser, package: "
                       + target.activityInfo.packageName + ", class: " + target.activityInfo.name);
        } else {
            Logger.logDebug("openWithBaseBrowser", "Sending implicit intent to browser-like activity");
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // base-browser が存在しない場合.
            Logger.logError("openWithBaseBrowser", "No browser-like application was found!");
            // The toast is posted through handler, so handler must belong to a thread with a
            // Looper, normally the UI thread. The failure is not reported to the caller.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    Toast.makeText(context,
                            ResourceIds.StringIds.browserNotFound,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

	/**
	 * ApplicationGate の情報を取りに行く.
	 * @param context Context
	 * @param handler Handler
	 */
	public static void launchAppGate(Context context, Handler handler) {
		// Always plain http, with the host from ApiConfig and the fixed gate path, and opened
		// through the same browser choice as openInBaseBrowser.
		String gate_url = "http://"+ApiConfig.getHost(context)+"/"+gateUrlPath;

		Logger.logDebug("LaunchAppGate", "gate_url: " + gate_url);

		openInBaseBrowser(context, handler, Uri.parse(gate_url));
	}


	/**
	 * 共有.
	 * @param context Conteaxt
	 * @param contentId String
	 */
	public static void shareBookById(Context context, String contentId){

		// An unknown contentId is only logged and nothing is shared; otherwise the stored title is
		// passed on.
		ContentItem content = ContentQueries.findContent(context, contentId);
		if (content==null) {
			/* 取得に失敗した場合 */
			Log.e("sendSNSIntent", "コンテンツIDが不正です: " + contentId);
			return;
		}

		shareBookText(context,contentId,content.getTitle());
	}

	/**
	 * 共有.
	 * @param context Conteaxt
	 * @param contentId String
	 * @param title String
	 */
	public static void shareBookText(Context context, String contentId ,String title){

		String shareMsg = "「"+title+"」\n"+"http://"+ApiConfig.getHost(context)+"/web/i?c=" + contentId + "\n" + "#COCORO_BOOKS";

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain"); // 引き渡す文字列のMIMEタイプ
		intent.putExtra(Intent.EXTRA_TITLE, "「"+title+"」");  // 件名
		intent.putExtra(Intent.EXTRA_SUBJECT, "「"+title+"」"); // 件名
		intent.putExtra(Intent.EXTRA_TEXT, shareMsg);  // 本文
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Wrapping in a chooser makes the user pick the target app each time; the NEW_TASK flag is
		// set on the inner intent.
		context.startActivity(Intent.createChooser(intent, context.getString(ResourceIds.StringIds.shareChooserTitle)));
	}

	/**
	 * 本屋さん検索.
	 * @param context Context
	 * @param contentId(作品ID)
	 */
	public static void searchBookStoreById(Context context,String contentId){
		String selectedLabelBookId=null;

		ApiConfig.getHost(context);
		ContentItem content = ContentQueries.findContent(context, contentId);
		if (content==null) {
			/* 取得に失敗した場合 */
			Log.e("sendSNSIntent", "コンテンツIDが不正です: " + contentId);
			return;
		}
		// Either value may be null or empty here; openStoreSearch decides which one is used or
		// whether the search is abandoned.
		selectedLabelBookId=content.getLabelBookId();
		String labelName=content.getLabelName();

		openStoreSearch(context,selectedLabelBookId, labelName);

	}

	/**
	 * ストア検索.
	 * @param context Context
	 * @param selectedLabelBookId String
	 * @param labelName String
	 */
	public static void openStoreSearch(Context context, String selectedLabelBookId, String labelName) {
		// The store URL is wrapped in storeAppUrlPrefix, so the resulting jump URI is the form
		// that openStoreAppUrl later unwraps.
		String uri = storeAppUrlPrefix+"http://"+ApiConfig.getHost(context)+"/"+"device/book/search/result?";
		boolean isSelBookId=false;
		boolean isLabelName=false;

		Intent intent = new Intent(Intent.ACTION_VIEW);

		// Null and "" are treated the same; the book id wins whenever it is present, and the label
		// name is only a fallback.
		if(selectedLabelBookId!=null&&!selectedLabelBookId.equals("")) isSelBookId=true;
		if(labelName!=null&&!labelName.equals("")) isLabelName=true;

		// 優先、作品id
		if (isSelBookId) {
			// "&" is first replaced by "%26" and then Uri.encode escapes the "%", so "a&b" becomes
			// "a%2526b" in the URI.
			uri = uri + "sw="+ Uri.encode(selectedLabelBookId.replace("&", "%26"));
		} else {
			if( isLabelName){
				// Commas become spaces before encoding: label "A,B" becomes "A B", then "A%20B". A
				// toast tells the user the search used the label name.
				uri = uri + "sw="+ Uri.encode(labelName.replace(",", " ").replace("&","%26"));
				DialogUtil.showToast(context,ResourceIds.StringIds.searchByLabelName);
			} else {
				/* 検索ワード無しなら中断　混乱防止*/
				DialogUtil.showToast(context,ResourceIds.StringIds.noSearchWord);
				return;
			}
		}
		// The res parameter is appended as "%26res=false", not with a plain "&".
		uri = uri + "%26res="+"false";

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(uri));
		context.startActivity(intent);
	}

	/**
	 * TextView にセットするため、テキストを最大文字数で切り捨て表示する.
	 * @param view TextView
	 * @param text セットしたい文字列
	 * @param maxLength 最大文字数
	 */
	public static void setTruncatedText(TextView view, String text, int maxLength) {
		// maxLength is a character count; the cut is made on UTF-16 units. A null
		// text clears the view.
		if (text != null) {
			if (text.length() > maxLength)
				text = text.substring(0, maxLength);
		} else
			text = "";

		view.setText(text);
	}

    /**
     * デスクトップ文字フォントの警告メッセージを表示しない。
     * 次回起動後も表示しない。
     * @param context Context
     * @param isHide 表示しない?
     */
	public static void setHideFontFileFlag(Context context, boolean isHide) {
		// commit writes synchronously and its boolean result is ignored; isFontFileHidden reads
		// this key back from the same "DeskUtil" file.
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefKeyHideFontFile, isHide);
		editor.commit();
	}

    /**
     * デスクトップログインボタンを表示しない。
     * 次回起動後も表示しない。
     * @param context Context
     * @param isHide 表示しない?
     */
	public static void setHideLoginFlag(Context context, boolean isHide) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefKeyHideLogin, isHide);
		editor.commit();
	}

	/**
	 * 表示モードを指定する.
	 * @param mode 表示モード
	 */
	public static void setDisplayMode(int mode) {
		// Values other than modeNormal and modeAlternate are ignored, and the previous mode stays
		// in effect for scaleForDisplayMode.
		if (mode == modeNormal || mode == modeAlternate) {
			displayMode = mode;
		}
	}

	/**
	 * Activity 用の PendingIntent を作成する.
	 * 指定されたフラグに PendingIntent.FLAG_IMMUTABLE を常に付与する.
	 * @param context Context
	 * @param requestCode リクエストコード
	 * @param launchIntent 起動するIntent
	 * @param flags フラグ
	 * @return PendingIntent
	 */
	public static PendingIntent getActivityPendingIntent(Context context,
			int requestCode, Intent launchIntent, int flags) {

		// FLAG_IMMUTABLE is OR-ed into the caller's flags, so callers cannot opt out of it through
		// this helper.
		return PendingIntent
				.getActivity(context, requestCode, launchIntent, flags|PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Broadcast 用の PendingIntent を作成する.
	 * 指定されたフラグに PendingIntent.FLAG_IMMUTABLE を常に付与する.
	 * @param context Context
	 * @param requestCode リクエストコード
	 * @param launchIntent 送信するIntent
	 * @param flags フラグ
	 * @return PendingIntent
	 */
	public static PendingIntent getBroadcastPendingIntent(Context context,
			int requestCode, Intent launchIntent, int flags) {

		return PendingIntent
				.getBroadcast(context, requestCode, launchIntent, flags|PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * ある日付に対して、x時間を足す.
	 * @param date Date
	 * @param value int
	 * @return Date
	 */
	public static Date addHours(Date date, int value){

		// Uses the default time zone; the add rolls over days, so 00:30 with value -1 gives 23:30
		// on the previous day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.HOUR_OF_DAY, value);
		return calendar.getTime();
	}

	/**
	 * 必須要件に対する端末のスペックをチェックします。
	 * 1. 画面サイズ: 縦横を比べ、狭いほうで１辺480px、広い方で780px未満だとNG
	 * 2. 最大ヒープサイズ: 24576KB(24MB)未満だとNG
	 * 3. 外部ストレージ: パスが取得できないとNG
	 * 4. AndroidID: 取得できないとNG
	 * 5. ハードウェア: Goldfishだとエミュレータなんで。
	 * 6. デバイス/モデル: generic または google_sdk だとNG
	 * @param context Context
	 * @return 合格の場合 true.
	 */
	public static boolean checkDeviceSpec(Context context) {
		// context must be an Activity; any other Context throws ClassCastException here. Checks
		// run in order and the first failure returns false.
		WindowManager wm=((Activity)context).getWindowManager();
		Display disp=wm.getDefaultDisplay();
		DisplayMetrics dm=new DisplayMetrics();
		disp.getMetrics(dm);
		int width=dm.widthPixels;
		int height=dm.heightPixels;
		// h is the short side and l the long side: 800x480 in either orientation passes (h=480,
		// l=800), while 760x480 fails on the long side.
		int h=width<height?width:height;
		int l=width>height?width:height;
		/* 大きい方がLから780以上だし小さい方がHから480以上か */
		if (h < 480 || l < 780) {
			Logger.logDebug("checkDeviceSpec", "DisplaySize fail");
			return false;
		}
		// maxMemory is in bytes, so the threshold is 24*1024*1024 = 25165824 bytes.
		Runtime runtime=Runtime.getRuntime();
		/* ヒープサイズが24MB未満もだめ */
		if (runtime.maxMemory()<24*1024*1024) {
			Logger.logDebug("checkDeviceSpec", "VMheepSize fail : " + runtime.maxMemory());
			return false;
		}

		/* SDカードがないとだめ */
		String sdcard=Environment.getExternalStorageDirectory().toString();
		// Any non-empty external storage path passes; the path is not checked to exist or be
		// writable.
		if(sdcard==null || sdcard.equals("")) {
			Logger.logDebug("checkDeviceSpec", "NoStrage fail");
			return false;
		}

		// The false argument is passed through to DeviceInfo.getAndroidId; only a null id fails
		// the check.
		final String aid = DeviceInfo.getAndroidId(context, false);
		if (aid == null) {
			Logger.logDebug("checkDeviceSpec", "AndroidID is null fail");
			return false;
		}
		Logger.logDebug("checkDeviceSpec", "AndroidID : " + aid);

		// emulatorチェック
		try{
			FileReader fr=null;
			// If /proc/cpuinfo cannot be opened or read, the device fails the spec check just as
			// an emulator would.
			fr=new FileReader("/proc/cpuinfo");
			BufferedReader br=null;
			br=new BufferedReader(fr);
			String s;
			while((s = br.readLine()) != null){
				// Splitting on single spaces turns "Hardware\t: Goldfish" into ["Hardware\t:",
				// "Goldfish"], so words[0] starts with Hardware and words[1] is compared exactly.
				String[] words=s.split(" ");
				if(words.length<2) continue;
				if(words[0].startsWith("Hardware")){
					if(words[1].equals("Goldfish")){
						Logger.logDebug("checkDeviceSpec", "/proc/cpuinfo Hardware=Goldfish");
						return false;
					}
				}
			}
		}catch(java.io.FileNotFoundException e){
			// A missing or unreadable /proc/cpuinfo counts as a failed spec, not as a pass.
			e.printStackTrace();
			Logger.logDebug("checkDeviceSpec", "/proc/cpuinfo FileNotFoundException");
			return false;
		}catch(java.io.IOException e){
			Logger.logDebug("checkDeviceSpec", "/proc/cpuinfo FileIoException");
			e.printStackTrace();
			return false;
		}
		// The final checks compare exact, case-sensitive build values.
		if(Build.DEVICE.equals("generic") || Build.MODEL.equals("google_sdk")){
			Logger.logDebug("checkDeviceSpec", "DEVICE=generic or MODEL=google_sdk");
			return false;
		}

		/* とおりました*/
		return true;
	}

	/**
	 * デスクトップ上でログインボタンを表示可能かどうか.
	 * @param context Context
	 * @return false:ステータスが0もしくはログインボタンを表示しない
	 */
	public static boolean shouldShowLogin(Context context) {
		// Login shows only when queryStatus returns non-zero and the hide flag set by
		// setHideLoginFlag is false or absent.
		int status = BsfwClient.queryStatus(context);
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
		return  ((status != 0) &&
					!prefs.getBoolean(prefKeyHideLogin, false));
	}

    /**
     * 特定のモデルしか対応してないかチェックします
     * @param context Context
     * @return 対応してない場合, false.
     */
	public static boolean checkModelInList(Context context){
		String myModel = "";
		try{
			myModel = Build.MODEL;
			Logger.logInfo("INIT","model:"+myModel);
		} catch(SecurityException e){
			Logger.logErrorWithThrowable("checkModelInfo", e,
					"a error heppen when get the mobile phone model" );
		}

		// Returns true only on an exact, case-sensitive match of Build.MODEL against the
		// supportedModels array resource.
		String[]  modellist= context.getResources().getStringArray(ResourceIds.ArrayIds.supportedModels);
		if (modellist != null){
			for (int i=0;i<modellist.length;i++){
				if (myModel.equals(modellist[i]))
					return true;
			}
		}

		return false;
	}

	/**
	 * close db in sdcard.
	 * @param context Context
	 */
	public static void closeSdcardDb(Context context) {
		Logger.logDebug(logTag,
					"Thread: " +
					Thread.currentThread().getName()
					+ " Close db in sdcard.");
		try {
			// The release signal is sent as an insert with empty values on the provider's
			// APP_URI/release path. Only SQLiteFullException is caught; other exceptions reach the
			// caller.
			Uri closeDbUri = Uri.withAppendedPath(
					ContentProviderUtils.APP_URI, "release");
			context.getContentResolver().insert(closeDbUri, new ContentValues());
		} catch (SQLiteFullException e) {
			Logger.logError(logTag, e.getMessage());
		}
		Logger.logDebug(logTag,
				"Thread: " +
				Thread.currentThread().getName()
				+ " Close db in sdcard. over!");
	}

	/**
	 * check for font files exists in data/data folder.
	 * @param context Context
	 * @return  データベースに記されたすべてのフォントファイルが実際に存在する場合、true
	 */
	public static boolean isFontFilesExists(Context context ){
		// Fonts are expected in the app's internal files directory, the same directory
		// combineFontFiles writes to.
		String target_dir = context.getFilesDir().getPath();

		FontSettings fontSettings = new FontSettings(context);


		List<SettingRecord> fontlist = fontSettings.getAllFonts();
		Logger.logInfo("isFontFilesExists", "call the method \"getAllFontList\". ---return:" , fontlist);
		// A null list returns false. An empty list skips the loop and returns true.
		if(fontlist != null){
			int listSize = fontlist.size();
			for(int i=0; i<listSize; i++){
				SettingRecord f = fontlist.get(i);
				// A record with a null value has no path and is skipped, so it cannot make the
				// check fail.
				String fontPath = DeskAppUtil.getFontPath(f.getValue(), target_dir);
				if(fontPath == null){
					Logger.logDebug("isFontFilesExists", "call the method \"getFontPath\". ---return:null");
					continue;
				}

				File file = new File(fontPath);
				// The first missing file returns false at once; the remaining records are not
				// checked.
				if(!file.exists()){
					Logger.logDebug("isFontFilesExists", fontPath, "does not exist");
					return false;
				}
			}
			/* すべてのフォントファイルが存在します */
			return true;
		}else{

			Logger.logDebug("isFontFilesExists", "call the method \"getAllFontList\". ---return:null");
			return false;
		}
	}

	/**
	 * @param type MIMEタイプ
	 * @return 拡張子
	 */
	public static String getMimeExtension(String type) {
		String ext = "";

		// An unknown or null type falls through every branch and returns "". typeBook keeps its
		// leading dot, while the other results have none.
		if ( (mimeText.equals(type)) || (mimeZaurusZbk.equals(type)) ) {
			ext = typeTxt;
		} else if (mimePdf.equals(type)) {
			ext = typePdf;
		} else if ( (mimeXmdf.equals(type)) || (mimeXmdfDict.equals(type)) ||
					(mimeNeoXmdf.equals(type)) || (mimeNeoXmdfDict.equals(type)) ) {
			ext = typeXmdf;
		} else if (mimeDotBook.equals(type))  {
			ext = typeBook;
		}
		return ext;
	}

	/**
	 * ユーザ部分のサービスレベルを調べる。
	 * @param service_Level long
	 * @return 1 or 2
	 */
	public static int getFirstLevel(long service_Level){
		// Exactly one fixed value maps to levelFour; every other value, including unknown ones,
		// maps to levelFive.
		if(service_Level == 17170688L){
			return levelFour;
		}else{
			return levelFive;
		}

	}

	/**
	 * ユーザ部分のサービスレベルを調べる。
	 * @param service_Level long
	 * @return 1 or 2 or 3
	 */
	public static int getSecondLevel(long service_Level){
		// Two fixed values map to levelOne and three to levelTwo; anything else maps to
		// levelThree.
		if(service_Level == 17170432L || service_Level == 17170433L){
			return levelOne;
		} else if(service_Level == 17170434L || service_Level == 17170435L || service_Level == 17170436L){
			return levelTwo;
		} else {
			return levelThree;
		}
	}

	/**
	 * フォントのフルパスを取得する.
	 * @param fontPath String
	 * @param dir String
	 * @return テンポラリのフォントパス
	 */
	public static String getFontPath(String fontPath, String dir){
		// Keeps only the last path segment: "fonts/a.ttf" with dir D gives "D/a.ttf". A value
		// without "/" is used whole, since lastIndexOf returns -1 and the substring starts at 0.
		if(fontPath == null){
			return null;
		}
		return dir + "/" +
				fontPath.substring(fontPath.lastIndexOf("/") + 1);
	}

	/**
	 * 表示モードに応じて横幅をスケーリングする.
	 * @param originalWidth スケーリングする横幅
	 * @return スケーリングされた横幅
	 */
	public static int scaleForDisplayMode(int originalWidth) {
		// In modeNormal the width is doubled (300 gives 600); in modeAlternate it is returned
		// unchanged.
		if (displayMode == modeNormal) {
			return originalWidth * 2;
		} else {
			return originalWidth;
		}
	}



	/**
	 * すべての画面サイズで使用されるlcdc表示解像度に応じた画像のためのスケーリング係数を取得します.
	 * @param wm WindowManager
	 * @return Density scale.
	 */
	public static float getDensityScale(WindowManager wm) {
		// 0 means not computed yet. The first call with a non-null wm fixes the value for the
		// whole process, so later rotation or display changes are not reflected. A null wm before
		// that returns 0.
		if (densityScale == 0 && wm != null) {
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			// The divisor is the 600-pixel base width: 1080 px gives 1.8, and 800 px gives
			// 1.3333..., which is stored as 1.33.
			float scale = (float)dm.widthPixels / baseDensityWidth;
			BigDecimal bigDecimal = new BigDecimal(scale);
			// 四捨五入
			scale = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
			densityScale = scale;
		}
		return densityScale;
	}

	/**
	 * 不足しているフォントの警告メッセージを表示しない。次回起動後も表示しないフラグが設置されたかどうかの確認をします。
	 * @param context Context
	 * @return true:設置済
	 */
	public static boolean isFontFileHidden(Context context) {
		// Defaults to false when setHideFontFileFlag has never been called.
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
		return prefs.getBoolean(prefKeyHideFontFile, false);
	}



	/**
	 * ＰＤＦインテントを作成します。
	 * @param path String
	 * @return PDFインテントを指定してIntent
	 */
	public static Intent createPdfIntent(String path) {
		// PDFファイルを開くインテントを作成する。
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		File f = new File(path);
		Uri uri = Uri.fromFile(f);
		intent.setDataAndType(uri, mimePdf);
		return intent;
	}

	/** ResolveInfoオブジェクトが示すHTTPをハンドルするアクティビティがデフォルトブラウザかどうかを判定する.
     * @param context Context
     * @param ri ResolveInfo
     * @return デフォルト
     * */
    private static boolean isDefaultBrowser(Context context, ResolveInfo ri){
        boolean isDefaultBrowser = false;
        List<ComponentName> prefActList = new ArrayList<ComponentName>();
        List<IntentFilter> intFilList = new ArrayList<IntentFilter>();
        // The filter covers VIEW plus BROWSABLE for http and https, matching what
        // openInBaseBrowser queries.
        IntentFilter intentFil = new IntentFilter();
        intentFil.addAction(Intent.ACTION_VIEW);
        intentFil.addCategory(Intent.CATEGORY_BROWSABLE);
        intentFil.addDataScheme("http");
        intentFil.addDataScheme("https");
        intFilList.add(intentFil);
        // 登録されているインテントフィルタからhttpアクセスを処理するアクティビティのリストを取得.
        // そのリストの１番目のアクティビティがデフォルトとして登録されているアクティビティ.
        context.getPackageManager().getPreferredActivities(intFilList, prefActList, null);
        // Only the first preferred activity returned is compared, by exact package and class name;
        // with no preferences the result is false.
        if(prefActList.size() > 0){
            ComponentName prefAct = prefActList.get(0);
            if(prefAct.getPackageName().equals(ri.activityInfo.packageName)
             	&& prefAct.getClassName().equals(ri.activityInfo.name)){
            	isDefaultBrowser = true;
            }
        }
        return isDefaultBrowser;

    }

    /***
     * 単品タイトルに対するダウンロードが有効なコンテンツかどうか調べる.
     * @param context Context
     * @param cid  ContentId
     * @return Downloadable:true
     */
    public static boolean isBookDownloadable(Context  context,String cid){
        /* MANUALタイトルはダウンロードさせない */
		if(context == null || cid == null||cid.equals(""))return false;
		// These fixed content ids are never downloadable, whatever their stored state.
		if(cid.equals("MANUAL")) return false;
		/* 明鏡　国語辞書第二版はダウンロード不可にする */
		if(cid.equals("MX_MEIKYO_JP")) return false;
		/*  MX GENIUS */
		if(cid.equals("MX_GENIUS_EJ")) return false;
		if(cid.equals("MX_GENIUS_JE")) return false;

		// getContent's result is used without a null check, so cid must name stored content.
		// History states 8, 9 and 10 block the download.
		int history_state=ContentQueries.getContent(context,cid).getHistoryState();

		if(history_state==8
                 || history_state==10
                || history_state==9 ){
        	return false;
        }

		/**ダウンロード可能かどうか */
		ContentItem content =ContentQueries.findContent(context, cid);
		// findContent is also dereferenced directly; a DRM state of 4 blocks the download, and any
		// other value allows it.
		int state = content.getDrmState();

		if(state == 4){
			return false;
		}
    	return true;
    }

	/**
	 * 日付文字列が現在時刻の1時間前(GMT)より前かどうかを判定する.
	 * @param context Context
	 * @param strDate String
	 * @return 日付が有効期限を過ぎている:true.
	 */
	public static boolean isDateExpired(Context context, String strDate) {
		// Null, blank, and not-yet-synced cases all count as not expired, so content is never
		// blocked before the server time check succeeds.
		if(strDate == null) {
			return false;
		}

		if(strDate.trim().length()==0) {
			return false;
		}

		// Each call builds a new ServerTimeChecker and runs checkTime, so every call to
		// isDateExpired repeats the time check.
		if(!isServerSyncDone(context)) {
			return false;
		}

		Date now = new Date();


		// The cut-off is one hour before now, formatted in GMT with dateTimePattern.
		Date d = DeskAppUtil.addHours(now, -1);

		DateFormat df = new SimpleDateFormat(dateTimePattern);
		TimeZone tz = TimeZone.getTimeZone("Etc/GMT");
		df.setTimeZone(tz);

		String compare = df.format(d);
		// The comparison is on strings, so strDate must use the same zero-padded yyyy/MM/dd
		// HH:mm:ss form in GMT. With a 09:30:00 cut-off, 09:29:59 on the same day sorts lower and
		// is expired.
		return strDate.compareTo(compare) < 0 ? true : false;
	}

	/**
	 * 書籍データが閲覧可能かチェックします
	 * @param context Context
	 * @param data DataItem
	 * @return 常に false
	 */
	public static boolean isBookDataValid(Context context, DataItem data) {
		return false;
	}

	/**
	 * サーバー時間と同期させたたどうかチェック
	 *
	 * @param context Context
	 * @return boolean true:success/false:failure
	 */
	public static boolean isServerSyncDone(Context context) {

		// A checkTime result of 0 is success; any other code is treated as not synced.
		ServerTimeChecker telSync = new ServerTimeChecker( context );
		final int ret = telSync.checkTime();

		return (ret == 0) ? true : false;
	}

	/**
	 * NikkeiIntentを作成します。
	 * @param date String
	 * @return NikkeiIntent
	 * @throws Exception 日付文字列の形式が不正な場合
	 */
	public static Intent createNikkeiIntent(String date) throws Exception {

		// Input looks like "3月5日朝刊": month is the text before 月, day is the text between 月 and 日,
		// and the suffix follows 日. A missing separator makes substring throw.
		int monthSeparatorIndex = date.indexOf("月");
		int daySeparatorIndex = date.indexOf("日");
		String month = date.substring(0, monthSeparatorIndex);
		String day = date.substring(monthSeparatorIndex+1, daySeparatorIndex);
		String m_flag= date.substring(daySeparatorIndex+1);
		String flag="DM1";
		// Only the exact suffix 朝刊 gives DM1; any other suffix, including an empty one, gives DE1.
		if(m_flag.equals("朝刊")){
			flag="DM1";
		}else{
			flag="DE1";
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
		sdf.setTimeZone(tz);
		// Today's date is taken in Asia/Tokyo as yyyyMMdd, so the year and the comparison below
		// follow Tokyo time, not the device zone.
		String c_compareDate = sdf.format(new Date(System.currentTimeMillis()));
		Integer.parseInt(c_compareDate);
		String y=c_compareDate.substring(0,4);
		// %02d pads month and day, so "3" and "5" become "0305", and the string compares correctly
		// with the yyyyMMdd value.
		String nikkei_date=y+String.format("%02d",Integer.parseInt(month))+String.format("%02d",Integer.parseInt(day));

		// 今日より未来の日付なら前年とみなす
		if(nikkei_date.compareTo(c_compareDate)>0){
			// A month and day later than today belong to last year: "12月31日" requested in January
			// resolves to the previous year's 1231.
			int year=Integer.parseInt(y);
			year=year-1;
			y=String.valueOf(year);
			nikkei_date=y+String.format("%02d",Integer.parseInt(month))+String.format("%02d",Integer.parseInt(day));
		}
		// The result is the date followed by the edition flag, sent with a fixed package so only
		// that app can receive it.
		String uristr="nikkei://paper/"+nikkei_date+flag;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uristr));
		intent.setPackage("com.nikkei.newspaper");

		return intent;
	}

	/**
	 * 日経のURLを作成します。
	 * @param date String
	 * @return 日経のURL
	 * @throws Exception 日付文字列の形式が不正な場合
	 */
	public static String getNikkeiUrl(String date) throws Exception {

		int monthSeparatorIndex = date.indexOf("月");
		int daySeparatorIndex = date.indexOf("日");
		String month = date.substring(0, monthSeparatorIndex);
		String day = date.substring(monthSeparatorIndex+1, daySeparatorIndex);
		String m_flag= date.substring(daySeparatorIndex+1);
		String flag="DM1";
		if(m_flag.equals("朝刊")){
			flag="DM1";
		}else{
			flag="DE1";
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
		sdf.setTimeZone(tz);
		String c_compareDate = sdf.format(new Date(System.currentTimeMillis()));
		Integer.parseInt(c_compareDate);
		String y=c_compareDate.substring(0,4);
		String nikkei_date=y+String.format("%02d",Integer.parseInt(month))+String.format("%02d",Integer.parseInt(day));

		// 今日より未来の日付なら前年とみなす
		if(nikkei_date.compareTo(c_compareDate)>0){
			int year=Integer.parseInt(y);
			year=year-1;
			y=String.valueOf(year);
			nikkei_date=y+String.format("%02d",Integer.parseInt(month))+String.format("%02d",Integer.parseInt(day));
		}
		// Same date and flag derivation as the intent builder above, but appended as a date query
		// parameter to ApiConfig.getUrl().
		String uristr=ApiConfig.getUrl()+"?date="+nikkei_date+flag;

		return uristr;
	}
	/** for buffer size */
	static final int BUF_SIZE = 1024 *1024; // 1MB
	/**
	 * Split Fileをcopyする.
	 * @param assets AssetManager
	 * @param fromZipName String
	 * @param fileDir String
	 * @return copyに成功したかどうか
	 */
	private static boolean combineFile(AssetManager assets, String fromZipName, String fileDir) {
		RandomAccessFile outFile = null;
		InputStream is = null;
		// A 1 MB buffer is allocated on each call, not shared between calls.
		byte[] buffer = new byte[BUF_SIZE];

		try{
			// The last four characters of the name are dropped to get the asset folder holding the
			// pieces: "a.ttf" gives folder "a".
			String  fromZipDirName = fromZipName.substring(0,fromZipName.length()-4);
			String[] entryNames = assets.list(fromZipDirName);
			int listLength = entryNames.length;

			String filePath = fileDir + "/" + fromZipName;
			// "rw" creates the file if absent and does not truncate an existing one.
			outFile = new RandomAccessFile(filePath, "rw");



			long total = 0;
			int count = 0;
			long offset = 0;
			// Pieces are appended in the order assets.list returns them; offset is the sum of
			// bytes written so far, so each piece starts where the previous one ended.
			for(int i=0; i<listLength; i++){
				outFile.seek(offset);
				/* open stream of each file */
				is = assets.open(fromZipDirName +'/'+ entryNames[i]);
				total = 0;
				// read returns -1 at the end of a piece, which ends the loop; each piece's length
				// is added to total.
				while ( (count = is.read(buffer)) > 0) {
					outFile.write(buffer, 0, count);
					total += count;
				}
				is.close();
				offset += total;
			}

			outFile.close();

		}catch( Exception e){
			Logger.logErrorWithThrowable("combFile", e, "Exception");
			// On any exception both streams are closed where possible and false is returned; a
			// partly written output file is left in place.
			if(outFile!=null){
				try{
					outFile.close();
				}catch(IOException e1){
					Logger.logErrorWithThrowable("combFile", e, "IOException");
					return false;
				}
			}
			if(is==null){
				return false;
			}
			try{
				is.close();
			}catch(IOException e1){
				Logger.logErrorWithThrowable("combFile", e, "IOException");
			}

			return false;
		}

		return true;
	}
	/**
	 * フォントファイルを分割から結合させる.
	 * @param context Context
	 * @return 無事生成されたかどうか
	 */
	public static boolean combineFontFiles(Context context){
		// Starts true and becomes false when any single font fails, but the loop still tries the
		// remaining fonts.
		boolean combSuccess = true;
		String target_dir = context.getFilesDir().getPath();
		AssetManager assets = context.getAssets();
		FontSettings fontSettings = new FontSettings(context);


		List<SettingRecord> fontlist = fontSettings.getAllFonts();
		Logger.logInfo("combFontFiles", "call the method \"getAllFontList\". ---return:" , fontlist);

		if(fontlist != null){
			int listSize = fontlist.size();
			for(int i=0; i<listSize; i++){
				SettingRecord f = fontlist.get(i);
				String fontPath = DeskAppUtil.getFontPath(f.getValue(), target_dir);
				if(fontPath == null){
					Logger.logDebug("combFontFiles", "call the method \"getFontPath\". ---return:null");
					continue;
				}

				/* if font file exists then do nothing */
				File file = new File(fontPath);
				// Only missing fonts are rebuilt, so repeated calls do no work once every file
				// exists.
				if(file.exists()){
					continue; // do nothing
				}

				// The asset name is the file name from getFontPath, so the output lands at the
				// exact path isFontFilesExists checks.
				String fromZipName = fontPath.substring(fontPath.lastIndexOf("/")+1);
				Logger.logInfo("combFontFiles","combFile start",fromZipName);
				// A failed merge is logged and recorded in combSuccess without stopping the loop.
				if(!combineFile(assets, fromZipName, target_dir)){
					combSuccess = false;
					Logger.logDebug("combFontFiles", fromZipName, "merge error!");
				}
				Logger.logInfo("combFontFiles", "combFile end", fromZipName);

			}
		}else{
			Logger.logDebug("combFontFiles", "call the method \"getAllFontList\". ---return:null");
			return false;
		}
		return combSuccess;
	}
	/**
	 * 選択ダイアログを表示させ、ブラウザ部分を表示する.
	 * @param context Context
	 * @param mainData String
	 */
	public static void openWithChooser(Context context, String mainData){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainData));
		// MATCH_DEFAULT_ONLY lists only activities that accept the DEFAULT category for this VIEW
		// intent.
		List<ResolveInfo> reslist = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		List<Intent> initialIntentList = new ArrayList<Intent>();

		for (ResolveInfo res : reslist) {
		    Intent initialIntent = new Intent(intent);
		    // Each candidate gets a copy of the VIEW intent pinned to its package; this app's own
		    // package is skipped so it does not offer itself.
		    String packageName = res.activityInfo.packageName;

		    // 自身のアプリが Chooser に表示されないようにする
		    if ( context.getPackageName().equals( packageName ) ) {
		        continue;
		    }

		    // Intent が渡るアプリを指定
		    initialIntent.setPackage(packageName);
		    // 渡すintentのリストに加える
		    initialIntentList.add(initialIntent);
		}

	    // The chooser wraps an empty Intent, so the choices come from EXTRA_INITIAL_INTENTS, each
	    // already pinned to one package.
	    Intent chooserIntent = Intent.createChooser(new Intent(), "ブラウザで開く");
	        // 指定したintentのリストを元のintentに付け加える
	        chooserIntent.putExtra(
	        Intent.EXTRA_INITIAL_INTENTS,
	       // Parcelable配列に変換して渡す
	        initialIntentList.toArray(new Parcelable[0])
	     );

	     // No NEW_TASK flag is set on the chooser, so context should be an Activity for this start
	     // to succeed.
	     context.startActivity(chooserIntent);
	}

}
