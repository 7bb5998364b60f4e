/*
 * Draws a movie control bar on top of a MediaController.MediaPlayerControl and keeps it in step
 * with playback. It shows a seek bar scaled to 0–1000, a "current／total" time label, and
 * play/pause, volume, end and lock buttons. One Handler runs two message chains: a delayed hide
 * message animates the bar out and reports the reason to BookMovieControllerListener, and a
 * progress message redraws the bar about once per second of media time while playing. Touches keep
 * the bar visible and restart the 5-second hide timer, and volume adjustment swaps an overlay and
 * a palette in a fixed animation order. setMediaPlayer and setPlaybackListener must be called
 * before the playback controls are used, because most paths dereference both without a null check.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import app.viewer.error.ViewerException;
import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.VolumeAdjustmentPalette;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.ViewVisibilityAnimator;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

/**
 * 電子書籍の動画再生におけるメディアプレイヤー上の再生・停止等操作コントロールを担う。<br>
 */
public class BookMovieController extends FrameLayout {

	/** 5秒巻き戻し */
	private static final int REWIND_MS = 5000;

	/** 15秒早送り */
	private static final int FORWARD_MS = 15000;

	/** 最大表示プログレス */
	private static final int MAX_PROGRESS = 1000;

	/** 秒 */
	private static final int MS_PER_SECOND = 1000;

	/** メッセージ：非表示化 */
	private static final int MSG_HIDE = 1;

	/** メッセージ：プログレス更新 */
	private static final int MSG_PROGRESS = 2;
	
	/**
	 * Base margins for the play/pause and lock buttons, multiplied by the viewer scale factor in
	 * onSizeChanged; the end and volume buttons get the same two values mirrored.
	 */
	private static final int LEFT_MARING = 8;
	private static final int RIGHT_MARING = 24;

	/** タイムアウトなしの表示指定 */
	public static final int NO_TIMEOUT = 0;
	/** ビュー非表示理由定義：タイムアウト発生 */
	public static final int HIDE_REASON_TIMEOUT = 99;
	/** デフォルトの表示タイムアウト時間 */
	private static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

	private static final int SM_MARGIN = 8;

	private static final int LG_MARGIN = 24;

	/**
	 * Base size of the time label before scaling; see the text-size step in initViews.
	 */
	private static final int TEXTSIZE = 32;

	/** メディアプレイヤー */
	private MediaController.MediaPlayerControl mediaPlayer;

	/** BookMovieControllerを利用する画面クラスへの通知リスナー */
	private BookMovieControllerListener controllerListener;

	/** 表示状態の通知に使用するコールバック */
	private ActivityCallbacks.Callback visibilityHelper;

	/** シークバー */
	private SeekBar seekBar;

	/** カレント再生時間表示テキストビュー */
	private TextView currentTimeView;

	/** トータル再生時間表示テキストビュー */
	private TextView totalTimeView;

	/** 再生時間表示テキストビュー */
	private TextView timeView;

	/**
	 * True while the user drags the seek bar; it stops updateProgress and the progress message
	 * chain so the thumb is not pulled back under the finger.
	 */
	private boolean isTracking;

	/** 比較的頻繁に変更する可能性がある文字列で使用する StringBuilder */
	private StringBuilder formatBuilder;

	/**
	 * Writes into formatBuilder, so both are reused for every time string instead of allocating a
	 * new formatter each second.
	 */
	private Formatter formatter;

	/** 再生ボタン */
	private ImageButton playPauseButton;

	/** 早送りボタン */
	private ImageButton forwardButton;

	/** 巻き戻しボタン */
	private ImageButton rewindButton;

	/** ボリュームボタン*/
	private Button volumeButton;

	/** 終了ボタン */
	private Button endButton;

	/** ロックボタン */
	private ImageButton lockButton;

	/** ロック状態 */
	private boolean isLocked;

	/** 再生開始済フラグ */
	private boolean hasUserSeeked = false;

	/** シークバーのドラッグ直前再生状態保持 */
	private boolean wasPlayingBeforeSeek = false;

	/**
	 * Image laid over the whole controller while the volume palette is open; while it is VISIBLE
	 * the timed hide message is ignored.
	 */
	private ImageView volumeOverlay;

	/**
	 * Told onStart when playback begins or resumes and onFinish when it pauses; it is called
	 * without a null check.
	 */
	private ActivityCallbacks.Callback playbackListener;

	/**
	 * Receives every exception caught in the handler, listeners and touch dispatch, through
	 * handleError.
	 */
	private ViewerException.ErrorCallback exceptionListener;

	/**
	 * ハンドラ
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				int pos;
				// MSG_HIDE hides the bar unless the volume overlay is up; MSG_PROGRESS redraws
				// progress and re-posts itself only while not dragging, shown and playing, so the
				// chain stops when any of these fails until scheduleProgressUpdate is called
				// again.
				switch (msg.what) {
				case MSG_HIDE:
					if (volumeOverlay.getVisibility() != View.VISIBLE) {
						hideAfterAnimation(HIDE_REASON_TIMEOUT);
					}
					break;
				case MSG_PROGRESS:
					pos = updateProgress();
					if (!isTracking && isShown() && mediaPlayer.isPlaying()) {
						msg = obtainMessage(MSG_PROGRESS);
						// Delays to the next whole second of media time, e.g. at position 3250 ms
						// the delay is 1000 - 250 = 750 ms, so the label changes near 4000 ms.
						sendMessageDelayed(msg, MS_PER_SECOND - (pos % MS_PER_SECOND));
					}
					break;
				}
			} catch (Exception e) {
				handleError(e);
			}
		}
	};

	/**
	 * （コンストラクタ）
	 * @param context 
	 * @param attrs 
	 */
	public BookMovieController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * （コンストラクタ）
	 * @param context 
	 * @param attrs 
	 * @param defStyle 
	 */
	public BookMovieController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * （コンストラクタ）
	 * @param context 
	 */
	public BookMovieController(Context context) {
		super(context);
		initViews();
	}

	/**
	 * 親上に各子Viewを作成・設定・表示する。
	 * また、各子Viewのサイズ等の調整をする。<br>
	 */
	private void initViews() {
		// Inflates the layout without a parent and adds it filling this frame; the findViewById
		// calls below depend on it being added first.
		this.addView((LinearLayout)LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutIds.book_movie_controller, null),
				new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// 各ボタンのリソースID設定
		this.seekBar          = (SeekBar)    findViewById(ResourceIds.ViewIds.movie_seek_bar);
		this.playPauseButton  = (ImageButton)findViewById(ResourceIds.ViewIds.movie_play_pause_button);
		this.volumeButton = (Button)findViewById(ResourceIds.ViewIds.movie_volume_button);
		this.endButton        = (Button)findViewById(ResourceIds.ViewIds.movie_end_button);
		this.timeView         = (TextView)findViewById(ResourceIds.ViewIds.movie_time_text);

		this.lockButton       = (ImageButton)findViewById(ResourceIds.ViewIds.movie_lock_button);

		float scale = ViewerUtils.getScaleFactor(getContext());
		// setTextSize(float) takes scaled pixels, so dividing by display density makes the label
		// about TEXTSIZE * scale physical pixels at the default font scale.
		float sizePx = TEXTSIZE * scale / getResources().getDisplayMetrics().density;
		timeView.setTextSize(sizePx);

		// Scales the margins already set by the layout; the same params object is then applied to
		// both play/pause and lock buttons, so they share margins.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)playPauseButton.getLayoutParams();
		int right = (int) (params.rightMargin * scale);
		params.rightMargin = right;
		int left = (int) (params.leftMargin * scale);
		params.leftMargin = left;
		playPauseButton.setLayoutParams(params);
		lockButton.setLayoutParams(params);

		// Same scaling for the end button, whose params object is also shared with the volume
		// button.
		params = (ViewGroup.MarginLayoutParams)endButton.getLayoutParams();
		int right2 = (int) (params.rightMargin * scale);
		params.rightMargin = right2;
		int left2 = (int) (params.leftMargin * scale);
		params.leftMargin = left2;
		endButton.setLayoutParams(params);
		volumeButton.setLayoutParams(params);

		// Progress runs 0–1000 regardless of media length; updateProgress and the seek listener
		// convert between this range and milliseconds.
		seekBar.setMax(MAX_PROGRESS);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		playPauseButton.setOnClickListener(playPauseListener);
		lockButton.setOnClickListener(lockListener);

		if (rewindButton != null) {
			rewindButton.setOnClickListener(rewindListener);
		}
		if (forwardButton != null) {
			forwardButton.setOnClickListener(forwardListener);
		}

		// formatTime resets and reuses this builder on each call.
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());

		// 音量調整中にコントローラ全体を覆うオーバーレイ画像
		volumeOverlay = new ImageView(getContext());
		volumeOverlay.setBackgroundResource(ResourceIds.DrawableIds.movie_volume_overlay);
		volumeOverlay.setVisibility(View.GONE);
		addView(volumeOverlay);

		// The bar starts hidden and non-clickable; onPlaybackResumed makes the controls clickable,
		// and show fades the bar in.
		setVisibility(View.GONE);
		setIsClickable(false);
		visibilityHelper = ActivityCallbacks.createCallback();

		// INVISIBLE rather than GONE, so the lock button still takes its space in the layout.
		lockButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Passes the exception to the registered error callback; the handlers that use it do not
	 * rethrow.
	 */
	private void handleError(Exception e) {
		ViewerException.notifyCallback(e, exceptionListener);
	}

	/**
	 * プログレス表示更新予約処理
	 */
	private void scheduleProgressUpdate() {
		// すでに積まれたものはいったんキャンセルする
		handler.removeMessages(MSG_PROGRESS);
		// Removing first keeps a single progress chain alive; the empty message runs the update at
		// once, and it reschedules itself.
		handler.sendEmptyMessage(MSG_PROGRESS);
	}

	/**
	 * 再生時間を以下のフォーマットでフォーマットして返却する。
	 * 「00:00:00」
	 * @param timeMs 再生ミリ秒時間。
	 */
	private String formatTime(int timeMs) {
		// Example: 3725000 ms gives 3725 s, so 1 hour, 2 minutes, 5 seconds, formatted as
		// "01:02:05"; hours are not wrapped at 24.
		int totalSeconds = timeMs / MS_PER_SECOND;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The formatter appends to the shared builder, so without clearing it each result would
		// contain all earlier strings.
		formatBuilder.setLength(0);
		return formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
	}

	/**
	 * 再生／一時停止ボタンのアイコンをリソースから取得し反映する．<br>
	 */
	private void updatePlayPauseIcon() {
		// While playing, the button shows the pause icon; otherwise it shows the play icon.
		if (mediaPlayer.isPlaying()) {
			this.playPauseButton.setImageResource(ResourceIds.DrawableIds.movie_pause_button);
		} else {
			this.playPauseButton.setImageResource(ResourceIds.DrawableIds.movie_play_button);
		}
	}

	/**
	 * タイムスライドバーを更新する。<br>
	 * @return 内部現在再生時間（ミリ秒）。
	 */
	private int updateProgress() {
		// Returns 0 without touching the views while dragging, so the user's thumb position is
		// kept.
		if (mediaPlayer == null || isTracking) {
			return 0;
		}

		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		if (seekBar != null) {
			if (duration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / duration;
				seekBar.setProgress((int) pos);
			} else {
				seekBar.setProgress(0);
			}
			//　バッファリング進捗を取得し、表示
			int percent = mediaPlayer.getBufferPercentage();
			// Buffer percentage 0–100 times 10 matches the 0–1000 seek range, e.g. 45% gives
			// secondary progress 450.
			int seconds = percent * 10;
			seekBar.setSecondaryProgress(seconds);
		}

		// totalTimeView/currentTimeViewは現在設定されていない。
		if (totalTimeView != null) {
			totalTimeView.setText(formatTime(duration));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formatTime(position));
		}
		// Combined label uses a full-width slash, e.g. "00:00:30／00:02:00".
		timeView.setText(formatTime(position) + "／" + formatTime(duration));

		return position;
	}

	/**
	 * 再生・一時停止の事務処理を行う。<br>
	 * 再度開始する場合、前回停止時位置からの再生とする。
	 */
	private void togglePlayPause() {
		// Ignores the press while the player reports playing at position 0 and hasUserSeeked is
		// still false; that flag is set on any seek bar progress change, including ones made by
		// updateProgress.
		if (!hasUserSeeked && mediaPlayer.isPlaying() && (mediaPlayer.getCurrentPosition() == 0)) {
			return;
		}

		// Pausing reports onFinish; resuming reports onStart and refreshes the icon and progress
		// chain through onPlaybackResumed before start.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			playbackListener.onFinish();
		} else {
			playbackListener.onStart();
			onPlaybackResumed();
			mediaPlayer.start();
		}
		updatePlayPauseIcon();
		scheduleProgressUpdate();
	}

	/**
	 * 表示中であればアニメーション付きで非表示にする。<br>
	 * @param timeoutReason タイムアウト種別識別子
	 */
	public void hideAfterAnimation(int timeoutReason) {
		// Stops progress updates first, whether or not the bar is shown.
		handler.removeMessages(MSG_PROGRESS);
		// isShown is true only if this view and all its ancestors are visible and it is attached,
		// so an already hidden bar sends no onHidden.
		if (isShown()) {
			int animresid = ResourceIds.AnimationIds.movie_controller_hide;
			ViewVisibilityAnimator.hideWithResource(this, new HideAnimationListener(timeoutReason), animresid);
		}
	}

	/**
	 * 音量調整パレットを非表示にし、各操作を有効化する。<br>
	 * @param volumePalette 音量調整パレット。
	 */
	public void showVolumePalette(VolumeAdjustmentPalette volumePalette) {
		// Hides the palette first; VolumeShowListener hides the overlay after that animation ends.
		// The controls are enabled at once, and a fresh 5-second hide timer replaces any pending
		// one.
		ViewVisibilityAnimator.hideWithResource(volumePalette, new VolumeShowListener(volumePalette),
																ResourceIds.AnimationIds.volume_palette_hide);
		setEnableContolorl(true);
		// ハンドラに非表示化メッセージが投入されていたら削除し
		// 以降５秒後に自分を非表示化するメッセージを再投入する。
		if (handler.hasMessages(MSG_HIDE)) {
			handler.removeMessages(MSG_HIDE);
		}
		Message msg = handler.obtainMessage(MSG_HIDE);
		handler.sendMessageDelayed(msg, DEFAULT_SHOW_TIMEOUT_MS);
	}

	/**
	 * メディアプレイヤーを接続する。<br>
	 * 以降、セットした「mediaPlayer」を通じて外部から再生状態等を操作／取得する。
	 * プログレス更新予約をする。<br>
	 * @param player メディアプレイヤー。
	 */
	public void setMediaPlayer(MediaController.MediaPlayerControl player) {
		// Starts the progress chain right away; updateProgress tolerates a null player, but the
		// icon and button paths do not.
		mediaPlayer = player;
		scheduleProgressUpdate();
	}

	/**
	 * 音量調整パレット非表示後にオーバーレイを非表示にするリスナ。<br>
	 */
	class VolumeShowListener implements Animation.AnimationListener {
		
		VolumeAdjustmentPalette palette;
		
		/**
		 * Stores the palette; when the palette's hide animation ends, onAnimationEnd hides the
		 * overlay with the same animation resource.
		 */
		public VolumeShowListener(VolumeAdjustmentPalette volumePalette) {
			palette = volumePalette;
		}
		
		public void onAnimationEnd(Animation animation) {
			ViewVisibilityAnimator.hideWithResource(volumeOverlay, null, ResourceIds.AnimationIds.volume_palette_hide);
		}

		public void onAnimationRepeat(Animation animation) {}

		public void onAnimationStart(Animation animation) {}
	}

	/**
	 * Runs when the hide animation ends: it signals the visibility callback, then reports the
	 * stored reason, such as HIDE_REASON_TIMEOUT, to the controller listener.
	 */
	private class HideAnimationListener implements Animation.AnimationListener {
		
		private int timeoutReason;

		public HideAnimationListener(int reason) {
			timeoutReason = reason;
		}

		public void onAnimationEnd(Animation animation) {
			try {
				visibilityHelper.onResume();
				if (controllerListener != null) {
					controllerListener.onHidden(timeoutReason);
				}
			} catch (Exception e) {
				handleError(e);
			}
		}
		
		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

	}

	/**
	 * 再生リスナを設定する。
	 * @param listener リスナ。
	 */
	public void setPlaybackListener(ActivityCallbacks.Callback listener) {
		playbackListener = listener;
	}

	/**
	 * 本クラスのリソースを解放する。<br>
	 */
	public void release() {
		// Unregisters the visibility callback and drops both pending message types, so no hide or
		// progress work runs after release.
		ActivityCallbacks.unregisterCallback(visibilityHelper);

		handler.removeMessages(MSG_HIDE);
		handler.removeMessages(MSG_PROGRESS);
	}

	/**
	 * 本クラスの表示処理。<br>
	 */
	public void onTouchEnded() {
		// Signals the visibility callback, then shows the bar with the default 5-second timeout.
		visibilityHelper.onStart();
		show(DEFAULT_SHOW_TIMEOUT_MS);
	}

	/**
	 * タイムアウト付き表示処理。
	 * フェードインで表示する。
	 * <br>
	 * @param timeout ミリ秒単位でのタイムアウト時間
	 */
	public void show(int timeout) {
		// ハンドラに非表示化メッセージが投入されていたら削除し
		// timeoutミリ秒後に自分を非表示化するメッセージを再投入する。
		handler.removeMessages(MSG_HIDE);
		// Fades in only when not already shown, so repeated touches do not restart the animation.
		if (!isShown()) {
			ViewVisibilityAnimator.showFade(this);
		}
		// With NO_TIMEOUT (0) the bar stays up with no hide message queued, and progress and icon
		// are not refreshed here.
		if (timeout > 0) {
			Message msg = handler.obtainMessage(MSG_HIDE);
			handler.sendMessageDelayed(msg, timeout);
			scheduleProgressUpdate();
			updatePlayPauseIcon();
		}
	}

	/**
	 * 各操作を無効化し、オーバーレイと音量調整パレットを表示する。<br>
	 * @param palette 音量調整パレット。
	 */
	public void hideVolumePalette(VolumeAdjustmentPalette palette) {
		// The controls are disabled and the overlay is sized and shown first; VolumeHideListener
		// shows the palette after the overlay animation ends. The hide timer is cancelled so the
		// bar stays during adjustment.
		setEnableContolorl(false);
		ViewVisibilityAnimator.showWithResource(volumeOverlay, new VolumeHideListener(palette),
				ResourceIds.AnimationIds.volume_palette_show);
		handler.removeMessages(MSG_HIDE);
	}

	/**
	 * Makes the controls clickable, refreshes the icon, restarts the progress chain and reports
	 * onStart.
	 */
	public void onPlaybackResumed() {
		setIsClickable(true);
		updatePlayPauseIcon();   // 再生／一時停止アイコン更新
		scheduleProgressUpdate();// プログレスバー更新開始
		playbackListener.onStart();
	}

	/**
	 * 再生位置表示更新を行う。<br>
	 */
	public void refresh() {
		// シークバー、再生時間更新
		updateProgress();

		// 再生／一時停止ボタンのアイコン更新
		updatePlayPauseIcon();
	}

	/**
	 * タッチ中は表示を保持し、タッチ終了時にタイムアウト付きで表示する。
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			// A touch down holds the bar open with no timeout; the release (ACTION_UP, value 1)
			// restarts the 5-second timer. The event is still passed on to the children.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				show(NO_TIMEOUT);
			}else if (1 == ev.getAction()) {
				onTouchEnded();
			}
		} catch (Exception e) {
			handleError(e);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		// Consumes every trackball event, so none reach the child controls.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true claims touches that no child handled, so they do not pass through to
		// views behind the bar.
		return true;
	}

	/**
	 * 現在の再生位置を取得する。
	 * @return 現在の再生位置。
	 */
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Runs on a later message rather than inside the size callback, so the requestLayout at
		// the end comes after the current layout pass.
		handler.post(new Runnable() {

			@Override
			public void run() {
		float scale = ViewerUtils.getScaleFactor(getContext());
		float sizePx = TEXTSIZE * scale / getResources().getDisplayMetrics().density;
		timeView.setTextSize(sizePx);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)playPauseButton.getLayoutParams();
		// Example: with scale 1.5, play/pause and lock get right margin 36 and left margin 12; end
		// and volume get the mirror, right 12 and left 36.
		int right = (int) (RIGHT_MARING * scale);
		params.rightMargin = right;
		int left = (int) (LEFT_MARING * scale);
		params.leftMargin = left;
		playPauseButton.setLayoutParams(params);
		lockButton.setLayoutParams(params);

		params = (ViewGroup.MarginLayoutParams)endButton.getLayoutParams();
		params.rightMargin = left;
		params.leftMargin = right;
		endButton.setLayoutParams(params);
		volumeButton.setLayoutParams(params);

		// 変更レイアウトを反映
		requestLayout();
			}
		});
	}

	/**
	 * Hide and completion callbacks check this listener for null, but a lock button click calls it
	 * directly.
	 */
	public void setBookMovieControllerListener(BookMovieControllerListener listener) {
		this.controllerListener = listener;
	}

	/**
	 * 各Viewの有効化／無効化を行う。<br>
	 * @param isEnable true:有効化、false:無効化。
	 */
	public void setEnableContolorl(boolean isEnable) {
		if (isEnable) {
			this.seekBar.setEnabled(true);
			this.playPauseButton.setEnabled(true);
			this.volumeButton.setEnabled(true);
			this.endButton.setEnabled(true);
		} else {
			// Sizes the overlay to the controller's current size before it is shown, so it covers
			// every control; the lock button is not disabled here.
			ViewGroup.LayoutParams params = volumeOverlay.getLayoutParams();
			params.width = this.getWidth();
			params.height = this.getHeight();
			volumeOverlay.setLayoutParams(params);

			this.seekBar.setEnabled(false);
			this.playPauseButton.setEnabled(false);
			this.volumeButton.setEnabled(false);
			this.endButton.setEnabled(false);
		}
	}

	/**
	 * The rewind and forward buttons are touched only when non-null.
	 */
	public void setIsClickable(boolean isClickable) {
		this.seekBar.setClickable(isClickable);
		this.volumeButton.setClickable(isClickable);
		this.endButton.setClickable(isClickable);
		this.playPauseButton.setClickable(isClickable);
		if (rewindButton != null) { this.rewindButton.setClickable(isClickable); }
		if (forwardButton != null) { this.forwardButton.setClickable(isClickable); }
	}

	/**
	 * 「終了」ボタン押下時リスナ設定
	 */
	public void setOnEndClickListener(View.OnClickListener l) {
		this.endButton.setOnClickListener(l);
	}

	/**
	 * 例外リスナを設定する．<br>
	 * @param callback 例外リスナ．<br>
	 */
	public void setOnExceptionListener(ViewerException.ErrorCallback callback) {
		exceptionListener = callback;
	}

	/**
	 * 音量ボタン押下リスナ設定
	 * @param l
	 */
	public void setOnVolumeClickListener(View.OnClickListener l) {
		this.volumeButton.setOnClickListener(l);
	}

	/**
	 * オーバーレイ表示後に音量調整パレットを表示するリスナ。<br>
	 */
	class VolumeHideListener implements Animation.AnimationListener {
		
		VolumeAdjustmentPalette palette;

		public VolumeHideListener(VolumeAdjustmentPalette volumePalette) {
			palette = volumePalette;
		}

		public void onAnimationEnd(Animation animation) {
			// Shows the palette once the overlay's show animation has finished.
			ViewVisibilityAnimator.showWithResource(palette, null, ResourceIds.AnimationIds.volume_palette_show);
		}
		
		public void onAnimationRepeat(Animation animation) {}
		
		public void onAnimationStart(Animation animation) {}
	}

	/**
	 * シークバーのドラッグ時リスナ
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			try {
				// 「再生開始済フラグ」をtrueとする
				hasUserSeeked = true;

				// hasUserSeeked is set above before this check, so programmatic changes also set
				// it.
				if (!fromUser) {
					// ユーザ操作以外による変更の場合、何もせず処理を抜ける
					return;
				}

				// A drag pauses playback and records that it was playing, so onStopTrackingTouch
				// can resume it.
				if (mediaPlayer.isPlaying()) {// ユーザ操作（ドラッグ）による部分
					wasPlayingBeforeSeek = true;
					mediaPlayer.pause();
					playbackListener.onFinish();	// 動画を停止状態にする
					updatePlayPauseIcon();			// 再生ボタンへ変更
				}
				// シークバー進捗を基に再生時間を取得しシーク
				long duration = mediaPlayer.getDuration();
				// Example: progress 250 of a 120000 ms movie gives 120000 * 250 / 1000 = 30000 ms.
				long newposition = (duration * progress) / MAX_PROGRESS;
				mediaPlayer.seekTo((int) newposition);
				// 最後まで到達した場合はリスナに通知する
				if ((controllerListener != null) && ((MAX_PROGRESS <= progress) ||
                        (mediaPlayer.getDuration() <= mediaPlayer.getCurrentPosition()))) {
				    controllerListener.onPlaybackCompleted();
				}

				// カレント再生時間更新
				if (currentTimeView != null)
					currentTimeView.setText(formatTime((int) newposition));
				// 再生時間表示更新
				timeView.setText(formatTime((int) newposition) + "／" + formatTime((int) duration));
			} catch (Exception e) {
				handleError(e);
			}
		}

		// ドラッグ中はプログレス更新を止める
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Cancelling queued progress messages here keeps a late update from moving the thumb
			// while it is held.
			isTracking = true;
			handler.removeMessages(MSG_PROGRESS);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				// Resumes only if the drag itself paused playback, then clears the flag for the
				// next drag.
				if (wasPlayingBeforeSeek) {
					wasPlayingBeforeSeek = false;
					playbackListener.onStart();		// 動画を再生状態にする
					mediaPlayer.start();			// メディア再生開始
					onPlaybackResumed();			// 一時停止ボタンへ変更
				}

				// Clear tracking before redrawing, because updateProgress returns early while it
				// is true.
				isTracking = false;
				updateProgress();
				scheduleProgressUpdate();
			} catch (Exception e) {
				handleError(e);
			}
		}
	};

	/**
	 * 「戻る」ボタン押下リスナ
	 */
	private OnClickListener rewindListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				int pos = mediaPlayer.getCurrentPosition();
				// Steps back 5 seconds from the current position and redraws at once instead of
				// waiting for the next progress message.
				pos -= REWIND_MS; // milliseconds
				mediaPlayer.seekTo(pos);
				updateProgress();
			} catch (Exception e) {
				handleError(e);
			}
		}
	};

	/**
	 * 「再生・一時停止」ボタン押下リスナ
	 */
	private OnClickListener playPauseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				togglePlayPause();
			} catch (Exception e) {
				handleError(e);
			}
		}
	};

	/**
	 * 「進む」ボタン押下リスナ
	 */
	private OnClickListener forwardListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				int pos = mediaPlayer.getCurrentPosition();
				// Steps forward 15 seconds from the current position and redraws at once.
				pos += FORWARD_MS; // milliseconds
				mediaPlayer.seekTo(pos);
				updateProgress();
			} catch (Exception e) {
				handleError(e);
			}
		}
	};

	/**
	 * 「ロック」ボタン押下リスナ
	 */
	private OnClickListener lockListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Flips the lock state on every press and reports the new value.
			isLocked = !isLocked;
			controllerListener.onLockChanged(isLocked);
		}
	};

	/**
	 * BookMovieControllerを利用する画面クラスへ通知するためのリスナ
	 */
	public interface BookMovieControllerListener {
		/**
		 * ロック/ロック解除
		 */
		void onLockChanged(boolean isLock);

		/**
		 * ビュー非表示時
		 */
		void onHidden(int hideReason) throws Exception;

		/**
		 * 最後まで再生完了
		 */
		void onPlaybackCompleted() throws Exception;
	}

}
