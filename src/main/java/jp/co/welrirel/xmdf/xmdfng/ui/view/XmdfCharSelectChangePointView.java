/*
 * Reports the current conversion mode to a listener whenever this image is pressed down.
 * setChangeMode stores the mode that each later ACTION_DOWN sends through onStatusChanged. If
 * notifying throws, the exception goes to the listener's onException instead of escaping the touch
 * dispatch.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.viewer.callback.ViewerEventListener;

/**
 * 変換確定地点チェック用View
 */
public class XmdfCharSelectChangePointView extends ImageView {

	private int changeMode = 0; //変換モード
	private ViewerEventListener changePointListener = null;//変換確定地点リスナー
	public XmdfCharSelectChangePointView(Context context) {
		super(context);
		
		
		initListeners();
	}

	public XmdfCharSelectChangePointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners();
	}

	public XmdfCharSelectChangePointView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initListeners();
	}
	
	//変換モードの設定
	public void setChangeMode(int mode){
		changeMode = mode;
	}

	/**
	 * 文字選択確定地点のView通知イベントリスナー登録
	 */
	public void setCharSelectChangePointListener(ViewerEventListener listener){
		changePointListener = listener;
	}
	
	/**
	 * 初期化処理
	 */
	private void initListeners() {
		this.setOnTouchListener(
			new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// 変換確定を通知
							if(changePointListener != null){
								changePointListener.onStatusChanged(changeMode);
							}
						}
					} catch (Exception e) {
						if(changePointListener != null){
							changePointListener.onException(e);
						}
					}
					// Returning false leaves the touch unconsumed, so the view's own touch
					// handling still runs.
					return false;
				}
			}
		);
		
	}
}
