/*
 * Shows a full-window player that plays a VideoStreamSource, video or audio only, through a
 * LocalProxyVideoView, with a BookMovieController for the controls and a volume palette. open()
 * resets the state and hands the source mOnPreparedListener. Preparation goes through
 * setVideoSize, directly or through mSizeChangedListener once the size is known, and then to
 * mediaPlayerOnPrepared and showRightContent, which starts playback or holds it at a start
 * position. closeBookMovie posts mCloseViewRunnable, whose fade-out calls requestEndView to post
 * mEndViewRunnable for teardown. Shared flags (mPlaying, mPause, mClosing, mCloseRequested,
 * mIsOpening) gate these steps, and errors go to callbackException.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.viewer.callback.ContentEventListener;
import app.viewer.error.ViewerException;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.XmdfUIActivity;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.VolumeAdjustmentPalette;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectAnimations;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;
import jp.co.welrirel.xmdf.xmdfng.util.CompatStubs;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;
import jp.co.welrirel.xmdf.xmdfng.util.LocalProxy.LocalProxyVideoView;
import jp.co.welrirel.xmdf.xmdfng.util.VideoStreamSource;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

public class BookMovieView extends FrameLayout{
	public final static int REQUEST_FROM_TOP = 1;
	/**
	 * Passed as the req argument of onPlaybackError when a MediaPlayer error ends the session.
	 */
	public final static int REQUEST_FROM_END = 2;

	/** 音声のみの場合、ビデオサイズを0ではなく1とします。 **/
	private static final boolean NOT_ZERO = true;

	/** 「読み込み中」表示を出すまでの待ち時間 **/
	private static final long LOADING_WAIT = 800;

	/** 再生進捗を監視する間隔 */
	private static final long WAIT_MEDIA_END_MONITOR = 100;

	/** レイアウトパラメータ alignmentをCENTERにするためのパラメータ **/
	private static final LayoutParams CENTER_LAYOUT_PARAMS = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

	/** レイアウトXML **/
	private LinearLayout mVideoLayout;			  // 動画表示エリア全体レイアウト
	private FrameLayout mSuffaceLayout;			  // サーフェイスエリア
	private LocalProxyVideoView mVideoView;		  // ローカルプロキシを通したビデオ再生画面用
	private ImageView mFaceImageView;
	private BookMovieController mBookMovieController;

	private Handler mHideHandler = new Handler();// Runnable投稿用ハンドラ

	/** 内部の動画再生状態 **/
	private boolean mPlaying = false;				   // 再生準備が完了しているか否か
	/**
	 * Zero means the size is not known yet; mProgressRequest.needsWait polls it from another
	 * thread while setVideoSize and closeNow write it, which is why it is volatile.
	 */
	private volatile int mVideoWidth = 0; 				     // ビデオ幅
	private int mVideoHeight = 0;					 // ビデオ高さ
	/**
	 * Written by mSurfaceHolderCallback; both values drop back to 0 whenever the surface is
	 * created or destroyed.
	 */
	private int mSurfaceWidth = 0;					 // サーフェス幅
	private int mSurfaceHeight = 0;				     // サーフェス高さ

	/**
	 * Set by open and cleared once preparation finishes or teardown runs; while it is true,
	 * resume() does nothing.
	 */
	private boolean mClosing = false;
	/**
	 * True means the first prepared pass seeks to mSeekCount and holds instead of starting;
	 * showRightContent clears it after one use.
	 */
	private boolean mPause = false;
	private boolean mRepeat = false;
	/**
	 * Makes closeBookMovie act once per session; only open() sets it back to false.
	 */
	private boolean mCloseRequested;

	/**
	 * True from open() until mEndViewRunnable runs; needsWait's loop also stops when this turns
	 * false.
	 */
	private volatile boolean mIsOpening = false;

	/** 終了時に動画ソースを解放するか **/
	private boolean mRelease = false;

	private BookMovieListener mMovieListener;
	private MediaPlayer.OnCompletionListener mMediaPlayerOnCompletionListenerCustomer;

	private ActivityCallbacks.Callback mPlaybackCallback;

	/**
	 * Start position for seekTo on a paused open; reset to 0 after use, and getBookmarkInfo
	 * reports it while it is nonzero.
	 */
	private int mSeekCount;

	public interface BookMovieListener {
		public void onPlaybackError(int req, View v);

		public void onPlaybackStarted();

		public void onStartPaused();

		public void onClosed();

		public void onException(Exception e);

		public void onStart();
	}

	public void setBookMovieListener(BookMovieListener listener) {
		mMovieListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener){
		mMediaPlayerOnCompletionListenerCustomer = listener;
	}

	/** 音量調整パレット */
	private VolumeAdjustmentPalette mVolumePalette = null;

	private LoadingDialog mLoadingDialog = null;

	/**
	 * The view argument is hidden while video plays and made visible again at teardown.
	 */
	public BookMovieView(Context context, View view) {
		super(context);
		init(view);
	}

	public BookMovieView(Context context, AttributeSet attr, View view) {
		super(context, attr);
		init(view);
	}

	public BookMovieView(Context context, AttributeSet attr, int defStyleAttr,
			View view) {
		super(context, attr, defStyleAttr);
		init(view);
	}

	/**
	 * Back is consumed on down, up and repeats alike, but only a non-repeated ACTION_UP closes the
	 * player. Volume keys return false, so the key still travels on to other handlers after the
	 * first press hides a visible palette. Any other key is consumed.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.getRepeatCount() == 0) {
					if( KeyEvent.ACTION_UP == event.getAction()){
						closeBookMovie();
					}
				}else{
					return true;
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
					keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					if( mVolumePalette != null
							&& mVolumePalette.getVisibility() == View.VISIBLE){
						mBookMovieController.hideVolumePalette(mVolumePalette);
					}
				}
				return false;
			}
		} catch (Exception e) {
			callbackException(e);
		}
		// Other keys, and any key whose handling threw, end up here and count as handled.
		return true;
	}

	/**
	 * TrackBallを無視する。
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent customerEvent) {
		return true;
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		// The palette can be null here if a size change arrives before createEventObject has run.
		if(mVolumePalette != null) {
			mVolumePalette.reload();
		}
	}

	/**
	 * 初期化の処理
	 * @param view 再生中に非表示にするビュー
	 */
	private void init(View view) {
		// Kept so showRightContent can hide it for video and mEndViewRunnable can restore it.
		mSuffaceParentView = view;
		// Started here and unregistered in mEndViewRunnable, so each view instance has one
		// callback lifetime.
		mPlaybackCallback = ActivityCallbacks.createCallback();
		mPlaybackCallback.onStart();

		// Inflated without a parent and then added, so the findViewById calls below search this
		// view's own subtree.
		FrameLayout baseLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutIds.book_movie_view, null);
		addView(baseLayout);
		mVideoLayout = (LinearLayout) findViewById(ResourceIds.ViewIds.video_layout);
		mSuffaceLayout = (FrameLayout) findViewById(ResourceIds.ViewIds.surface_layout);
		mFaceImageView = (ImageView) findViewById(ResourceIds.ViewIds.face_image);
		mVideoView = (LocalProxyVideoView) findViewById(ResourceIds.ViewIds.video_view);
		mBookMovieController = (BookMovieController) findViewById(ResourceIds.ViewIds.book_movie_controller);
		mBookMovieController.setMediaPlayer(mVideoView);
		mBookMovieController.setPlaybackListener(mPlaybackCallback);
		mBookMovieController.setOnExceptionListener(mVideoViewErrorCallback);
		mBookMovieController.setBookMovieControllerListener(mBookMovieControllerListener);
		mFaceImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		// サーフェイスの一番上にもってくる。
		mVideoView.setZOrderMediaOverlay(true);

		mVideoView.setOnErrorListener(mOnErrorListener);
		mVideoView.setOnCompletionListener(mMediaCompletionListener);

		mVideoView.getHolder().addCallback(mSurfaceHolderCallback);
		mVideoView.setProgressHandler(mVideoProgressHandler);

		mBookMovieController.setOnEndClickListener(mOnEndListener);
		mBookMovieController.setOnVolumeClickListener(mOnVolumeClickListener);

		// Stays hidden until open() makes it visible.
		setVisibility(View.GONE);

		//音量調整パレットを生成
		createEventObject();
	}


	public void setContentEventListener( ContentEventListener contentEventListener) {
		mContentEventListener = contentEventListener;
	}

	/**
	 * getBookmarkInfo relies on this to return an empty string when there is nothing to bookmark.
	 */
	public boolean isBookMovieClose() {
		if(mVideoSrc == null || mVideoSrc.isClosed()){
			return true;
		}else{
			return false;
		}
	}

	public boolean getIsOpening() {
		return mIsOpening;
	}

	public boolean getIsVideo() {
		return mIsVideo;
	}

	public void setIsVideo(boolean flag) {
		mIsVideo = flag;
	}

	public void setIsCompletionFinish(boolean flag) {
		mIsCompletionFinish = flag;
	}

	/**
	 * リソースを解放する
	 */
	public void clearBackendResources()
	{
		// Pending close posts are cancelled first, so teardown does not run a second time from the
		// handler after running here.
		mHideHandler.removeCallbacks(mCloseViewRunnable);
		mHideHandler.removeCallbacks(mEndViewRunnable);
		// Runs the teardown at once on the calling thread; the listeners are nulled only
		// afterwards, so onClosed still fires.
		mEndViewRunnable.run();
		mMovieListener = null;
		mMediaPlayerOnCompletionListenerCustomer = null;
		mContentEventListener = null;
	}

	/**
	 * MediaPlayerOnErrorCallback のデリゲート.<br>
	 * 再生のエラーの場合はエラーを返す。
	 */
	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
		// Returning true in every path tells MediaPlayer that the error was handled.
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {

			try {
				if (mContentEventListener != null) {
					mContentEventListener.dismissProgressBar();
				}
		        // With no source open, only the progress bar is dismissed and no teardown is
		        // posted.
		        if(mVideoSrc == null) {
		                return true;
		        }

		        // Teardown is posted, so it runs after this callback returns; onPlaybackError is
		        // reported first.
		        requestEndView();

				if (mMovieListener != null) mMovieListener.onPlaybackError(REQUEST_FROM_END, BookMovieView.this);
				return true;
			} catch (Exception e) {
				callbackException(e);
			}
			return true;
		}
	};

    /**
     * videoViewError のデリゲート<br>
     */
    private ViewerException.ErrorCallback mVideoViewErrorCallback = new ViewerException.ErrorCallback() {
        @Override
        public void onError(Exception e) {
        	callbackException(e);
        }
    };

	/**
	 * MediaPlayerOnPrepared のデリゲート.<br>
	 */
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		// For video whose size is still 0, preparation waits for mSizeChangedListener. Audio, or
		// video with a known size, goes straight on; for audio setVideoSize forces 1x1.
		@Override
		public void onPrepared(MediaPlayer mp) {
			try {
				if ((mp.getVideoWidth() == 0 || mp.getVideoHeight() == 0) && mIsVideo) {
					mp.setOnVideoSizeChangedListener(mSizeChangedListener);
				} else {
					setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
					mediaPlayerOnPrepared.onPrepared(mp);
				}
			} catch (Exception e) {
				callbackException(e);
			}
		}
	};

	/**
	 * ビデオサイズが取得できなかった場合の、OnPrepared の代替.<br>
	 */
	private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		// This stays registered once set, so any later size change also reruns setVideoSize and
		// the prepared path.
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			try {
				setVideoSize(width, height);
				mediaPlayerOnPrepared.onPrepared(mp);
			} catch (Exception e) {
				callbackException(e);
			}
		}
	};

	/**
	 * ビデオサーフェイスのサイズを変更する。
	 *
	 * @param width
	 * @param height
	 */
	private void setVideoSize(int width, int height) {
		// The fields get the reported size, but for audio they are forced to 1x1, so needsWait and
		// showRightContent see a known size.
		mVideoWidth = width;
		mVideoHeight = height;

		// 音声の場合、1にしておく
		if (!mIsVideo ) {
			mVideoWidth = NOT_ZERO ? 1 : 0;
			mVideoHeight = NOT_ZERO ? 1 : 0;
		}

		if (mContentEventListener != null) {
			mContentEventListener.dismissProgressBar();
		}
		mVideoLayout.setLayoutParams(CENTER_LAYOUT_PARAMS);
		// Uses the raw arguments rather than the forced fields, so audio with a 0 size gets a 0x0
		// view.
		mVideoViewSize = calcResize(width, height, this.getWidth(), this.getHeight());
		mVideoLayout.setVisibility(View.VISIBLE);
		LayoutParams lp = new LayoutParams(mVideoViewSize.x, mVideoViewSize.y);
		lp.gravity = Gravity.CENTER;
		mVideoView.setLayoutParams(lp);

		// Calls the animation-end handler directly with null, so the surface is shown without any
		// animation.
		mStartViewAnimationListener.onAnimationEnd(null);
		mBookMovieController.onTouchEnded();

	}

	private Animation.AnimationListener mStartViewAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd (Animation animation) {
			// 動画ソースがある場合のみサーフェイスを表示する
			if (null != mVideoSrc && !TextUtils.isEmpty(mVideoSrc.getUrl())) {
				try {
					mVideoView.setVisibility(View.VISIBLE);
					BookMovieView.this.requestFocus();
					BookMovieView.this.requestFocusFromTouch();
				} catch (Exception e2) {
					callbackException(e2);
				}
			}
		}

		@Override
		public void onAnimationRepeat (Animation animation) {
		}

		@Override
		public void onAnimationStart (Animation animation) {
		}
	};

	/**
	 * プレイヤーが閉じた時(mCloseViewRunnable)のビュー回復処理に呼び出される、アニメーションリスナー
	 */
	private Animation.AnimationListener mEndViewAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd (Animation animation) {
			try {
				requestEndView();
			} catch (Exception e) {
				callbackException(e);
			}
		}

		@Override
		public void onAnimationRepeat (Animation animation) {
		}

		@Override
		public void onAnimationStart (Animation animation) {
		}
	};

	/**
	 * Fits the video inside the surface, keeping the aspect ratio, never scaling up and rounding
	 * the derived side up. Any size of 0 or less gives (0,0).
	 */
	private static Point calcResize(int vw, int vh, int sw, int sh) {
		int tx, ty;

		if( vw <= 0 || vh <= 0 ||	// are video W & H valid?
				sw <= 0 || sh <= 0 ||	// are surface W & H valid?
				sw <= 0 || sh <= 0	) {	// are surface W & H valid?
			tx = 0; ty = 0;
		} else {
			// Compares aspect ratios by cross-multiplying. A 1920x1080 video in a 1080x1920 area:
			// 3686400 < 1166400 is false, so tx=1080 and ty=(1080*1080+1919)/1920=608. A 640x480
			// video in 1920x1080 takes the first branch: ty=480 and tx=640, with no upscaling.
			if( ((sh * vw) < (sw * vh)) ) {
				ty = (sh < vh) ? sh : vh;
				tx = ((vw * ty + (vh -1)) / vh);
				if( sw < tx ) { tx = sw; }
			} else {
				tx = (sw < vw) ? sw : vw;
				ty = ((vh * tx + (vw - 1)) / vw);
				if( sh < ty ) ty = sh;
			}
		}
		return new Point(tx, ty);
	}

	/**
	 * 動画再生の後処理<br>
	 */
	private Runnable mEndViewRunnable = new Runnable() {
		@Override
		public void run() {
			// 二重実行のガード
			synchronized (mEndViewRunnable) {
				if( mSuffaceLayout == null ) {
					DebugLog.logInfo("mEndViewRunnable.run is already run.");
					return;
				}
				try {
					// The player is stopped here only for audio-only sessions.
					if (mVideoView != null && !getIsVideo()) {
						mVideoView.stopPlayback();
					}
					// Releases the source only if open() was called with release set.
					closeNow(mRelease);
					setVisibility(View.GONE);
					mClosing = false;
					mIsOpening = false;

					// ムービープレイヤーの終了を通知
					if (mMovieListener != null) mMovieListener.onClosed();

					// アクションバーを固定表示OFFを通知
					if (mContentEventListener != null) {
						mContentEventListener.setBookMovieOrientation(false);
					}

				} catch (Exception e) {
					callbackException(e);
				} finally {
					// Restored and then nulled, so the parent view is made visible once per
					// session.
					if (mSuffaceParentView != null) {
						mSuffaceParentView.setVisibility(View.VISIBLE);
						mSuffaceParentView = null;
					}

					// This cleanup runs even if the steps above threw: callback, controller, child
					// views and layouts are all dropped.
					ActivityCallbacks.unregisterCallback(mPlaybackCallback);
					CompatStubs.shutdown();
					// 動画コントローラーを開放
					mBookMovieController.release();
					mBookMovieController.removeAllViews();
					removeAllViews();

					// メモリ開放処理
					if (mVideoLayout != null) {
						mVideoLayout.removeAllViews();
						mVideoLayout = null;
					}
					if (mSuffaceLayout != null) {
						mSuffaceLayout.removeAllViews();
						mSuffaceLayout = null;
					}
					if (mFaceImageView != null) {
						mFaceImageView.setImageBitmap(null);
					}
					mContentEventListener = null;
				}
			}
		}
	};

	/**
	 * 再生中に非表示にし、終了時に再表示するビュー
	 */
	private View mSuffaceParentView;

	/**
	 * Handed to onShowProgressBar by open() when the source asks for progress.
	 */
	private XmdfUIActivity.ProgressRequest mProgressRequest = new XmdfUIActivity.ProgressRequest() {
		// Runs off the UI thread, polling every 100 ms until a video width is set by setVideoSize.
		// Audio-only sources end the wait because NOT_ZERO forces the width to 1. An interrupt
		// or the end of the session also ends the wait.
		@Override
		public boolean needsWait() {
			// ビデオサイズが決まるまで待つ
			while (mVideoWidth == 0 && mIsOpening) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return true;
				}
			}
			return true;
		}
		// Cancels and timeouts are ignored; the wait ends only through needsWait's own conditions.
		@Override
		public void setCanceled(boolean timeOut) {
			// nop
		}
		@Override
		public boolean isMainProgress() {
			return false;
		}

		@Override
		public boolean isProgressShown() {
			return true;
		}
	};

	/**
	 * BookMovieを開きます。
	 *
	 * @param videoSrc 再生するメディアソース
	 * @param release BookMovieを終了する際にメディアソースを解放するか否か
	 * @param autoPlay 準備完了後に自動で再生するか
	 * @param repeat ループするか
	 * @param seekTime 開始位置
	 * @return 成功ならtrue
	 */
	public boolean open(VideoStreamSource videoSrc,
			boolean release, boolean autoPlay, boolean repeat, int seekTime) {

		CompatStubs.flush();

		// Cancels a close posted by an earlier closeBookMovie, so it cannot hide this new session.
		mHideHandler.removeCallbacks(mCloseViewRunnable);
		mIsOpening = true;

		if(null != mMovieListener){
			mMovieListener.onStart();
		}

		// Blocks resume() until mediaPlayerOnPrepared clears it; the next line re-arms
		// closeBookMovie.
		mClosing = true;
		mCloseRequested = false;

		// Clears the previous session's size and prepared state without releasing its source,
		// whatever its release setting was.
		closeNow(false);

		mRelease = release;
		// With autoPlay false, showRightContent seeks to seekTime and reports onStartPaused
		// instead of starting.
		mPause = !autoPlay;
		mRepeat = repeat;
		mSeekCount = seekTime;

		setVisibility(View.VISIBLE);

		requestFocus();
		requestFocusFromTouch();

		mFaceImageView.setVisibility(View.INVISIBLE);

		// ムービのレイアウトを変換
		mSuffaceLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// mContentEventListener must already be set when the source needs progress.
		if (videoSrc.needsProgress()) {
			// プログレスバーを表示します。
			mContentEventListener.onShowProgressBar(mProgressRequest);
		}
		// Assigned before load so the prepared and error callbacks see the new source.
		mVideoSrc = videoSrc;
		try {
			// If load throws, the failure is logged and returned as false without undoing the
			// steps above.
			mVideoSrc.load(mVideoView, mOnPreparedListener);
		} catch (Exception e) {
			DebugLog.logError(e);
			return false;
		}

		return true;
	}

	/**
	 * エンドボタンをクリックした時の処理
	 */
	private OnClickListener mOnEndListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			closeBookMovie();
		}
	};

	/** 音量調整ボタンを押したときの処理 */
	private OnClickListener mOnVolumeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mBookMovieController.showVolumePalette(mVolumePalette);
		}
	};

	/**
	 * BookMovieの再生完了リスナ
	 *
	 */
	private MediaPlayer.OnCompletionListener mMediaCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			try {
				// The repeat path reloads with mediaPlayerOnPrepared and skips the size step.
				// Because stopPlaying just cleared mPlaying, startPlayback does nothing unless
				// preparation has already finished; the prepared callback then starts playback
				// through showRightContent, since mPause is false.
				mBookMovieController.refresh();
				if (mRepeat) {
					// ループ再生が有効ならばもう一度再生
					mVideoView.seekTo(0);
					if (mVideoSrc != null && !TextUtils.isEmpty(mVideoSrc.getUrl())) {
						stopPlaying();
						mPause = false;
						mVideoSrc.load(mVideoView, mediaPlayerOnPrepared);
					}
					startPlayback();
				} else {
					if (mMediaPlayerOnCompletionListenerCustomer != null) {
						mMediaPlayerOnCompletionListenerCustomer
						.onCompletion(mp);
					}
					// Notifies the caller first and then closes, if the caller asked for that.
					if( mIsCompletionFinish ){
						// 完了通知の後に終了する
						closeBookMovie();
					}
				}
			} catch (Exception e) {
				callbackException(e);
			}
		}
	};

	private BookMovieController.BookMovieControllerListener mBookMovieControllerListener = new BookMovieController.BookMovieControllerListener() {

		// Same repeat or finish logic as mMediaCompletionListener, but it runs only while a source
		// with a URL is playing, and the caller's listener gets a null player.
		@Override
		public void onPlaybackCompleted() throws Exception{
			if (mVideoSrc != null && !TextUtils.isEmpty(mVideoSrc.getUrl())
					&& mVideoView.isPlaying()) {
				if (mRepeat) {
					// ループ再生が有効ならばもう一度再生
					mVideoView.seekTo(0);
					if (mVideoSrc != null && !TextUtils.isEmpty(mVideoSrc.getUrl())) {
						stopPlaying();
						mPause = false;
						mVideoSrc.load(mVideoView, mediaPlayerOnPrepared);
					}
					startPlayback();
				} else {
					if (mMediaPlayerOnCompletionListenerCustomer != null) {
						mMediaPlayerOnCompletionListenerCustomer.onCompletion(null);
					}
					if( mIsCompletionFinish ){
						// 完了通知の後に終了する
						closeBookMovie();
					}
				}
			}
		}

		@Override
		public void onHidden(int visibilty) throws Exception {
			if (visibilty == View.VISIBLE) {
				mVolumePalette.setVisibility(View.VISIBLE);
			}
		}

		// Fullscreen scales to the view's size keeping the aspect ratio, and may scale up;
		// otherwise the native size is used on a transparent background.
		@Override
		public void onLockChanged(boolean isFullScreen) {
			int videoViewWidth = mVideoView.getWidth();
			int videoViewHeight = mVideoView.getHeight();

			if (isFullScreen) {
				videoViewWidth = BookMovieView.this.getWidth();
				videoViewHeight = BookMovieView.this.getHeight();
				/* 背景色を黒色にする */
				mVideoLayout.setBackgroundColor(Color.BLACK);
				// A 640x480 video in 1920x1080 gives 640*1080/480=1440, which fits, so 1440x1080.
				// In 1080x1920 it gives 2560, which is wider than 1080, so the height becomes
				// 480*1080/640=810.
				int fixedVideoWidth = mVideoWidth * videoViewHeight / mVideoHeight;
				if (fixedVideoWidth > videoViewWidth) {
					videoViewHeight = mVideoHeight * videoViewWidth / mVideoWidth;
				} else {
					videoViewWidth = fixedVideoWidth;
				}
			} else {
				videoViewWidth = mVideoWidth;
				videoViewHeight = mVideoHeight;
				/* 背景色を透明にする */
				mVideoLayout.setBackgroundColor(0x00FFFFFF);
			}
			// Sets both the surface buffer size and the layout size to the computed dimensions.
			mVideoView.getHolder().setFixedSize(videoViewWidth, videoViewHeight);
			mVideoView.setLayoutParams(new FrameLayout.LayoutParams(videoViewWidth, videoViewHeight));
		};
	};

	/**
	 * On ACTION_DOWN the first matching step runs: hide the palette, else hide the shown
	 * controller, else call onTouchEnded. Every touch is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (mBookMovieController != null && event.getAction() == MotionEvent.ACTION_DOWN) {
				if (mVolumePalette.getVisibility() == View.VISIBLE) {
					mBookMovieController.hideVolumePalette(mVolumePalette);
				} else if (mBookMovieController.isShown() ){
					mBookMovieController.hideAfterAnimation(99);
				} else {
					mBookMovieController.onTouchEnded();
				}
			}
		} catch (Exception e) {
			callbackException(e);
		}
		return true;
	}

	// サーフェスのサイズを保持するコールバック
	private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

		// Only records the size; nothing else in the view reads these fields.
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			try {
				if( mSurfaceHeight != height || mSurfaceWidth != width ) {
					mSurfaceWidth = width;
					mSurfaceHeight = height;
				}
			} catch (Exception e) {
				callbackException(e);
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceWidth=0; mSurfaceHeight=0;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceWidth=0; mSurfaceHeight=0;
		}
	};

	/** mediaPlayerのコールバック処理 */
	private MediaPlayer.OnPreparedListener mediaPlayerOnPrepared = new MediaPlayer.OnPreparedListener() {
		// Clearing mClosing lets resume() act again; mPlaying lets startPlayback start the player.
		@Override
		public void onPrepared(MediaPlayer mp){
			try {
				mPlaying = true;
				mClosing = false;
				mp.setScreenOnWhilePlaying(true);
			    showRightContent();
			} catch (Exception e) {
				callbackException(e);
			}
		}
	};

	/** 準備完了時と再開時に呼ばれる、表示と再生開始の処理 */
	private void showRightContent(){
		// The parent view is hidden only for video, so audio plays over the visible page.
		if (mSuffaceParentView != null && mIsVideo) {
			mSuffaceParentView.setVisibility(View.INVISIBLE);
		}
		mVideoView.setZOrderMediaOverlay(true);
		// 音声のみの場合
		if (!mIsVideo) {
			// Audio gets a translucent black backdrop, video an opaque one.
			mVideoLayout.setBackgroundColor(Color.argb(50, 0, 0, 0));
		} else {
			mVideoLayout.setBackgroundColor(Color.BLACK);
		}

		// ビデオサイズを取得済みもしくは動画の場合
		if (((mVideoWidth != 0 && mVideoHeight != 0) || mIsVideo) && mPlaying) {
			mFaceImageView.setVisibility(View.INVISIBLE);
			mVideoView.setVisibility(View.VISIBLE);
			mMovieListener.onPlaybackStarted();
			// 再生停止からの場合
			if (!mVideoView.isPlaying() && mPause == false) {
				// Starts only when playback is not paused and the player is not already running.
				mVideoView.start();
				mBookMovieController.onPlaybackResumed();
			}
			// 自動再生しない場合は開始位置へシークして停止状態にする
			if (mPause != false) {
				// The held start: seek to the saved position, then clear mSeekCount and mPause so
				// the next resume or start plays normally.
				mBookMovieController.onPlaybackResumed();
				mVideoView.seekTo(mSeekCount);
				mSeekCount = 0;
				mPause = false;
				mBookMovieController.refresh();
				mMovieListener.onStartPaused();
			}
		}
	}

	/**
	 * 後処理を投稿する。
	 */
	private void requestEndView() {
		// Posting defers teardown to the looper of the thread that built this view.
		mHideHandler.post(mEndViewRunnable);
	}

	/**
	 * 再生状態を停止にする。
	 */
	private void stopPlaying() {
		// Changes only the flag and the controller display; the player itself is not stopped here.
		mBookMovieController.refresh();
		mPlaying = false;
	}

	/**
	 * 準備完了済みなら再生を開始する。
	 */
	private void startPlayback() {
		if (mPlaying) {
			mVideoView.start();
			mBookMovieController.onPlaybackResumed();
			showRightContent();
		}
	}

	/**
	 * ムービープレイヤーだけを閉じる。
	 * @param release 動画ソースを解放するか
	 */
	private void closeNow(boolean release) {
		// Resetting the size makes needsWait block again until the next source reports its size.
		stopPlaying();
		mVideoWidth = 0;
		mVideoHeight = 0;
		// Keeps the source in a local so it is released before the field is cleared.
		if (release) {
			VideoStreamSource videoSrc = mVideoSrc;
			if (videoSrc != null) {
				videoSrc.release();
			}
		}
		mVideoSrc = null;
	}

	/**
	 * ムービープレイヤーを閉じるリクエストを出す。
	 */
	public void closeBookMovie() {
		// Later calls are ignored until open() re-arms the flag.
		if (mCloseRequested) {
			return;
		}
		mCloseRequested = true;
        mFaceImageView.setVisibility(View.VISIBLE);
		// Removing the runnable before posting keeps at most one close pending.
		mHideHandler.removeCallbacks(mCloseViewRunnable);
		mHideHandler.post(mCloseViewRunnable);
		stopPlaying();
	}

	/**
	 * 再生準備中でなければ再生を再開する。
	 */
	public void resume() {
		// Ignored while an open is still preparing, when there is no source URL, or when the
		// player is already running.
		if (!mClosing) {
			if (mVideoSrc != null && mVideoSrc.getUrl() != null && !mVideoView.isPlaying()) {
				mPause = false;
				startPlayback();
			}
		}
	}

	/**
	 * Only the width and height reach the resize.
	 */
	public void resizeBookMovieView(int orientation, int width, int height) {
		resizeVideoView(width, height);
	}

	/**
	 * 表示領域に合わせてビデオビューのサイズを変更する。
	 */
	private void resizeVideoView(int width, int height) {
		// Skips the resize while the size is unknown; calcResize would give 0x0.
		if (mVideoWidth == 0 && mVideoHeight == 0) {
			return;
		}
		mVideoViewSize = calcResize(mVideoWidth, mVideoHeight, width, height);
		LayoutParams lp = new LayoutParams(mVideoViewSize.x, mVideoViewSize.y);
		lp.gravity = Gravity.CENTER;
		mVideoView.setLayoutParams(lp);
	}

	/**
	 * Returns an empty string when closed. A paused open with seekTime 30000 that has not been
	 * prepared yet still reports 30000 from mSeekCount; after that, the controller's current
	 * position is used.
	 */
	public String getBookmarkInfo(){
		String strBookmark = "";
		String granularityBookmarkInfo;
		if(!isBookMovieClose()){
			String fileUrl = mVideoSrc.getUrl();
			boolean isRepeat = mRepeat;
			boolean isPageIn = false;
			final int seekPosition = mSeekCount;
			if (seekPosition == 0) {
				int time = mBookMovieController.getCurrentPosition();

				granularityBookmarkInfo = BookmarkInfo.buildBookmarkString(fileUrl, isRepeat, isPageIn, time, ViewerUtils.getBookmarkParam(this
						.getContext()));
			} else {
				granularityBookmarkInfo = BookmarkInfo.buildBookmarkString(fileUrl, isRepeat, isPageIn, seekPosition, ViewerUtils
						.getBookmarkParam(this.getContext()));
			}
			strBookmark = granularityBookmarkInfo;
		}
		return strBookmark;
	}

	/** 読み込みウィンドウ ↓↓↓ */

	/**
	 * 読み込み中を表示
	 *
	 * @param estimate 読み込み開始からの経過時間
	 */
	synchronized public void showLoadingDialog(long estimate) {
		// The dialog is created once and only when a content listener exists; cancelling it closes
		// the player.
		if (mLoadingDialog == null) {
			if (mContentEventListener != null) {
				Context context = mContentEventListener.getWindow().getContext();
				mLoadingDialog = new LoadingDialog(context);
				mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						closeBookMovie();
					}
				});
				mLoadingDialog.show();
			}
		}
		// The progress indicator appears only after 800 ms. An estimate of 300 shows the dialog
		// without it, and 0 is View.VISIBLE.
		if (estimate >= LOADING_WAIT && mLoadingDialog != null) {
			mLoadingDialog.setProgressVisibility(0);
		}
	}

	/**
	 * 読み込み中dialogを閉じる.
	 */
	synchronized public void dismissLoadingDialog() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog=null;
		}
	}

	/** 読み込みウィンドウ ↑↑↑ */

	/**
	 * ムービーの読み込み進捗を監視するハンドラ
	 */
	private final Handler mVideoProgressHandler = new Handler() {
		// State shared between messages: the position and time recorded by message 1, which
		// message 2 compares against.
		private int mLastPosition = 0;
		private long mLastTime = 0;

		@Override
		public void handleMessage(Message msg) {
			int position;
			long currentTime = SystemClock.uptimeMillis();

			switch (msg.what) {
			// Message 1 records the current position and its own scheduled time, replaces any
			// pending poll and starts polling every 100 ms.
			case 1:
				// 読み込み開始
				mLastPosition = mVideoView.getCurrentPosition();
				mLastTime = msg.getWhen();
				removeMessages(2);
				showLoadingDialog(currentTime - mLastTime);
				sendEmptyMessageDelayed(2, WAIT_MEDIA_END_MONITOR);
				break;
			// Message 2 keeps the dialog up and polls again while playback runs with no change in
			// position; after about eight unchanged polls, elapsed time reaches 800 and the
			// progress appears. Any movement or a stop dismisses the dialog.
			case 2:
				// 再生位置が進んでいない間は読み込み中表示を続ける
				if (mVideoView != null) {
					position = mVideoView.getCurrentPosition();
					if ((mLastPosition == position) && mVideoView.isPlaying()) {
						showLoadingDialog(currentTime - mLastTime);
						sendEmptyMessageDelayed(2, WAIT_MEDIA_END_MONITOR);
					} else {
						dismissLoadingDialog();
					}
				} else {
					dismissLoadingDialog();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * ビデオ表示領域サイズ。
	 */
	private Point mVideoViewSize;

	/** コンテントのイベントリスナ */
	private ContentEventListener mContentEventListener;

	// 動画かどうか(falseの場合は音声のみ)
	private boolean mIsVideo=true;

	private boolean mIsCompletionFinish = false;

	/**
	 * 汎用例外を呼び出し元に通知します。
	 * @param e 例外
	 */
	private void callbackException(Exception e) {
		// With no listener, the exception is rethrown unchecked with the original stack trace, so
		// the failure reaches whatever called the callback.
		if(mMovieListener == null) {
			RuntimeException re = new RuntimeException();
			re.initCause(e);
			re.setStackTrace(e.getStackTrace()); // あえて上書き。
			throw re;
		}else{
			mMovieListener.onException(e);
		}
	}

	/**
	 * 音量調整パレットを生成する
	 */
	private void createEventObject() {
		// Added above the inflated layout and hidden; the volume button and onHidden show it.
		VolumeAdjustmentPalette palette = new VolumeAdjustmentPalette(getContext());
		palette.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		palette.setVisibility(View.INVISIBLE);
		palette.setIsPlaySound(false);
		this.addView(palette, CENTER_LAYOUT_PARAMS);
		mVolumePalette = palette;
	}

	/**
	 * The first step of closing: hide the surface, fade the layout, and let the fade's end
	 * listener post mEndViewRunnable.
	 */
	private Runnable mCloseViewRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				mVideoView.setVisibility(View.GONE);
				// Without a layout there is no fade, so teardown is not posted from here.
				if (mVideoLayout != null) {
					EffectAnimations.fadeOutWithListener(mVideoLayout, mEndViewAnimationListener);
				}
				mBookMovieController.hideAfterAnimation(99);
			} catch (Exception e) {
				callbackException(e);
			}
		}
	};

	/**
	 * The current session's source; null after closeNow, which isBookMovieClose reads as closed.
	 */
	private VideoStreamSource mVideoSrc;

}
