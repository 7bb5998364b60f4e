/*
 * Shows the app's current version name with a label, and a fixed comment text. onCreate loads the
 * layout, initControl finds the two text views and sets the comment, then setVersion formats the
 * version into the version view. That order matters because setVersion writes to the view that
 * initControl looks up.
 */
package jp.co.welrirel.exapps.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

/**
 * バージョン情報表示画面
 *
 */
public class VersionUpActivity extends BookSettingActivity implements
		View.OnClickListener {

	/** Logタグ */
	private static final String TAG = "VersionUpActivity";

	/** 現在のバージョン */
	private TextView mCurrentVersionTextView = null;
	/** コメント表示用TextView */
	private TextView mViewComment = null;

	/**
	 * コンストラクタ
	 */
	public VersionUpActivity() {
	}
	
	/**
	 * アプリケーションのバージョン名を返します。
	 *
	 * @param context アプリケーションのコンテキスト
	 * @param clazz バージョン名を取得するパッケージのクラス
	 * @return バージョン、取得できない場合は null
	 */
	public static String getVersionName(Context context,
			Class<VersionUpActivity> clazz) {
		try {
			// A ComponentName built from a context takes the context's package name, so the
			// package queried is the caller's own. Flag 0 asks only for basic package info, which
			// includes versionName.
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					new ComponentName(context, clazz).getPackageName(), 0);

			Logger.logInfo(TAG, "getVersionName()--pinfo:", pinfo);
			return pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logErrorWithThrowable(TAG, e, "getVersionName(),Exception");
			return null;
		}
	}

	/**
	 * コントロールの初期化.
	 */
	private void initControl() {
		// 現在のバージョン
		mCurrentVersionTextView = (TextView) getViewById(ResourceIds.ViewIds.currentVersion);
		// コメント表示用TextView
		mViewComment = (TextView) getViewById(ResourceIds.ViewIds.comment);
		mViewComment.setText(getString(ResourceIds.StringIds.versionUpComment));
	}

	/**
	 * バージョンを取得して設定する.
	 */
	private void setVersion() {

		// バージョンを取得
		String version = getVersionName(this, VersionUpActivity.class);

		// The version name and the label are the format arguments of the currentVersionFormat
		// string.
		mCurrentVersionTextView.setText(getString(ResourceIds.StringIds.currentVersionFormat,
				version,// 現在のバージョン
				getString(ResourceIds.StringIds.currentVersionLabel)
				));
		// 選択状態にする
		mCurrentVersionTextView.setSelected(true);
		mCurrentVersionTextView.setFocusable(true);
	}

	/* ****************************************************************** */
	/* ライフサイクル */
	/* ****************************************************************** */

	/**
	 * 画面生成時に呼び出されます。
	 * <p>
	 * 本メソッドは、バージョン情報画面を表示します。
	 *
	 * @param savedInstanceState
	 *            保存された状態
	 */
	public void onCreate(Bundle savedInstanceState) {
		// 親クラスのonCreate()メソッドを呼び出します。
		super.onCreate(savedInstanceState);
		// コンテンツ領域にバージョン情報の設定画面を設定します。
		setBody(ResourceIds.LayoutIds.versionUp);

		// コントロールの初期化
		initControl();
		// バージョンを取得して設定する
		setVersion();
	}

	/**
	 * アクティビティ終了時に呼び出されます。
	 */
	protected void onDestroy() {

		super.onDestroy();

	}

	/**
	 * アクティビティが一時中断的な状態にある時に呼び出されます。
	 */
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * アクティビティのインスタンスを復帰します。
	 */
	protected void onResume() {
		super.onResume();
	}

	/** クリックイベント */
	@Override
	public void onClick(View v) {
	}

}
