/*
 * Tracks a text-selection mode byte and turns touch and back-key events into calls on the book
 * view and on a SelectionListener. In none mode touches are not consumed. In range mode a press or
 * release only clears the mark under the finger. In word, char and block modes a press at a
 * selectable point starts the book view's select mode and presses its pointer, and later moves
 * either move the pointer or, once both handle rects have been supplied through the setters, drag
 * the start handle (1) or the end handle (2) with changeSelectRange. endSelection tears this state
 * down again and drops the handle rects.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.welrirel.android.xmdf.XmdfMarkInfo;
import jp.co.welrirel.android.xmdf.XmdfViewer;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

/**
 * テキスト選択モード管理クラス.
 */
public class SelectionHandler {
	
	//---------------------------------------------------------------------
	// 定数定義
	//---------------------------------------------------------------------
	
	/** 選択モード定数：非選択 */
	public static final byte STATE_NONE = 0;
	/** 選択モード定数：単語 */
	public static final byte STATE_WORD = 1;
	/** 選択モード定数：範囲 */
	public static final byte STATE_RANGE = 2;
	/** 選択モード定数：文字 */
	public static final byte STATE_CHAR = 3;
	/** 選択モード定数：ブロック */
	public static final byte STATE_BLOCK = 4;

	/**
	 * Passed as the first argument of bookView.startSelectMode: word and block modes use the large
	 * limit and char mode uses the small one.
	 */
	public static final int SELECT_LIMIT_LARGE = 1000;
	public static final int SELECT_LIMIT_SMALL = 20;
	
	//---------------------------------------------------------------------
	// フィールド定義
	//---------------------------------------------------------------------
	public static final boolean ENABLED = true;
	/** リスナー */
	private SelectionListener listener;
	
	/** ブックビュー */
	private XmdfUIBase bookView = null;
	
	/** 選択モードの種類 */
	private byte selectMode = STATE_NONE;
	/** 選択開始Rect */
	private Rect startHandleRect = null;
	/** 選択終了Rect */
	private Rect endHandleRect = null;

	/** 選択開始ハンドルをドラッグ中か否か */
	private boolean startDragging = false;
	/** 選択終了ハンドルをドラッグ中か否か */
	private boolean endDragging = false;
	
	/** 直前のタッチアクション */
	private int lastAction = -1;
	
	/** マルチタッチ中か否か */
	private boolean multiTouch = false;
	/** 押下中か否か */
	private boolean pressed = false;

	/**
	 * bookView is used without a null check in most methods, so it must not be null; only
	 * isBookInEditState checks it. listener may be null, because every call to it is guarded.
	 */
	public SelectionHandler(XmdfUIBase bookView, SelectionListener listener){
		this.bookView = bookView;
		this.listener = listener;
	}
 
	//setter
	/** ブロック範囲選択 */
	public void setBlockMode() { setMode( STATE_BLOCK ); }
	/** 文字選択設定 */
	public void setCharMode() { setMode( STATE_CHAR ); }
	/** 範囲選択設定 */
	public void setRangeMode() { setMode( STATE_RANGE ); }
	/** 単語選択設定 */
	public void setWordMode() { setMode( STATE_WORD ); }
	
	/** 選択開始時のRect */
	public void setStartHandleRect( Rect rect ) {
		// The rect's values are copied into an instance this class holds, and that instance is
		// reused after the first call. Null drops the handle, which makes hasHandleRects false and
		// disables handle dragging.
		if( rect == null ) {
			startHandleRect = null;
		} else {
			if ( startHandleRect == null ) {
				startHandleRect = new Rect(rect);
			} else {
				startHandleRect.set(rect);
			}
		}
	}
	
	/** 選択終了時のRect */
	public void setEndHandleRect( Rect rect ) {
		// Same copy-or-clear rule as the start handle rect.
		if( rect == null ) {
			endHandleRect = null;
		} else {
			if ( endHandleRect == null ) {
				endHandleRect = new Rect(rect);
			} else {
				endHandleRect.set(rect);
			}
		}
	}
	
	public void setPaletteVisible(boolean visible) {
		if (listener != null) {
			listener.setVisiblePalette(visible);
		}
	}

	public void notifyDragState(boolean state) {
		if (listener != null) {
			listener.onDragStateChanged(state);
		}
	}

	/**
	 * Does nothing unless the book view is in char-select state or a press is still in progress.
	 */
	public void cancelSelection() {
		endSelectionIfActive();
	}

	//startDraggingをfalseに戻す
	public void clearStartDragging() {
		startDragging = false;
	}

	//endDraggingをfalseに戻す
	public void clearEndDragging() {
		endDragging = false;
	}
	
	//選択モードを非選択に戻す
	public void resetMode() {
		setMode( STATE_NONE );
	}

	public void endCharSelect() {
		// ブックビューの文字選択を終了させる
		if (listener != null) {
			listener.endAnyCharSelect();
		}
	}

	// getter
	/** 選択終了時のRect */
	public Rect getEndHandleRect() { return endHandleRect; }
	
	/**
	 * Holds the action of the last event that reached the switch in onTouchEvent, or -1 before
	 * any. Events in none or range mode, on unselectable contents or with several pointers leave
	 * it unchanged.
	 */
	public int getLastAction() {
		return lastAction;
	}
	
	public XmdfMarkInfo getMarkInfoAt(MotionEvent event) {
		// Marks are looked up only when the book is in the opened state and shows body or word
		// contents. In char-select state, for example, this returns null.
		if ( ( bookView.getBookViewStatus() != XmdfViewer.STATUS_OPENED ) ||
				( ( bookView.getContentsType() != XmdfUIBase.CONTENTS_TYPE_BODY ) && ( bookView.getContentsType() != XmdfUIBase.CONTENTS_TYPE_WORD ) ) ) {
			return null;
		} else {
			return bookView.getMarkInfoByXYPos((int)event.getX(), (int)event.getY() );
		}
	}

	/** 選択開始時のRect */
	public Rect getStartHandleRect() { return startHandleRect; }
	
	/** 現在の選択状態を返却 */
	public byte getMode() { return selectMode; }

	public boolean isDragging() {
		return startDragging || endDragging;
	}
	
	/** ブックビューが編集状態かどうか */
	public boolean isBookInEditState() {
		return ( bookView != null 
				&& bookView.getBookViewStatus() == XmdfViewer.STATUS_CHAR_SELECT );
	}

	public boolean hasHandleRects() {
		return ( startHandleRect != null && endHandleRect != null );
	}
	
	/** 除外フラグ(0x4)を含まず、対象フラグのいずれかを含む位置か */
	public boolean isSelectablePoint(Point point) {
		// Example: object type 0x21 has 0x1 and no 0x4, so it is selectable; 0x5 has 0x4, so it is
		// rejected even though it also has 0x1.
		long supportedObjectType = bookView.getPointerController().getPointerStatus( point ).getObjectType();
		return !hasFlag(supportedObjectType, 4) &&
				( 	hasFlag(supportedObjectType, 0x00000001) ||
					hasFlag(supportedObjectType, 0x00000080) ||
					hasFlag(supportedObjectType, 0x00000020) ||
					hasFlag(supportedObjectType, 0x00000040) );
	}

	/**
	 * Only block mode drops back to none here. The other modes keep their mode, so the next press
	 * can start a new selection in the same mode.
	 */
	private void endSelection() {
		removeDecideView();
		
		if ( selectMode == STATE_BLOCK ){
			// ブックビューの文字選択を終了させる
			endCharSelect();
			selectMode = STATE_NONE;
		}
		//パレットの表示
		setPaletteVisible(true);
		
		clearSelectionState();

		startHandleRect = null;
		endHandleRect = null;
		startDragging = false;
		endDragging = false;
	}
	
	//戻るキーで選択を終了した場合はtrueを返す
	public boolean handleKeyEvent(KeyEvent event) {
		// Only the release of the back key ends a selection; key-down events and other keys return
		// false.
		if( event.getAction() == KeyEvent.ACTION_UP ) {
			switch( event.getKeyCode() ) {
				case KeyEvent.KEYCODE_BACK:
					return endSelectionIfActive();
			}
		}
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event to the caller.
		if( selectMode == STATE_NONE ) {
			return false;
		} else if( selectMode == STATE_RANGE ) {
			int action = event.getAction();
			// Range mode consumes every event, but only a press or a release tries to clear a
			// mark.
			if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ) {
				clearMarkAtEvent(event);
			}
			return true;
		} else {
			// Search and comic contents consume the event without selecting and report that no
			// drag is in progress.
			if (!isSelectableContents()) {
				notifyDragState(false);
				return true;
			}
			
			//2本指以上の場合に処理を飛ばす
			if (event.getPointerCount() > 1) {
				if (isBookInEditState()) {
					endSelection();
				}
				notifyDragState(false);
				multiTouch = true;
				return true;
			} else if (multiTouch) {
				multiTouch = false;
				setPaletteVisible(false);
				notifyDragState(true);
			}
			
			this.lastAction = event.getAction();
			Point point = new Point((int) event.getX(), (int) event.getY());
			
			
			switch (lastAction) {
				case MotionEvent.ACTION_DOWN:
					pressed = true;
					int status = bookView.getBookViewStatus();
					// A press at a selectable point outside edit state drops the handles and drag
					// flags and starts a fresh selection there.
					if (isSelectablePoint(point) && !isBookInEditState() ) {
						resetAndPress(point);
					}
					
					// status was read before resetAndPress, so a press that has just entered
					// char-select state still takes the else branch and hides the palette.
					if( status == XmdfViewer.STATUS_CHAR_SELECT ) {
						if (hasHandleRects()) {
							// With both handles shown, a press inside the start rect begins
							// dragging handle 1, and a press inside the end rect begins dragging
							// handle 2.
							checkHandleHit(event);
						}
						if (!isDragging()) {
							notifyDragState(false);
						}
					} else {
						setPaletteVisible(false);
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					handleTouchMove(event);
					break;
					
				case MotionEvent.ACTION_UP:
					pressed = false;
					// In edit state, the release commits the range for a dragged handle, a tap
					// with handles shown but no drag ends the selection, and with no handles the
					// pointer is released at the point. Outside edit state the palette is shown
					// again.
					if ( isBookInEditState() ) {
						if ( hasHandleRects() ) {
							if (isDragging()) {
								if (startDragging) {
									bookView.changeSelectRange( point , 1);
								} else if (endDragging) {
									bookView.changeSelectRange( point, 2 );
								}
							} else {
								endSelection();
							}
						} else {
							bookView.releasePointer(point);
						}
					} else {
						setPaletteVisible(true);
					}
					// Drag flags are cleared on every release, so a drag never carries into the
					// next gesture.
					startDragging = false;
					endDragging = false;
					break;
			}
			return true;
		}
	}

	private boolean isSelectableContents() {
		final byte contentsType = bookView.getContentsType();
		return ( contentsType != XmdfUIBase.CONTENTS_TYPE_SEARCH && contentsType != XmdfUIBase.CONTENTS_TYPE_COMIC);
	}
	
	/**
	 * The test needs all bits of flag to be set. For example, flags 0x81 with flag 0x80 gives 0x80
	 * == 0x80, which is true.
	 */
	private static boolean hasFlag(long flags, int flag) {
		long flagLong = flag;
		return (flags & flagLong) == flagLong;
	}
	
	private void handleTouchMove(MotionEvent event) {
		
		// Points left of or above the view are ignored.
		if ( event.getY() < 0 || event.getX() < 0) {
			return;
		}
		
		Point point = new Point((int) event.getX(), (int) event.getY());

		if (!isSelectablePoint(point)) {
			return;
		}

		// Outside edit state, each move while pressed restarts the selection at the new point, so
		// the press follows the finger until char select begins.
		if ( !isBookInEditState() ) {
			if ( pressed ) {
				resetAndPress(point);
			}
		} else if ( !hasHandleRects() ) {
			bookView.getPointerController().movePointer( point );
		} else {
			if (startDragging) {
				bookView.changeSelectRange( point , 1 );
			} else if (endDragging) {
				bookView.changeSelectRange( point , 2 );
			} else {
				checkHandleHit(event);
			}
		}
	}

	private void resetAndPress(Point point) {
		startDragging = false;
		endDragging = false;
		startHandleRect = null;
		endHandleRect = null;
		handleTouchDown(point);
	}

	/**
	 * Both rects must be non-null; callers check hasHandleRects first. The start rect is tested
	 * first, so it wins where the two overlap.
	 */
	private void checkHandleHit(MotionEvent event) {
		Point point = new Point((int) event.getX(), (int) event.getY());
		if (startHandleRect.contains(point.x, point.y)) {
			beginHandleDrag(1);
		} else if (endHandleRect.contains(point.x, point.y)) {
			beginHandleDrag(2);
		}
	}

	public void startHandleDrag(int handleType) {
		// Outside callers can begin a drag only in word, char or block mode, in edit state and
		// with both handles present.
		if (selectMode == STATE_NONE || selectMode == STATE_RANGE || !isBookInEditState() || !hasHandleRects()) {
			return;
		}
		beginHandleDrag(handleType);
	}

	private void beginHandleDrag(int handleType) {
		// A drag already in progress blocks a second one, so only one handle moves at a time; a
		// handle type other than 1 or 2 is ignored.
		if (isDragging()) return;
		
		if (handleType == 1) {
			notifyDragStarted();
			startDragging = true;
			notifyDragState(true);
		} else if (handleType == 2) {
			notifyDragStarted();
			endDragging = true;
			notifyDragState(true);
		}
	}
	
	public void removeDecideView() {
		if ( listener != null ) {
			listener.removeCharSelDecideViewAndChangePoint();
		}
	}

	private void handleTouchDown(Point point) {
		if (isSelectablePoint(point)) {
			enterSelectModeIfNeeded();
			// Any pen key status, including the one enterSelectModeIfNeeded may have just switched
			// on, is switched off before the pointer is pressed.
			if (bookView.getPointerController().getPenKeyStatus()) {
				bookView.getPointerController().changePenKeyStatus(false);
			}
			bookView.getPointerController().pressPointer( point );
		}
	}

	private void enterSelectModeIfNeeded() {
		// Select mode is started only from outside char-select state, and never in none or range
		// mode; the second argument is 39 in every case.
		if (!isBookInEditState()) {
			if (selectMode != STATE_NONE && selectMode != STATE_RANGE) {
				bookView.getPointerController().changePenKeyStatus(true);
				if (selectMode == STATE_WORD) {
					bookView.startSelectMode(SELECT_LIMIT_LARGE, 39);
				} else if ( selectMode == STATE_CHAR) {
					bookView.startSelectMode(SELECT_LIMIT_SMALL, 39);
				} else if ( selectMode == STATE_BLOCK) {
					bookView.startSelectMode(SELECT_LIMIT_LARGE, 39);
				}
			}
		}
	}

	private void notifyDragStarted() {
		if ( listener != null ) {
			listener.onDragStarted();
		}
	}
	
	private boolean endSelectionIfActive() {
		// Returns true when a selection was active or a press was pending. In that case pressed is
		// reset, not-dragging is reported and the selection ends.
		if (isBookInEditState() || pressed) {
			pressed = false;
			notifyDragState(false);
			endSelection();
			return true;
		}
		return false;
	}
	
	private void clearSelectionState() {
		// Acts only in char-select state. The clear key is pressed once, and a second time when
		// the book view reports that char selecting has started. Exceptions are swallowed so that
		// teardown continues.
		if( bookView.getBookViewStatus() != XmdfViewer.STATUS_OPENED && bookView.getBookViewStatus() == XmdfViewer.STATUS_CHAR_SELECT ) {
			try {
				// BookViewの現在のモードをコマンドで戻す
				bookView.getKeyController().pressClearKey();
				if ( bookView.isCharSelectingStart() ) {//CharSelectingStart()なら、もう一度pressClearKey。
					bookView.getKeyController().pressClearKey(); 
				}
			} catch( Exception e ) {
				// 例外は無視する
			}
		}
	}

	private boolean clearMarkAtEvent(MotionEvent event) {
		final XmdfMarkInfo markInfo = getMarkInfoAt(event);
		if ( markInfo != null ) {
			// A mark whose start and end offsets are both zero counts as no mark, and the method
			// returns false.
			if ( markInfo.getStartOffset() != 0 || markInfo.getEndOffset() != 0 ) {
				bookView.markClear( markInfo );
				if (listener != null) {
					listener.onMarkCleared(markInfo);
				}
				// The only caller runs in range mode, so the mode stays unchanged there.
				if ( selectMode != STATE_RANGE ) {
					selectMode = STATE_NONE;
				}
				return true;
			}
		}
		return false;
	}
	
	private void setMode( byte state ) {

		// Setting the current mode again does nothing. A real change first clears any char-select
		// state in the book view.
		if( selectMode != state ) {
			clearSelectionState();
			selectMode = state;
		}
	}

	private void notifySelectionCleared() {
		if (listener != null) {
			listener.onSelectionCleared();
		}
	}

	/**
	 * Callbacks to the screen that owns the selection; none are required, since the listener may
	 * be null.
	 */
	public interface SelectionListener {
		public void removeCharSelDecideViewAndChangePoint();
		public void endAnyCharSelect();
		public void setVisiblePalette(boolean visible);
		public void onDragStarted();
		public void onSelectionCleared();
		public void onDragStateChanged(boolean dragging);
		public void onMarkCleared(XmdfMarkInfo markInfo);
	}
	
}
