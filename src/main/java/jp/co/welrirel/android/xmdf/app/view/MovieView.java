/*
 * Plays one video file through a single MediaPlayer on this surface, and starts playback only when
 * four things hold at once: the surface exists, the player is prepared, the caller has asked to
 * play, and the surface size equals the video size. Surface callbacks open the file and tear it
 * down. The player's prepare and size-change callbacks record the video size, compute the target
 * view size and retry the start. start, pausePlayer and stopPlayer record a requested state that
 * tryStart checks. The playback position is kept in mVideoPosition across surface loss and
 * round-trips through a Bundle via StateData, so it can be sought after the next prepare.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import jp.co.welrirel.android.xmdf.app.MediaManager;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

/**
 * 動画再生Viewです。
 *
 */
public class MovieView extends SurfaceView {
	/** 状態保持key */
	private static final String SAVE_SATTE_KEY = "MovieViewSaveKey";
	
	/** 動画を再生している状態 */
	public static final byte STATE_START = 0;

	/** 動画を一時停止している状態 */
	public static final byte STATE_PAUSE = 1;

	/** 動画を停止している状態 */
	public static final byte STATE_STOP = 2;

	/** 再生準備してから開始するまでのウェイトタイム */
	private static int WAIT_TIME_PREPARED_TO_START = 2000;
	
	/** プレイヤー */
	private MediaPlayer mPlayer = new MediaPlayer();
	
	/** メインスレッドにアクションを送るハンドラ */
	private Handler mHandler = new Handler();
	
	/** 実行状態要求 */
	private byte mRequestState = STATE_PAUSE;
	
	/** 動画ファイル名 */
	private String mFilePath = null;
	
	/** 再生位置 */
	private int mVideoPosition = 0;
	
	/** 動画の幅 */
	private int mVideoWidth;
	
	/** 動画の高さ */
	private int mVideoHeight;
	
	/** 表示領域の幅 */
	private int mSurfaceWidth;
	
	/** 表示領域の高さ */
	private int mSurfaceHeight;
	
	/** ウィンドウの幅 */
	private int mWindowWidth;
	
	/** ウィンドウの高さ */
	private int mWindowHeight;
	
	/** 表示する映像の幅 */
	private int mTargetWidth;
	
	/** 表示領域の幅 */
	private int mDisplayWidth;
	
	/** 表示領域の高さ */
	private int mDisplayHeight;
	
	/** 表示する映像の高さ */
	private int mTargetHeight;
	
	/** アスペクト情報保持フラグ */
	private boolean mIsSaveAspect = false;
	
	/** フルスクリーン表示フラグ */
	private boolean mIsFullScreen = false;
	
	/** 動画の再生準備が完了したか */
	private boolean mIsPrepared = false;
	
	/** 表示領域の準備が完了したか */
	private boolean mIsSurfaceCreated = false;
	
	/** 動画状態変化時の処理 */
	private OnStateNotificationListener mOnStateNotificationListener = null;
	
	/** XMDFの例外処理のためのリスナー */
	private XmdfUIBase.OnXmdfExceptionListener mOnXmdfExceptionListener = null;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public MovieView(Context context) {
		super(context);
		
		// The listeners must be registered before the surface exists, because only surfaceCreated
		// opens the file.
		initialize();
	}
	
	/**
	 * 初期化
	 */
	private void initialize() {
		mPlayer.setOnPreparedListener(prepareListener);
		mPlayer.setOnCompletionListener(completionListener);
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnVideoSizeChangedListener(videoSizeChangeListener);
		getHolder().addCallback(callBack);
		// Push buffers is the surface type older Android releases need for MediaPlayer video
		// output.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// フォーカス設定
		setFocusable(true);
		setFocusableInTouchMode(true);
		// 表示領域にフォーカス
		requestFocus();
	}
	
	/**
	 * 動画をポーズします。
	 */
	private void pause() {
		// Acts only while playing, so onPause and the stored position change only on a real pause;
		// a second call leaves mVideoPosition untouched.
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
			mVideoPosition = mPlayer.getCurrentPosition();
			if (mOnStateNotificationListener != null) {
				mOnStateNotificationListener.onPause();
			}
		}
	}
	
	/**
	 * ウィンドウサイズによりアスペクト情報を変換します。
	 * @param displayWidth ウィンドウ幅
	 * @param displayHeight ウィンドウ高さ
	 */
	private void saveTargetAspect(int displayWidth, int displayHeight) {
		// ウィンドウサイズを求め、縮小比率を設定
		int tempVideoWidth = mVideoWidth;
		int tempVideoHeight = mVideoHeight;
		
		// 幅比率と高さ比率による長い方をそれぞれ画面サイズにあった
		// アスペクト情報に変換します。
		if (displayHeight * tempVideoWidth < displayWidth * tempVideoHeight) {
			// Taken when the display is relatively taller than the video would need (dh/dw > vh/vw
			// is false here), so height is the limiting side and width follows from it.
			if (displayHeight < mTargetHeight) {
				mTargetHeight = displayHeight;
			}
			// Only reached with both video dimensions nonzero, because the shown callers call
			// updateTargetSize only in that case; integer division truncates.
			mTargetWidth = mTargetHeight * tempVideoWidth / tempVideoHeight;
		} else {
			if (displayWidth < mTargetWidth) {
				mTargetWidth = displayWidth;
			}
			// Example: video 640x480 on a 480x800 display gives 480x480 from updateTargetSize;
			// 800*640 is not below 480*480, so this branch keeps width 480 and sets height
			// 480*480/640=360.
			mTargetHeight = mTargetWidth * tempVideoHeight / tempVideoWidth;
		}
	}
	
	/**
	 * ファイルオープンします。
	 */
	private void startMovie() {
		// Only surfaceCreated calls this, so a file set after the surface exists is opened only
		// when the surface is created again.
		if (mFilePath == null || !mIsSurfaceCreated) {
			return;
		}
		// Resets the player and cancels any pending timeout check, sending onStop if it was
		// playing.
		stop();
		try {
			mPlayer.reset();
			mIsPrepared = false;
			// setDataSource is legal only on an idle player, hence the reset just before it.
			mPlayer.setDataSource(mFilePath);
			mPlayer.setDisplay(getHolder());
			mPlayer.prepare();
		} catch (IllegalArgumentException e) {
			// On any failure mIsPrepared stays false, so tryStart will not start this file.
			if (mOnStateNotificationListener != null) {
				mOnStateNotificationListener.onPreparationError(e);
			} else {
				XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
			}
		} catch (IllegalStateException e) {
			if (mOnStateNotificationListener != null) {
				mOnStateNotificationListener.onPreparationError(e);
			} else {
				XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
			}
		} catch (IOException e) {
			if (mOnStateNotificationListener != null) {
				mOnStateNotificationListener.onPreparationError(e);
			} else {
				XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
			}
		}
	}

	/**
	 * 動画を停止します。
	 */
	private void stop() {
		// リセット後は再生中にならないため、リセット前の状態を保持する
		boolean wasPlaying = mPlayer.isPlaying();
		mPlayer.reset();
		if (wasPlaying) {
			if (mOnStateNotificationListener != null) {
				mOnStateNotificationListener.onStop();
			}
		}
		// Cleared so that tryStart refuses until the next onPrepared.
		mIsPrepared = false;
		// Stops a pending timeout check from reporting on a file that is no longer loaded.
		mHandler.removeCallbacks(mPlayCheckRunnable);
	}
	
	/**
	 * 動画再生を開始する。
	 * @return 開始したかどうか
	 */
	private boolean tryStart() {
		// Called from start, onPrepared, onVideoSizeChanged and surfaceChanged; whichever of them
		// makes the last condition true starts playback. The size test passes once the surface
		// takes the fixed size set in onPrepared.
		if (mIsPrepared && !mPlayer.isPlaying() && mRequestState == STATE_START && mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight) {
			reloadVolume();
			mPlayer.start();
			if (mOnStateNotificationListener != null) {
				mOnStateNotificationListener.onStart();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 映像サイズを更新します。
	 */
	private void updateTargetSize() {
		// Zero makes onMeasure report 1x1 until a size is known.
		mTargetWidth = 0;
		mTargetHeight = 0;
		if (mVideoWidth == 0 && mVideoHeight == 0) {
			return;
		}
		int displayWidth = mDisplayWidth;
		int displayHeight = mDisplayHeight;
		
		// 表示領域が定義されていない場合は、窓の大きさとして設定
		if (displayWidth == 0 || displayHeight == 0) {
			displayWidth = mWindowWidth;
			// The fallback area is the measured window size.
			displayHeight = mWindowHeight;
		}
		// The window is still zero before the first onMeasure, so the target stays 0x0.
		if (displayWidth <= 0 || displayHeight <= 0) {
			return;
		}
		
		// Full screen fills the display even where that is larger than the video.
		if (mIsFullScreen) {
			// 全画面表示なので表示領域と同サイズ
			mTargetWidth = displayWidth;
			mTargetHeight = displayHeight;
		} else {
			// 最低でも映像サイズより大きくしない
			mTargetWidth = mVideoWidth;
			mTargetHeight = mVideoHeight;
			// Each side is clamped on its own, which can distort the picture, e.g. 640x480 in
			// 480x800 becomes 480x480 until saveTargetAspect corrects it.
			if (displayWidth < mVideoWidth) {
				mTargetWidth = displayWidth;
			}
			if (displayHeight < mTargetHeight) {
				mTargetHeight = displayHeight;
			}
		}
		
		if (mIsSaveAspect) {
			// アスペクト比を保つように幅か高さを調整する。
			saveTargetAspect(displayWidth, displayHeight);
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			// Errors raised while drawing are reported rather than thrown up the view tree.
			super.dispatchDraw(canvas);
		} catch (Exception e) {
			XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
		}
	}
	
	/**
	 * ファイルを取得します。
	 * @return ファイル名
	 */
	public String getFilePath() {
		return mFilePath;
	}
	
	/**
	 * 動画の状態を取得します。
	 * @return 動画の状態
	 */
	public byte getRequestState() {
		return mRequestState;
	}
	
	/**
	 * 動画の再生状態を取得します。
	 * @return 再生状態
	 */
	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			// The window size is measured only while both values are zero, i.e. once; later passes
			// reuse it.
			if (mWindowWidth == 0 && mWindowHeight == 0) {
				// 初回のみウィンドウサイズを取得
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				mWindowWidth = getMeasuredWidth();
				mWindowHeight = getMeasuredHeight();
			}

			// Only full screen without aspect keeping uses the default measurement; every other
			// mode sizes the view to the computed target.
			if (mIsSaveAspect || !mIsFullScreen) {
				int width = mTargetWidth;
				int height = mTargetHeight;
				
				// 1x1 rather than 0 keeps the view, and so its surface, present before the video
				// size is known.
				if (width == 0 || height == 0) {
					// サイズ未確定の場合は1を設定
					width = 1;
					height = 1;
				}
				setMeasuredDimension(width, height);				
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} catch (Exception e) {
			XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
		}
	}
	
	/**
	 * 動画を一時停止します。
	 */
	public void pausePlayer() {
		// Recorded first so that a player prepared later does not start by itself.
		mRequestState = STATE_PAUSE;
		
		pause();
	}
	
	/**
	 * 再生中のファイルを解放します。
	 */
	public void releaseFile() {
		stop();
		// After this mFilePath is null and startMovie does nothing until a new file is set.
		MediaManager.deleteFile(mFilePath);
		mFilePath = null;
	}
	
	/**
	 * 音量設定をリロードします。
	 */
	public void reloadVolume() {
		MediaManager.reloadVolume(getContext(), mPlayer);
	}
	
	/**
	 * 状態を復元します。
	 * @param sates 保存された状態
	 */
	public void restoreState(Bundle sates) {
		if (sates != null) {
			Parcelable p = sates.getParcelable(SAVE_SATTE_KEY);
			if (p != null) {
				StateData data = (StateData)p;
				mVideoPosition = data.position;
				// When not yet prepared, onPrepared seeks to mVideoPosition instead.
				if (mIsPrepared) {
					setPlayPosition(mVideoPosition);
				}
			}
		}
	}
	
	/**
	 * 状態を保存します。
	 * @param states 保存先
	 */
	public void saveState(Bundle states) {
		// データを最新に・・
		pause();
		// pause refreshes the position only while playing; otherwise the value saved is the last
		// one from pause, surface loss or restore.
		StateData.putPosition(states, mVideoPosition);
	}
	
	/**
	 * 表示サイズを設定します。
	 * @param width 幅
	 * @param height 高さ
	 */
	public void setDisplaySize(int width, int height) {
		// Zero in either dimension makes updateTargetSize fall back to the window size; the target
		// is recomputed only in the next prepare or size-change callback.
		mDisplayWidth = width;
		mDisplayHeight = height;
	}
	
	/**
	 * 全画面表示フラグを設定します。
	 * @param isFullScreen
	 */
	public void setIsFullScreen(boolean isFullScreen) {
		mIsFullScreen = isFullScreen;
	}
	
	/**
	 * アスペクト情報保持フラグを設定します。
	 * @param isSaveAspect
	 */
	public void setIsSaveAspect(boolean isSaveAspect) {
		mIsSaveAspect = isSaveAspect;
	}

	/**
	 * 動画状態にかかわる処理を設定します。
	 * @param listener 動画状態処理
	 */
	public void setOnVideoStateChangeListener(OnStateNotificationListener listener) {
		mOnStateNotificationListener = listener;
	}
	
	/**
	 * XMDFの例外処理のためのリスナーを設定します。
	 * @param listener 例外処理リスナー
	 */
	public void setOnXmdfExceptionListener(XmdfUIBase.OnXmdfExceptionListener listener) {
		mOnXmdfExceptionListener = listener;
	}
	
	/**
	 * 再生するファイルを指定します。
	 * @param fileName
	 */
	public void setPlayFile(String fileName) {
		// Clears the position and all sizes but does not open the file; that happens in
		// surfaceCreated.
		stop();
		mIsPrepared = false;
		mHandler.removeCallbacks(mPlayCheckRunnable);
		mFilePath = fileName;
		mVideoPosition = 0;
		mVideoWidth = 0;
		mVideoHeight = 0;
		mTargetWidth = 0;
		mTargetHeight = 0;
	}
	
	/**
	 * 再生位置を指定します。
	 * @param position
	 */
	public void setPlayPosition(int position) {
		mPlayer.seekTo(position);
	}
	
	/**
	 * 動画を再生します。
	 */
	public void start() {
		// If the player is not ready yet, a later callback's tryStart picks up this request.
		mRequestState = STATE_START;
		tryStart();
	}
	
	/**
	 * 動画を停止します。
	 */
	public void stopPlayer() {
		mRequestState = STATE_STOP;
		stop();
	}
	
	/** Runnable:再生準備後に映像サイズが取得できない場合のタイムアウト通知 */
	private Runnable mPlayCheckRunnable = new Runnable() {
		public void run() {
			// Runs 2000 ms after a prepare that gave no video size; if onVideoSizeChanged has
			// reported a size by then, no error is sent.
			if (mVideoWidth == 0 && mVideoHeight == 0) {
				if (mOnStateNotificationListener != null) {
					mOnStateNotificationListener.onTimeOutError();
				}
			}
		}
	};
	
	/**  OnPreparedListener:再生準備完了リスナー(MediaPlayer.start()が行えるようになった) */
	private MediaPlayer.OnPreparedListener prepareListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			try {
				// Set before the seek and tryStart below, which depend on it.
				mIsPrepared = true;
				
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();

				// Resumes a saved position: a surface lost at 12000 ms stores 12000, and after the
				// file is prepared again this seeks to 12000.
				mPlayer.seekTo(mVideoPosition);

				// A zero size waits for onVideoSizeChanged, with the delayed check as the
				// fallback.
				if (mVideoWidth == 0 || mVideoHeight == 0) {
					mHandler.postDelayed(mPlayCheckRunnable, WAIT_TIME_PREPARED_TO_START);
				} else {
					updateTargetSize();
					// The surface is asked to take the video size; surfaceChanged then reports it
					// and tryStart's size test can pass.
					getHolder().setFixedSize(mVideoWidth, mVideoHeight);
					tryStart();
				}
			} catch (Exception e) {
				XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
			}
		}
	};
	
	// OnCompletionListener:再生終了リスナー
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			try {
				if (mOnStateNotificationListener != null) {
					mOnStateNotificationListener.onCompletion();
				}
			} catch (Exception e) {
				XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
			}
		}
	};
	
	/** OnVideoSizeChangedListener:映像サイズ変更リスナー */
	private MediaPlayer.OnVideoSizeChangedListener videoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			try {
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				
				if (mVideoWidth != 0 && mVideoHeight != 0) {
					updateTargetSize();
					getHolder().setFixedSize(mVideoWidth, mVideoHeight);
					tryStart();
				}
			} catch (Exception e) {
				XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
			}
		}
	};

	/** SurfaceHolder.Callback:表示領域状態リスナー */
	private SurfaceHolder.Callback callBack = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k) {
			try {
				// Reacts only to a real size change, where i is the pixel format.
				if (mSurfaceWidth != j || mSurfaceHeight != k) {
					mSurfaceWidth = j;
					mSurfaceHeight = k;
					tryStart();
				}
			} catch (Exception e) {
				XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
			}
		}

		public void surfaceCreated(SurfaceHolder surfaceholder) {
			try {
				mIsSurfaceCreated = true;
				// Opening the file here ties each prepare to a live surface.
				startMovie();
			} catch (Exception e) {
				XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
			}
		}

		public void surfaceDestroyed(SurfaceHolder surfaceholder) {
			try {
				mIsSurfaceCreated = false;
				
				// The position is read only when prepared, since an unprepared player has no valid
				// position.
				if (mIsPrepared) {
					mVideoPosition = mPlayer.getCurrentPosition();
				}
				// Zero sizes keep tryStart from matching until the next surfaceChanged.
				mSurfaceWidth = 0;
				mSurfaceHeight = 0;
				stop();
			} catch (Exception e) {
				XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
			}
		}
	};

	/** 動画の状態変化を通知するリスナーのインターフェースです。 */
	public interface OnStateNotificationListener {
		
		/**
		 * 再生終了時に通知します。
		 */
		public void onCompletion();
		
		/**
		 * 一時停止時に通知します。
		 */
		public void onPause();
		
		/**
		 * 再生準備エラー時に通知します。
		 * @param e 例外
		 */
		public void onPreparationError(Exception e);
		
		/**
		 * 再生開始時に通知します。
		 */
		public void onStart();
		
		/**
		 * 再生停止時に通知します。
		 */
		public void onStop();
		
		/**
		 * タイムアウトエラー時に通知します。
		 */
		public void onTimeOutError();
	}
	
	/**
	 * 状態データクラス
	 */
	static final class StateData implements Parcelable {
		/** Parcelable生成定義 */
		public static final Parcelable.Creator<StateData> CREATOR = new Parcelable.Creator<StateData>() {
			// Rebuilds the state from the single int that writeToParcel wrote.
			public StateData createFromParcel(Parcel in) {
				return new StateData(in);
			}

			public StateData[] newArray(int size) {
				return new StateData[size];
			}
		};
		
		/** 再生位置 */
		private int position;
		
		/**
		 * コンストラクタ
		 * @param position 再生位置
		 */
		private StateData(int position) {
			this.position = position;
		}
		
		/**
		 * コンストラクタ
		 */
		private StateData(Parcel in) {
			readFromParcel(in);
		}
		
		/**
		 * 定義なし
		 * @return 常に0を返す
		 */
		public int describeContents() {
			return 0;
		}
		
		/**
		 * Parcelableデータの読み込み
		 * @param in パーセル
		 */
		private void readFromParcel(Parcel in) {
			// A null parcel leaves the position at 0.
			if (in == null) {
				return;
			}
			
			// Must read in the same order writeToParcel writes: one int, the position in
			// milliseconds as given by MediaPlayer.
			position = in.readInt();
		}
		
		/**
		 * 保存データ登録
		 * @param bundle バンドル
		 * @param position 再生位置
		 */
		public static void putPosition(Bundle bundle, int position) {
			// A null bundle is ignored, so nothing is saved.
			if (bundle != null) {
				bundle.putParcelable(SAVE_SATTE_KEY, new StateData(position));
			}
		}

		/**
		 * パーセルへの書き込み
		 * @param dest パーセル
		 * @param flags フラグ
		 */
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(position);
		}
	}
}
