/*
 * Turns touch, key and gesture events into scrolling, pinch zoom, item dragging and item selection
 * on a table sprite seen through an animated camera. onTouch is the entry point: two or more
 * pointers go to pinch handling, and a single pointer goes to handleTouch while the mode is DRAG.
 * Otherwise a single pointer goes through the press, drag-move and press-end steps, and the
 * GestureDetector then gets it for taps, long presses and flings. Two state fields run side by
 * side, state2 for the screen mode and state for the item-drag phase, and setState keeps them in
 * step. D-pad keys move selectedIndex within the cursor's focus range, and subclasses receive tap,
 * press, long-press and zoom callbacks.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.table;

import android.content.Context;
import android.hardware.SensorEvent;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.DeskTableSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.table.GridTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.common.ObjectStack;
import jp.co.welrirel.exapps.deskapp.engine.common.Pools;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.lib.util.MathUtil;
import jp.co.welrirel.util.DeskAppUtil;

/**
 * タッチイベントのハンドリング. <br>
 * 
 * 各状態の定義は{@link TouchState}を参照のこと. <br>
 *
 */
public abstract class TableTouchHandler implements OnGestureListener , OnDoubleTapListener{
	/** Gesture - Idle state. */
	public static final int STATE_IDLE = 0 ;
	/** Gesture - Dragging state. */
	public static final int STATE_DRAG = 1 ;
	/** Gesture - Waiting pointer-up state. */
	public static final int STATE_WAIT = 2 ;
	/** Gesture - every pointer-event blocked. */
	public static final int STATE_BLOCKED = 3 ;
	/** Constant for {@link #handleTouch(MotionEvent)}. */
	public static final int DRAG_THRESHOLD_SQ = 25 ;
	/** Constant for {@link #handleTouch(MotionEvent)}. */
	public static final int HOLD_TIMEOUT_MS = 160 ; 
	/** Constant for {@link #handleTouch(MotionEvent)}. */
	public static final int VERTICAL_SLOP = 99 ;
	/**
	 * 画面状態
	 */
	public static enum TouchState { 
		/** 通常 */
		NORMAL, 
		/** 移動中 */
		DRAG, 
		/** 一時的にタッチが効いていない場合など */
		FIX, 
		/** ズーム中 */
		ZOOM 
	}

	/**
	 * Set by onPressStart and cleared by onPressEnd and by every handled key press; reported
	 * through isTouching.
	 */
	protected boolean touching ;
	/**
	 * True from onPressStart until onPressEnd or clearPressed; while it is true, key input is
	 * refused, and both long press and drag scrolling require it.
	 */
	protected boolean pressed ;

	/**
	 * Set once a drag step moves 10 pixels on either axis and kept until the next press; after
	 * that, drag steps clear the selection.
	 */
	private boolean moved ;
	private int touchX ;
	private int touchY ;
	/**
	 * Point of the previous accepted press or drag step; the next drag delta and the velocity
	 * passed to checkEdge are measured from it.
	 */
	private float lastX ;
	private float lastY ;
	/**
	 * Time of the previous single-pointer event, used to derive the seconds passed to onPressEnd
	 * and onDragMove.
	 */
	private long lastTime ;

	/**
	 * Set on each drag step to the elapsed seconds times the scroll in pixels, then clamped to the
	 * camera size.
	 */
	private float offsetX ;
	private float offsetY ;
	/**
	 * Set by checkEdge when a drag pushes past a scroll bound faster than 75; cleared on every
	 * checkEdge call or by the matching consume method.
	 */
	private boolean flingPastStart ;
	private boolean flingPastEnd ;
	/**
	 * Cleared by disable and set by enable; while it is off, checkEdge returns false, which stops
	 * drag scrolling.
	 */
	private boolean enabled = true ;
	/**
	 * Read only in canZoom, so turning it off blocks pinch zoom.
	 */
	private boolean scrollEnabled = true ;
	private boolean zoomEnabled = true ;

	/**
	 * Grows by each addScroll amount; kept for subclasses.
	 */
	protected float scrollOffset = 0 ; 

	/**
	 * Set when a pinch pointer lifts and cleared on the next ACTION_DOWN; while set, taps are
	 * refused and flings are accepted even if canFling says no.
	 */
	private boolean pinchEnded = false ;
	/**
	 * Item-drag phase, one of the STATE_ constants; handleTouch moves it to DRAG, WAIT or BLOCKED,
	 * and setState resets it to IDLE whenever the mode leaves DRAG.
	 */
	private int state = 0 ;

	/**
	 * Reference point of the item drag; handleTouch moves it only after the finger has travelled 5
	 * pixels from it.
	 */
	private int downX = 0 ;
	private int downY = 0 ;
	/**
	 * elapsedRealtime of the last ACTION_DOWN; set back to zero once the hold check in handleTouch
	 * has run.
	 */
	private long pressTime = 0L ;

	/**
	 * Pinch distance at the last applied zoom step; quantizeZoom measures from it, so small moves
	 * add up until they reach a whole step.
	 */
	private double previousPinchDistance = 0.0 ;

	public boolean disabled = false ;
	/**
	 * Multiplier that maps the device's maximum fling velocity to 6000; for example, a maximum of
	 * 8000 gives 0.75. It stays 1 when the reported maximum is not positive.
	 */
	private float flingScale = 1F ;

	protected Context context ;
	protected AnimatedCamera display ;
	protected TableSprite table ;
	protected SpriteList cursor ;
	protected int selectedIndex ;
	/**
	 * Holds ten spare vectors for checkEdge and onDragMove; each pop is pushed back in a finally
	 * block.
	 */
	private ObjectStack<Vector3> pool ;

	protected GestureDetector gestureDetector ;

	/**
	 * Screen mode; it decides which of the can... checks pass and whether handleTouch is used.
	 */
	protected TouchState state2 ;
	private int focusIndex ;
	/**
	 * Frame size from LayoutScale, read once; quantizeZoom divides the change in pinch distance by
	 * it to count zoom steps.
	 */
	private final double frameInterval ;
	/**
	 * The table must be a DeskTableSprite because handleTouch casts it back, and the context must
	 * be a DeskApp because isTouchAllowed casts it. Selection and focus start at -1, meaning none.
	 */
	public TableTouchHandler( Context context , AnimatedCamera display , DeskTableSprite table , SpriteList cursor ) {
		this.context = context ;
		this.display = display ;
		this.table   = table   ;
		this.cursor  = cursor  ;
		
		focusIndex = -1 ;

		this.selectedIndex = -1 ;

		this.pool = Pools.createPool( 10 ) ;
		this.gestureDetector = new GestureDetector( context , this ) ;

		// Lets onFling compare its speed thresholds against a fixed maximum of 6000, whatever the
		// device reports.
		final int maxd = ViewConfiguration.get(context).getScaledMaximumFlingVelocity() ;
		if (maxd > 0) {
			this.flingScale = 6000F / maxd ;
		}
		this.gestureDetector.setIsLongpressEnabled( true ); 
		state2 = TouchState.NORMAL ;
		
		frameInterval = LayoutScale.getInstance().getFrameSize();
	}
	
	/**
	 * Scrolls by whole rows: direction times (item height + row) pixels is added to the camera
	 * target and clamped to the skew and spacing bounds. For example, height 200, row 20,
	 * direction -1 and a target of 500 px give 280 before clamping.
	 */
	private void animateScroll( int direction , float duration ) {
		final LayoutItem item = this.table.getItem( ) ;
		float diff = direction * ( item.getHeight() + item.row );
		final AnimatedCamera p = this.display ;
		float target = MathUtil.clamp( diff + p.unitsToPixels( p.targetY ) , item.getSkew() , item.getSpacing() ) ;

		// The target is converted back to units, and the duration is truncated to an int.
		this.table.animateScrollTo( p.pixelsToUnits( target ) , 1 , (int) duration ) ;
	}
	
	/**
	 * Speed of the automatic scroll near the top or bottom edge.
	 * @param length
	 * @param max
	 * @return
	 */
	private float computeEdgeOffset( float length , float max ) {    
		// Duration of the edge auto-scroll: 800 at the edge line, falling linearly to 100 when
		// length reaches max, clamped to 100..800. For example, length 50 of max 100 gives 450, so
		// the deeper the finger goes past the edge, the faster the scroll.
		return AnimationUtils2.clamp( 800F - length * 700F / max , 100F , 800F ) ;
	}
	
	/**
	 * Converts the change of the pinch distance into zoom steps.
	 * @param distance
	 * @return
	 */
	private int quantizeZoom( double distance ) {
		// Change in pinch distance, measured in frame sizes.
		double gz =  ( distance - previousPinchDistance ) / frameInterval ;
		// A change of one step or more is rounded to whole steps; for example, 2.4 gives 2 and
		// -1.6 gives -2.
		if ( !( -1D < gz && gz < 1D ) ) {
			return (int)Math.round(gz);
		}
		// Below one step, a value counts only within 0.1 of a whole number, so 0.95 gives 1, -0.95
		// gives -1, and 0.5 or 0.05 give 0.
		int d = (int) Math.round(gz);
		double c = gz - d ;
		if ( !( -0.1 < c && c < 0.1 ) ) {
			return 0 ;
		}
		return d ;
	}
	
	/**
	 * Stops drag scrolling through checkEdge until enable is called.
	 */
	public void disable( ) {
		enabled = false ;
	}

	/**
	 * Handles a touch event while an item is dragged.
	 * @param event
	 * @return
	 */
	public boolean handleTouch( MotionEvent event ) {
		// Only reached while the mode is DRAG; coordinates are truncated to whole pixels.
		int x = (int) event.getX( ) ;
		int y = (int) event.getY( ) ;
		final DeskTableSprite t = (DeskTableSprite) table ;
		// Actions other than down, move and up fall through and are reported as handled.
		switch ( event.getAction( ) ) {
		case MotionEvent.ACTION_MOVE :
			// fix block
			if ( state == STATE_BLOCKED ) {
				// A press that began where no item was hit stays blocked until ACTION_UP.
				return false ;
			}
			// Offsets from the reference point, which starts at the down position.
			final int dx = x - downX , dy = y - downY ;
			final float distSq = dx * dx + dy * dy ;
			// check includes timeout
			if ( pressTime != 0 ) {
				// For the first 160 ms after the press, moves go only to the GestureDetector, so a
				// tap or long press can still be recognised.
				final long span = SystemClock.elapsedRealtime( ) - pressTime ;
				if ( span < HOLD_TIMEOUT_MS ) {
					gestureDetector.onTouchEvent( event ) ;
					return true ;
				} else {
					// recognized scroll
					if ( Math.abs( dy ) < VERTICAL_SLOP ) {
						// keep dragging
						if ( state == STATE_DRAG ) {
							// While the phase is already DRAG, the move is consumed unchanged and
							// pressTime stays set.
							return true ;
						}
						// A scroll direction of -1 at the finger means no drag can start here; the
						// phase waits for pointer up and the event is reported as not handled.
						if ( t.getScrollDirection( x , y ) == -1 ) {
							state = STATE_WAIT ;
							return false ;
						}
						state = STATE_DRAG ;
					}
					// Cleared whether or not a drag started, so the hold check runs once per
					// press. A vertical move of 99 pixels or more leaves the phase unchanged, so
					// unless it is already DRAG the move goes to the GestureDetector.
					pressTime = 0 ;
				}
			}
			// pass it on
			if ( state != STATE_DRAG ) {
				return gestureDetector.onTouchEvent( event ) ;
			}
			// Jitter filter: moves under 5 pixels (25 squared) snap back to the reference point,
			// and larger ones make the current point the new reference. For example, dx 3 and dy 4
			// give 25, which is accepted.
			if ( distSq >= DRAG_THRESHOLD_SQ ) {
				downX = x ;
				downY = y ;
			} else {
				x = downX ;
				y = downY ;
			}
			final AnimatedCamera p = this.display ;
			// Edge auto-scroll starts only when no camera animation is running, so it is not
			// restarted on every move.
			if ( !p.isRunning( ) ) {
				final Vector3 pooled = new Vector3( ) ;
				final GridLayout v = (GridLayout) this.table.getItem() ;
				// Maps the finger's offset from the screen centre to world space and back to
				// pixels, for comparison with the layout's top and bottom offsets.
				p.pixelToWorld( 0 , y - p.height / 2 , 0 , pooled);
				final float unitY = p.unitsToPixels( pooled.y ) ;
				if ( unitY > v.getTopOffset( ) ) {
					// Past the top offset it scrolls one row in the positive direction, and past
					// the bottom offset one row in the negative; the deeper the finger, the
					// shorter the duration.
					this.animateScroll( 1 , computeEdgeOffset( unitY - v.getTopOffset( ) , v.getHeight() ) ) ;
				} else if ( unitY < v.getBottomOffset( ) ) {
					this.animateScroll( -1 , computeEdgeOffset(  v.getBottomOffset( ) - unitY , v.getHeight() ) ) ;
				}
			}	
			// The item follows the finger, or the held reference point, on every accepted move.
			t.onPositionChanged( x , y , false ) ;
			break ;
		case MotionEvent.ACTION_DOWN :
			// Stamped even when the press turns out to be blocked.
			pressTime = SystemClock.elapsedRealtime( ) ;
			// A hit test of -1 means no item under the finger, so the whole press is blocked.
			if ( t.getValueFor( x , y ) == -1 ) {
				state = STATE_BLOCKED ;
				return false ;
			}
			downX = x ;
			downY = y ;
			gestureDetector.onTouchEvent( event ) ;
			break ;
		// On release, a blocked press ends unhandled, a drag drops the item at the release point
		// through onIndexChanged, and anything else is left to the GestureDetector.
		case MotionEvent.ACTION_UP :
			if ( state == STATE_BLOCKED ) {
				state = STATE_WAIT ;
				return false ;
			} else if ( state == STATE_DRAG ) {
				// dragging condition.
				t.onIndexChanged( x , y ) ;
				state = STATE_WAIT ;
			} else {
				return gestureDetector.onTouchEvent( event ) ;
			}
			break ;
		}
		return true ;
	}

	/**
	 * Handles only the centre and four arrow keys, and only while the mode is NORMAL and no touch
	 * press is in progress.
	 */
	public boolean handleKeyDown( int code, KeyEvent event) {
		if ( !canHandleKey( code , event ) ) {
			return false ;
		}
		switch ( code ) {
		case KeyEvent.KEYCODE_DPAD_CENTER :
		case KeyEvent.KEYCODE_DPAD_RIGHT :
		case KeyEvent.KEYCODE_DPAD_LEFT :
		case KeyEvent.KEYCODE_DPAD_UP :
		case KeyEvent.KEYCODE_DPAD_DOWN : 
			break ;
		default :
			return false ;
		}
		// The primary range seeds the first selection, and the focus range bounds later moves.
		final IndexRange f = this.cursor.getPrimaryRange( ) ;
		final IndexRange c = this.cursor.getCursorRange( ) ;
		final IndexRange p = this.cursor.getFocusRange( ) ;
		final int startIndex = f.getStart() ;
		final int endIndex = f.getEnd() ;
		final int start = p.getStart() ;
		final int end = p.getEnd() ;
		// Previous selection, restored when a move would leave the focus range.
		final int temp = selectedIndex ;
		final GridLayout t = (GridTableSprite) table.getItem( ) ;
		// Any handled key clears the touching flag reported by isTouching.
		touching = false ;
		// With the cursor's focus cleared, left and right only report to the table, with true for
		// left and false for right.
		if ( this.cursor.isFocusCleared() ) {
			switch ( code ) {
			default :
				// skips process
				break ;
			case KeyEvent.KEYCODE_DPAD_LEFT :
				selectedIndex = -1 ;
				this.table.notifySelected( true ) ;
				return true ;
			case KeyEvent.KEYCODE_DPAD_RIGHT :
				selectedIndex = -1 ;
				this.table.notifySelected( false ) ;
				return true ;
			}
		} else if ( selectedIndex == -1 ) {
			switch ( code ) {
			default :
				// skips process
				break ;
			case KeyEvent.KEYCODE_DPAD_CENTER :
				selectedIndex = -1 ;
				return true ;
			case KeyEvent.KEYCODE_DPAD_RIGHT :
			case KeyEvent.KEYCODE_DPAD_LEFT :
			case KeyEvent.KEYCODE_DPAD_UP :	
			case KeyEvent.KEYCODE_DPAD_DOWN :
				selectedIndex = t.computeIndex( startIndex , endIndex , code ) ;
				return true ;
			}
		} else {
			// With a selection, centre presses the item. Right clears the selection when isEnabled
			// holds for it, and left does so when isVisible holds, reporting as in the
			// cleared-focus case; other arrows move it.
			switch ( code ) {	
			default :
				// skips process
				break ;
			case KeyEvent.KEYCODE_DPAD_CENTER :
				onItemPress( selectedIndex ) ;
				return true ;
			case KeyEvent.KEYCODE_DPAD_RIGHT :
			case KeyEvent.KEYCODE_DPAD_LEFT :
			case KeyEvent.KEYCODE_DPAD_UP :
			case KeyEvent.KEYCODE_DPAD_DOWN :	
				if ( code == KeyEvent.KEYCODE_DPAD_RIGHT && t.isEnabled( selectedIndex ) ) {
					selectedIndex = -1 ;
					this.table.notifySelected( false ) ;
					return true ;
				}
				if ( code == KeyEvent.KEYCODE_DPAD_LEFT && t.isVisible( selectedIndex ) ) {
					selectedIndex = -1 ;
					this.table.notifySelected( true ) ;
					return true ;
				}
				// The new index is kept only inside the focus range. For example, with focus
				// 10..19, selection 18 and a move to 22, the selection stays 18, and onKey is
				// still called with it.
				selectedIndex = t.resolveIndex( code , selectedIndex ) ;
				if ( selectedIndex > end ) {
					selectedIndex = temp ;
				} else if ( selectedIndex < start ) {
					selectedIndex = temp ;
				}
				// onKey is skipped only while the index is still -1.
				if ( selectedIndex != -1 ) {
					this.table.onKey( selectedIndex ) ;
				}
				return true ;
			}
		}
		// Reached only when the cleared-focus branch gets centre, up or down.
		return false ;
	}
	
	public boolean handleKeyUp( int code , KeyEvent event ) {
		return false ;
	}
	
	public void onSensorChanged( RenderTarget target , SensorEvent event ) {
		
	}
	
	protected void onKeyProcessed( int code ) {
		
	}

	/**
	 * Dispatches a touch event to pinch, drag and scroll handling.
	 * @param event
	 * @return
	 */
	public boolean onTouch( MotionEvent event ) {
		// getAction is compared unmasked, so the pointer-index bits stay in the value; only the
		// first or second pointer going down or up matches the pointer cases.
		final int action = event.getAction( ) ;
		// With two or more pointers, only pinch handling runs, and the event is consumed whenever
		// canZoom allows it.
		if ( event.getPointerCount( ) > 1 ) {
			if ( !canZoom( event ) ) {
				return false ;
			}
			final float _x = event.getX( 0 ) - event.getX( 1 ) ;
			final float _y = event.getY( 0 ) - event.getY( 1 ) ;
			// Distance between the first two pointers, in pixels.
			final double gc = Math.sqrt( _x * _x + _y * _y ) ;
			switch ( action ) {
			case MotionEvent.ACTION_MOVE :
				// gesture-branch
				int gz = quantizeZoom( gc ) ;
				if ( gz != 0 ) {
					if ( state2 == TouchState.ZOOM ) {
						onZoom( gz ) ;
						previousPinchDistance = gc ;
					}
				}
				break ;
			// gesture-end
			case MotionEvent.ACTION_POINTER_UP :	
			case MotionEvent.ACTION_POINTER_2_UP :
				// Lifting a pointer ends the pinch: the mode returns to NORMAL, pinchEnded blocks
				// the next tap, and the baseline resets to zero.
				setState( TouchState.NORMAL ) ;
				pinchEnded = true ;
				onPinchEnd( ) ;
				previousPinchDistance = 0.0F ;
				break ;
			// gesture-start
			case MotionEvent.ACTION_POINTER_DOWN :
			case MotionEvent.ACTION_POINTER_2_DOWN :
				// A second pointer landing sets the baseline distance and enters ZOOM.
				previousPinchDistance = gc ;
				setState( TouchState.ZOOM ) ;
				onZoomStart( event ) ;
				break ;
			}
			return true ;
		}
		touchX = (int) event.getX( ) ;
		touchY = (int) event.getY( ) ;
		long now = SystemClock.elapsedRealtime( ) ;
		// Milliseconds since the previous single-pointer event, turned into seconds in dif; after
		// an idle pause this can be large.
		long ed = now - lastTime ;
		lastTime = now ;
		float dif = ed * 0.001F ;
		// In DRAG mode handleTouch runs first; when it returns false, the event continues to the
		// scroll steps below.
		if ( isDragging( event ) && handleTouch( event ) ) {
			return true ;
		}
		// In FIX or ZOOM mode, the event is consumed without reaching the GestureDetector.
		if ( !canTouchScroll( event ) ) {
			return true ;
		}
		// canTouch
		switch ( action ) {
		default :
			break ;
		case MotionEvent.ACTION_UP :
			onPressEnd( touchX , touchY , dif ) ;
			break ;
		case MotionEvent.ACTION_MOVE :
			// The vertical finger move since the last accepted point is the velocity that
			// checkEdge tests.
			onDragMove( touchX , touchY , touchY - lastY , dif ) ;
			break ;
		case MotionEvent.ACTION_DOWN :
			lastTime = now ;
			// pinchEnded is cleared only here, at the start of a new gesture.
			pinchEnded = false ;
			onPressStart( touchX , touchY ) ;
			break ;
		}
		// handle call back
		gestureDetector.onTouchEvent( event ) ;
		return true ;
	}
	/**
	 * Called when a pinch gesture starts.
	 * 
	 * @param event
	 */
	protected void onZoomStart( MotionEvent event ) {
		
	}
	
	protected void onPinchEnd( ) {
		
	}
	
	/**
	 * Receives the zoom step count from quantizeZoom, which is never zero here; it is positive
	 * when the pointers moved apart.
	 */
	public abstract void onZoom( int gap );
	/**
	 * @param event
	 * @return
	 */
	protected boolean isTouchAllowed(MotionEvent event) {
		// The context must be a DeskApp; touches are refused while its getAllDisable is true.
		DeskApp a = (DeskApp) this.context ;
		return !a.getAllDisable() ;
	}
	
	protected boolean isDragging( MotionEvent event ) {
		return state2 == TouchState.DRAG ;
	}
	
	public boolean isScrollable() {
		// Same test as canTouchScroll.
		return state2 != TouchState.FIX && state2 != TouchState.ZOOM ;
	}

	protected boolean canFling( MotionEvent _from , MotionEvent _to , float velocityX , float velocityY ) {
		return canTouchScroll( _from ) ;
	}

	/**
	 * @param code
	 * @param aEvent
	 * @return
	 */
	protected boolean canHandleKey( int code , KeyEvent aEvent ) {
		// Keys are refused outside NORMAL mode and during a touch press.
		if ( state2 != TouchState.NORMAL ) {
			return false ;
		}
	    if ( this.pressed ) {
	    	return false ;
	    }
	    return true ;
	}
	
	protected boolean canLongPress( MotionEvent event ) {
		// The public disabled flag affects only long press.
		if ( disabled ) {
			return false ;
		}
		if ( state2 != TouchState.NORMAL ) {
			return false ;
		} 
		if ( !pressed ) {
			return false ;
		}
		return true ;
	}
	/**
	 * ピンチインアウトが許されるかどうか.
	 * 
	 * @param event ピンチインアウト時のMotionEvent
	 * @return
	 */
	protected boolean canZoom( MotionEvent event ) {
		// A pinch needs NORMAL or ZOOM mode, with both scroll and zoom enabled.
		if ( !( state2 == TouchState.NORMAL || state2 == TouchState.ZOOM ) ) {
			return false ;
		}
		if ( !scrollEnabled || !zoomEnabled ) {
			return false ;
		}
		return true ;
	}
	
	/**
	 * @param event
	 * @return
	 */
	protected boolean canTouchScroll( MotionEvent event ) {
		if ( !( state2 != TouchState.FIX && state2 != TouchState.ZOOM ) ) {
			return false ;
		}
		return true ;
	}

	/**
	 * @param from
	 * @return
	 */
	protected boolean canSingleTap( MotionEvent from ) {
		// No tap right after a pinch within the same gesture.
		if ( state2 != TouchState.NORMAL || pinchEnded ) {
			return false ;
		}
		return true ;
	}
	
	/**
	 * スクロール位置が端に達しているかを判定する. <br>
	 * 
	 * @param event
	 * @param velocity 現在のスクロール量
	 * @return スクロールしてよいかどうか
	 */
	protected boolean checkEdge( MotionEvent event, float velocity) {
		// Compares the camera target y with a lower bound from getSkew and an upper bound from
		// getScale. At a bound, motion back inside is allowed, while motion further out is refused
		// and, above 75, also sets a fling flag. For example, a target below skew with velocity 80
		// sets flingPastEnd and returns false.
		final LayoutItem b = this.table.getItem() ;
		final AnimatedCamera p = this.display ;
		final ObjectStack<Vector3> c = this.pool ;
		final Vector3 pooled = c.pop( );
		try {
			// Only y of the pooled vector is used.
			pooled.y = p.targetY ;
			boolean canScroll = true ;

			// Reset on every call, so the flags describe only the latest drag step.
			flingPastStart = false ;
			flingPastEnd = false ;

			final float skew = p.pixelsToUnits( b.getSkew() );
			final float spacing = p.pixelsToUnits( b.getScale() ) ;

			if ( pooled.y <= skew ) {
				if ( velocity < 0.0F ) {
					// Moving inward from the lower bound is allowed unless disable was called.
					return enabled ;
				}
				if ( velocity > 75.0F ) {
					flingPastEnd = true ;
				}
				canScroll = false ;
			} else if ( pooled.y >= spacing ) {
				if ( velocity > 0.0F ) {
					return enabled ;
				}
				if ( -velocity > 75.0F ) {
					flingPastStart = true ;
				}
				canScroll = false ;
			}
			// Inside both bounds, the result is just enabled.
			return enabled && canScroll ;
		} finally {
			c.push( pooled ) ;
		}
	}
	
	/**
	 * Ends the press without onPressEnd, so its final smooth scroll is skipped; long press stops
	 * and keys are accepted again.
	 */
	public void clearPressed( ) {
		pressed = false ;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return isTouchAllowed( event ) ;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling( MotionEvent from , MotionEvent to , float velocityX, float velocityY) {
		// Accepted when canFling allows it or a pinch ended in this gesture; the fling is reported
		// as handled even if no scroll follows.
		if ( canFling( from , to , velocityX , velocityY ) || pinchEnded ) {
			final IndexRange c = this.cursor.getPrimaryRange( ) ;
			// No fling scroll when the primary range is empty or holds a single index.
			final int span = c.getEnd( ) - c.getStart( ) ;
			// Velocity normalised by flingScale; 500 is the minimum speed for a fling scroll.
			float speed = Math.abs(velocityY) * flingScale ;
			if ( span > 0 && speed > 500F ) {
				// Speeds from 500 to 4000 map to 0..1, and the duration to 530..760 ms. For
				// example, -3000 px/s with a scale of 0.75 gives 2250, then 0.5, then 645 ms.
				speed = MathUtil.clamp( ( speed - 500F ) / 3500F , 0F , 1F ) ;
				float duration = speed * 230F + 530F ;
				final int limit = DeskAppUtil.scaleForDisplayMode( this.table.getItem().getSpanCount() );
				// The row count is the unscaled velocity times -4.9/2000, truncated and kept
				// within ±limit. For example, -3000 gives 7 rows, and a velocity under about 408
				// gives 0.
				this.animateScroll( MathUtil.clampInt( (int) ( velocityY * -4.9F / 2000F ) , -limit , limit ) , duration ) ;	
			}
			return true ;
		}
		return false ;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent event) {
		// Needs NORMAL mode, a press in progress and the disabled flag off.
		if ( !canLongPress( event ) ) {
			return ;
		}
		final int x = (int) event.getX( ) ;
		final int y = (int) event.getY( ) ;
		// ----------------------------------------------------
		// オーバライド先に関連づけて実行できる様に切り出し
		// ----------------------------------------------------
		final int index = table.getValueFor( x , y ) ;
		// A hit test of -1 means no item, so nothing happens.
		if ( index == -1 ) {
			return ;
		}
		onItemLongPress( index ) ;
		
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll( MotionEvent from , MotionEvent to, float distanceX, float distanceY) {
		return false ;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent event) {
		// Do not define.
	}


	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
        // Refused outside NORMAL mode and after a pinch within the same gesture.
        if (!canSingleTap( event )) {
        	return false ;
        }
        final int x = (int) event.getX( );
    	final int y = (int) event.getY( );
        // ----------------------------------------------------
        // オーバライド先に関連づけて実行できる様に切り出し
        // ----------------------------------------------------
        final int index = table.getValueFor( x , y ) ;
        if ( index == -1  ) {
        	return false ;
        }

        onItemTap( index ) ;
        return true ;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTap(android.view.MotionEvent)
	 */
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		return false ;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTapEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false ;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnDoubleTapListener#onSingleTapConfirmed(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false ;
	}
		
	public int getSelectedIndex( ) {
		return this.selectedIndex ;
	}
	
	public int getFocusIndex( ) {
		return this.focusIndex ;
	}
	
	public int getState( ) {
		return this.state ;
	}
	
	public int getTouchX( ) {
		return this.touchX ;
	}
	
	public int getTouchY( ) {
		return this.touchY ;
	}
	
	public boolean isTouching( ) {
		return touching ;
	}
	
	public void setSelected( int anIndex ){
		this.selectedIndex = anIndex ;
	}
	
	public void setFocus( int anIndex ) {
		this.focusIndex = anIndex ;
	}
	
	public void setScrollEnabled( boolean enable ) {
		scrollEnabled = enable ;
	}

	/** Pinch zoom is allowed only while this is on; the table turns it off while it changes level. */
	public void setZoomEnabled( boolean enable ) {
		zoomEnabled = enable ;
	}
	
	/**
	 * Leaving DRAG during an item drag first reports the drop at the reference point through
	 * onIndexChanged. Any mode other than DRAG then resets the drag phase to IDLE, while entering
	 * DRAG leaves it unchanged.
	 */
	public void setState( TouchState _state ) {
		if ( state2 == TouchState.DRAG && _state != TouchState.DRAG ) {
			if ( state == STATE_DRAG ) {
				// handle call back.
				table.onIndexChanged( downX , downY ) ;
				state = STATE_WAIT ;
			}
		}
		this.state2 = _state ;
		if ( _state != TouchState.DRAG ) {
			// default gesture state.
			this.state = STATE_IDLE ;
		} 
	}
	
	/**
	 * タッチスクロール開始地点での動作
	 * 
	 * @param startX
	 * @param startY
	 */
	protected void onPressStart(int startX , int startY ) {
		// Starts a touch scroll: the start becomes the previous point, movement and offsets reset,
		// and the item under the finger, or -1, becomes the selection.
		lastX = startX; 
		lastY = startY;

		offsetX = 0;
		offsetY = 0;
		pressed = true ;
		moved = false ;
		// setup touch.
		selectedIndex = table.getValueFor( startX , startY ) ;
		
		touching = true;
	}
	
	protected void onPressEnd( int aEnadX , int aEndY , float acceleration ) {
		if ( pressed ) {
			// A press that is still active settles the camera at its current target through
			// smoothScrollTo; the selection is cleared either way.
			table.smoothScrollTo( this.display.targetY , 2F ) ;
		}
		selectedIndex = -1;
		touching = false;
		lastX = aEnadX ;
		lastY = aEndY ;
		pressed = false ;
	}
	
	protected void onDragMove(int startX , int startY , float velocity , float duration ) {
		// Needs an active press and checkEdge's approval for this step's velocity. When refused,
		// lastX and lastY are kept, so the next delta includes this one.
		if ( !pressed || !checkEdge( null , velocity ) ) {
			return ;
		}
		final AnimatedCamera p = this.display ;

		// Negated finger delta, so the content follows the finger.
		float nextX = -(startX - lastX);
		float nextY = -(startY - lastY) ;

		// passed threshold
		if ( Math.abs( nextX ) >= 10F || Math.abs( nextY ) >= 10F ) {
			// A move of 10 pixels on either axis counts as moved.
			moved = true ;
		}

		final ObjectStack<Vector3> c = this.pool ;
		final Vector3 pooledWorld0 = c.pop( ) ;
		final Vector3 pooledWorld1 = c.pop( ) ;
		final Vector3 pooledDiff = c.pop( ) ;
		try {
			final LayoutItem b = this.table.getItem() ;
			b.getPoint( 0, pooledWorld0 ) ;
			final IndexRange loop = this.cursor.getFocusRange() ;
			final int last ;
			// The focus range is read under its own lock.
			synchronized( loop ) { 
				last = loop.getEnd() ;
			}
			b.getPoint( last , pooledWorld1 ) ;
			
			// Converts the pixel delta into world units.
			p.pixelToWorld( nextX , nextY , 0F , pooledDiff ) ;
			final float diffX = pooledDiff.x ;
			float diffY = pooledDiff.y ;

			int lastRow = b.getPage() ;
			int stride = b.getSpanCount() ;
			int spanCount = b.getPageCount() ;
			
			final float spacing , skew ;
			// The upper bound is getScale near the last pages and getSpacing elsewhere. For
			// example, a span count of 4 and a page count of 3 give a threshold of 8, so page 9
			// uses getScale.
			if ( lastRow > stride * spanCount - spanCount - 1 ) {
				spacing = p.pixelsToUnits(b.getScale( ) ) ;
			} else {
				spacing 	= p.pixelsToUnits(b.getSpacing( ) ) ;
			}
			skew 		= p.pixelsToUnits( b.getSkew( ) ) ;

			// Keeps the new target within skew..spacing. For example, a target of 1.0, diffY -0.5
			// and skew 0.8 give diffY -0.2.
			if ( p.targetY + diffY <= skew ) {
				diffY = skew - p.targetY ;
			} else if ( p.targetY + diffY >= spacing ) {
				diffY = spacing - p.targetY ;
			}
			// Moves the camera by the clamped delta, which is then converted back to pixels.
			p.translateBy( 0, diffY , 0) ;
			nextX = p.unitsToPixels( diffX ) ;
			nextY = p.unitsToPixels( diffY ) ;
		} finally {
			c.push( pooledWorld0 ) ;
			c.push( pooledWorld1 ) ;
			c.push( pooledDiff ) ;
		}
		
		// offsetX is always zero, and offsetY is the scroll in pixels times the elapsed seconds.
		offsetX = duration * 0 ;
		offsetY = duration * nextY;

		// ぎりぎり最後のスクロールになっていないかもしれないので
		// 画面サイズを考慮してまるめる
		final float halfW = p.width * 0.5F ;
		// The vertical limit is the full camera height, so offsetY stays within ±height and
		// offsetX within ±half the width.
		final float halfH = p.height ;
		offsetX = AnimationUtils2.clamp( offsetX , -halfW , halfW ) ;
		offsetY = AnimationUtils2.clamp( offsetY , -halfH , halfH ) ;

		lastX = startX ;
		lastY = startY ;

		// A press that has not moved keeps selecting the item under the finger; once it has moved,
		// the selection is cleared.
		if ( !moved ) {
			selectedIndex = this.table.getValueFor( startX , startY ) ;
		} else {
			selectedIndex = -1 ;
		}
		
		 // Runs after translateBy, once per accepted drag step.
		 p.applyTarget( ) ;
	}

	/**
	 * @return {@code true} while pressed.
	 */
	public boolean isPressed() {
		return pressed ;
	}
	public void enable( ) {
		enabled = true ;
	}
	public void addScroll( float s ) {
		scrollOffset += s ;
	}
	/**
	 * Reports a flag set by checkEdge once, then clears it; checkEdge also clears it on its next
	 * call.
	 */
	public boolean consumeFlingStart( ) {
		if ( flingPastStart ) {
			flingPastStart = false ;
			return true ;
		}
		return false ;
	}
	public boolean consumeFlingEnd( ) {
		if ( flingPastEnd ) {
			flingPastEnd = false ;
			return true ;
		}
		return false ;
	}
	/**
	 * Called when an item is pressed at the given index position. 
	 * Override this method to receive callbacks at this moment.
	 * 
	 * @param _index position of item selected.
	 */
	protected void onItemPress(int _index) {
		// do not implement here.
	}

	/**
	 * Called when an item is long pressed at the given index position. 
	 * Override this method to receive callbacks at this moment.
	 * 
	 * @param _index position of item selected.
	 */
	protected void onItemLongPress(int _index) {
		// do not implement here.
	}

	/**
	 * Called when an item is tapped at the given index position. 
	 * Override this method to receive callbacks at this moment.
	 * 
	 * @param _index position of item selected.
	 */
	protected void onItemTap(int _index) {
		// do not implement here.
	}

	/**
	 * @return {@code true} if the handler state is dragging.
	 */
	public boolean isDragActive() {
		// True only in the item-drag phase, not merely in the DRAG screen mode.
		return this.state == STATE_DRAG;
	}
}
