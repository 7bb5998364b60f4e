package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;

import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.util.DialogUtil;

/**
 * Wraps ListView so that the click, selection and scroll listeners set from outside are held here
 * and called through internal listeners, which add two-touch selection, focus handling and
 * skipping of disabled items.
 */
public class ExListView extends ListView {

	private static final int MSG_SELECT_CURRENT = 1;
	private static final int MSG_DELAYED_SELECT = 2;

	private static boolean reflectionResolved = false;
	private static boolean reflectionAvailable = false;
	private static java.lang.reflect.Field pendingCheckField = null;
	private static java.lang.reflect.Field selectedPositionField = null;

	private OnItemClickListener itemClickListener;
	private OnItemSelectedListener itemSelectedListener;
	private OnScrollListener scrollListener;

	/**
	 * Last position reported by touch, selection or idle scroll; INVALID_POSITION until one is set
	 * or after a new adapter.
	 */
	private int listPosition = ListView.INVALID_POSITION;
	private int previousPosition;
	/**
	 * Last position passed to the outside selection listener, so the same position is never
	 * reported twice in a row.
	 */
	private int notifiedPosition = ListView.INVALID_POSITION;

	private boolean twoTouchMode = false;

	private Object pendingCheckTarget = null;

	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private boolean focusManageEnabled = false;
	private boolean focusUpdating = false;
	private boolean skipDisabledItems = false;
	private boolean noFocusItemSelect = false;

	private boolean focusSelectEnabled = false;
	private boolean skipNextSelect = false;
	private boolean touchedItem = false;
	private boolean itemClickEnabled = true;

	private OnItemClickListener internalItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!itemClickEnabled) {
				return;
			}
			// The previous value is kept so that a second touch on the same item can be told apart
			// from a touch on a new one.
			previousPosition = listPosition;
			listPosition = position;

			if (twoTouchMode) {
				// A click needs focus as well, so the first touch that brings focus to the list
				// only selects.
				if (hasFocus() && previousPosition == position && itemClickListener != null) {
					// A second touch on the same position is reported as a click.
					itemClickListener.onItemClick(parent, view, position, id);
				} else {
					// Otherwise the touched item is only reported as selected.
					notifySelectionChanged(parent, view, id);
				}
				if (focusManageEnabled) {
					ExListView.super.requestFocus();
					ExListView.super.requestFocusFromTouch();
					// When focus select is on, selection is simulated from the touch and focus
					// paths instead.
					if (!focusSelectEnabled) {
						simulateKeySelect();
					}
				}
			} else {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(parent, view, position, id);
				}
			}
		}
	};

	private OnItemSelectedListener internalItemSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// A valid position without a view is ignored; a null view with a negative position
			// still passes through.
			if (view == null && position >= 0) {
				return;
			}

			// A disabled item is stepped over with a simulated DPAD_DOWN, which fires this
			// listener again for the next item, so runs of disabled items are skipped one step at
			// a time.
			if (skipDisabledItems && view != null && !view.isEnabled()) {
				KeyEvent event_down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
				ExListView.this.onKeyDown(event_down.getKeyCode(), event_down);
				KeyEvent event_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
				ExListView.this.onKeyUp(event_up.getKeyCode(), event_up);
				return;
			}

			listPosition = position;
			notifySelectionChanged(parent, view, id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			if (itemSelectedListener != null) {
				itemSelectedListener.onNothingSelected(parent);
			}
		}
	};

	private OnScrollListener internalScrollListener = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (scrollListener != null) {
				scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			ExListView.this.scrollState = scrollState;
			if (focusManageEnabled) {
				switch (scrollState) {
				// A touch scroll takes focus so that the item can be selected once scrolling
				// stops.
				case SCROLL_STATE_TOUCH_SCROLL:
					if (!ExListView.this.hasFocus()) {
						ExListView.this.requestFocus();
					}
					break;

				case SCROLL_STATE_IDLE:
					// focusUpdating stops this from running again while simulateKeySelect is
					// sending its own key events.
					if ((noFocusItemSelect || ExListView.this.hasFocus()) && !focusUpdating) {
						if (ExListView.this.hasFocus()) {
							// Any queued request is removed first, so several idle events lead to
							// a single simulated select.
							ExListView.this.handler.removeMessages(MSG_SELECT_CURRENT);
							ExListView.this.handler.sendEmptyMessage(MSG_SELECT_CURRENT);
						} else {
							// Without focus, the first visible row is reported as the current
							// item.
							ExListView.this.listPosition = ExListView.this.getFirstVisiblePosition();
							ExListView.this.notifySelectionChanged(ExListView.this, null, ExListView.this.getItemIdAtPosition(ExListView.this.listPosition));
						}
					}
					break;
				}
			}
			if (ExListView.this.scrollListener != null) {
				ExListView.this.scrollListener.onScrollStateChanged(view, scrollState);
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SELECT_CURRENT:
				ExListView.this.simulateKeySelect();
				break;

			case MSG_DELAYED_SELECT:
				ExListView.this.simulateKeySelect();
				break;
			}
		}
	};

	/**
	 * Reads the list's private tap-check runnable and selected-position field by reflection. Any
	 * failure turns reflection off for all instances, since the flags are static.
	 */
	private void getField() {
		if (!reflectionAvailable) {
			return;
		}

		try {
			// The fields are looked up once per process; the tap-check runnable is read per
			// instance, until a non-null value is found.
			if (!reflectionResolved) {
				reflectionResolved = true;
				pendingCheckField = AbsListView.class.getDeclaredField("mPendingCheckForTap");
				selectedPositionField = AdapterView.class.getDeclaredField("mSelectedPosition");
				selectedPositionField.setAccessible(true);
			}
			if (pendingCheckField != null && pendingCheckTarget == null) {
				boolean accessible = pendingCheckField.isAccessible();
				pendingCheckField.setAccessible(true);
				pendingCheckTarget = pendingCheckField.get(this);
				pendingCheckField.setAccessible(accessible);
			}
		} catch (Exception e) {
			reflectionAvailable = false;
		}
	}

	public ExListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners();
	}

	public ExListView(Context context) {
		super(context);
		initListeners();
	}

	/**
	 * The internal listeners are set on the superclass, because the overrides below only store the
	 * outside listeners.
	 */
	private void initListeners() {
		super.setOnItemClickListener(internalItemClickListener);
		super.setOnItemSelectedListener(internalItemSelectedListener);
		super.setOnScrollListener(internalScrollListener);

		getField();
	}

	/**
	 * Calls the outside listener only when listPosition differs from the last reported position.
	 */
	private void notifySelectionChanged(AdapterView<?> parent, View view, long id) {
		if (notifiedPosition != listPosition) {
			notifiedPosition = listPosition;
			if (itemSelectedListener != null) {
				itemSelectedListener.onItemSelected(parent, view, listPosition, id);
			}
		}
	}

	/**
	 * Gives the list a keyboard-style selection by sending DPAD_DOWN, and on legacy devices also
	 * ENTER. This happens only while it has focus, is not already updating, and is not scrolling.
	 */
	private void simulateKeySelect() {
		handler.removeMessages(MSG_DELAYED_SELECT);
		// skipNextSelect drops exactly one call.
		if (skipNextSelect) {
			skipNextSelect = false;
			return;
		}
		if (focusManageEnabled && hasFocus() && !focusUpdating && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			try {
				focusUpdating = true;
				if (ExListView.this.hasFocus()) {
					super.requestFocus();
					super.requestFocusFromTouch();
				}

				// Keys are sent only when nothing is selected, or when the selected position
				// cannot be read. This keeps an existing selection from moving down one row.
				if (selectedPositionField == null || selectedPositionField.getInt(this) == -1) {
					KeyEvent event_down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
					onKeyDown(event_down.getKeyCode(), event_down);
					KeyEvent event_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
					onKeyUp(event_up.getKeyCode(), event_up);

					// Press enter on the selected item without dispatching the click listener
					if (DeviceDisplayUtil.isLegacyDevice()) {
						// itemClickEnabled is turned off around ENTER so that the simulated press
						// does not reach the click listener.
						itemClickEnabled = false;
						KeyEvent event_down_8 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
						onKeyDown(event_down_8.getKeyCode(), event_down_8);
						KeyEvent event_up_8 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
						onKeyUp(event_up_8.getKeyCode(), event_up_8);
						itemClickEnabled = true;
					}
				}
				// On a reflection exception this line is not reached, so focusUpdating stays true
				// and later calls do nothing.
				focusUpdating = false;
			} catch (IllegalArgumentException e) {
				selectedPositionField = null;
				reflectionAvailable = false;
			} catch (IllegalAccessException e) {
				selectedPositionField = null;
				reflectionAvailable = false;
			}
		}
	}

	public int getCurrentScrollState() {
		return scrollState;
	}

	public int getListItemPosition() {
		return this.listPosition;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch cancels any queued delayed select.
		handler.removeMessages(MSG_DELAYED_SELECT);

		boolean result = super.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Click delivery is turned back on at the start of every touch gesture.
			itemClickEnabled = true;
			if (focusManageEnabled && !this.hasFocus()) {
				DialogUtil.hideKeyboard(this);

				// Block for 200 ms before continuing
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Records whether the gesture began on a row. On ACTION_UP, select is simulated only
			// for touches on empty space.
			touchedItem = this.pointToPosition((int) event.getX(), (int) event.getY()) != ListView.INVALID_POSITION;
			break;

		case MotionEvent.ACTION_CANCEL:
			touchedItem = false;
			break;

		case MotionEvent.ACTION_UP:
			if (getCurrentScrollState() == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				// The scroll listener's idle handling is forced here so that the selection logic
				// runs even if no idle state change has been delivered yet.
				internalScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
			}

			if (focusSelectEnabled && !touchedItem) {
				simulateKeySelect();
			}
			touchedItem = false;
			break;
		}

		return result;
	}

	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {
		super.onTouchModeChanged(isInTouchMode);
		if (focusSelectEnabled && isInTouchMode && hasFocus()) {
			handler.removeMessages(MSG_DELAYED_SELECT);
			// Placed at the front of the queue so that it runs before other pending messages once
			// touch mode starts.
			handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_DELAYED_SELECT));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (focusSelectEnabled && hasWindowFocus && isInTouchMode()) {
			simulateKeySelect();
		}
	}

	/**
	 * Runs the list's pending tap check immediately instead of posting it with a delay.
	 */
	@Override
	public boolean postDelayed(Runnable action, long delayMillis) {

		getField();
		// Only the list's own tap-check runnable is run at once; every other runnable is posted
		// normally with its delay.
		if (pendingCheckTarget != null && pendingCheckTarget.equals(action)) {
			action.run();
			return true;
		} else {
			return super.postDelayed(action, delayMillis);
		}
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		boolean result = super.requestFocus(direction, previouslyFocusedRect);
		if (focusSelectEnabled && isInTouchMode()) {
			simulateKeySelect();
		}
		return result;
	}

	public void setIsEnableFocusManage(boolean enable) {
		this.focusManageEnabled = enable;
	}

	public void setIsEnableFocusSelect(boolean enable) {
		this.focusSelectEnabled = enable;
	}

	public void setIsEnableNoFocusItemSelect(boolean enable) {
		this.noFocusItemSelect = enable;
	}

	public void setIsEnableSkipDisableItem(boolean enable) {
		this.skipDisabledItems = enable;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.itemSelectedListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
	}

	/**
	 * When true, the first touch on an item only selects it; a second touch on the same item reports a click.
	 */
	public void setTwoTouchMode(boolean enable) {
		this.twoTouchMode = enable;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Both positions are reset so that the first item of a new adapter is reported even if its
		// position matches the old one.
		listPosition = ListView.INVALID_POSITION;
		notifiedPosition = ListView.INVALID_POSITION;
		// With no-focus selection, a non-empty adapter reports item 0 as selected right away.
		if (adapter != null && adapter.getCount() > 0 && noFocusItemSelect) {
			listPosition = 0;
			notifySelectionChanged(this, null, getItemIdAtPosition(0));
		}
	}

}
