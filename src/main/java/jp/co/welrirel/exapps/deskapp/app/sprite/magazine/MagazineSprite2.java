/*
 * MagazineSprite2 joins two child sprites, a list view and a title grid, over one shared magazine
 * data object and one color animator, and shows them to the parent tab as one sprite. Lifecycle,
 * layout, update, draw, touch, sensor and key calls are passed on to both children, while getCount
 * folds the two child states into the single display mode that most branches here switch on.
 * Callback objects set up in the constructor turn a transition in one child into a move of the
 * other child or into a numbered event sent through notifyListeners. Data reloads arrive through
 * onBookChanged and are queued onto the GL thread. reloadAfterDataChange then refreshes whichever
 * child is showing, using the dataDirty and titleRefreshPending flags that earlier actions set.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine;

import android.content.Context;
import android.hardware.SensorEvent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

import app.magazine.MagazineSpriteBase;
import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview.MagazineListViewItemFactory;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview.MagazineListViewLayout;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.listview.MagazineListViewSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid.MagazineTitleGridSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid.MagazineTitleGridSprite2;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid.TitleGridDataSource;
import jp.co.welrirel.exapps.deskapp.app.sprite.tab.DeskTabSprite;
import jp.co.welrirel.exapps.deskapp.app.view.OverlayView;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabBookHolder;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabItem;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;
import jp.co.welrirel.lib.animation.ArgbColor;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.display.view.ScrollIndicatorView;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.util.DeskAppUtil;
import app.log.Logger;

/**
 * After release() both child fields are null, so any later call that reaches listSprite or
 * titleGridSprite throws NullPointerException.
 */
public class MagazineSprite2 extends MagazineSpriteBase {
	private DeskDrawResources engineContext;
	private MagazineListViewSprite listSprite;
	private MagazineTitleGridSprite2 titleGridSprite;
	/**
	 * The data object is shared with both children, and its store supplies the selection and the
	 * data sets that getCurrentItem and getSelectedBookId read.
	 */
	private MagazineSprite magazineData;
	/**
	 * The overlay whose notify sprite is the scroll indicator; panView and onUpdate reset its
	 * scale to 1.
	 */
	private OverlayView pageView;

	/**
	 * getCount returns this when no listed pair of child states matches, or when either child is
	 * null.
	 */
	public static final int MODE_INVALID = 7;
	public static final int STATE_IDLE = 2;
	public static final int STATE_LIST_OPEN = 3;
	public static final int STATE_TITLE_OPEN = 4;
	public static final int STATE_LIST_FIXED = 5;
	public static final int STATE_TITLE_FIXED = 7;
	public static final int STATE_TITLE_DRAG = 8;
	public static final int STATE_LIST_DRAG = 9;

	/**
	 * These codes go to notifyListeners; some calls here also pass the bare numbers 5, 9, 24 and
	 * 25, which have no named constant in this class.
	 */
	public static final int EVENT_TITLE_TAP = 10;
	public static final int EVENT_TAB_SELECT = 11;
	public static final int EVENT_TAB_OPEN = 12;
	public static final int EVENT_TAB_CLOSE = 13;
	public static final int EVENT_REFRESH = 16;
	public static final int EVENT_ITEM_ACTION = 17;
	public static final int EVENT_BACK = 18;
	public static final int EVENT_MENU = 19;
	public static final int EVENT_SCROLL_END = 20;
	public static final int EVENT_SECRET_MODE = 21;
	public static final int EVENT_LIST_CHANGED = 22;
	public static final int EVENT_DETAIL_VIEW = 23;

	private static final String TAG = "DeskMagazineSprite";

	/**
	 * Set through setPendingBookId; on the first reload, selectDefaultItem opens the slot whose id
	 * matches this one.
	 */
	private String pendingBookId = null;
	/**
	 * Holds the label of the tab last focused in the list or last moved in the grid, and
	 * getSelectedItemName returns it.
	 */
	private String selectedItemName;
	/**
	 * Set true by the constructor and cleared at the end of the first reloadAfterDataChange, so
	 * the pending book is opened at most once.
	 */
	private boolean pendingOpen = false;

	public static final int MODE_IDLE = 0;
	public static final int MODE_ACTIVE = 1;

	/**
	 * getCount returns these modes; MODE_NONE and MODE_IDLE share the value 0.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_LIST_ONLY = 1;
	public static final int MODE_TITLE_ONLY = 2;
	public static final int MODE_BOTH = 3;
	public static final int MODE_SPLIT = 4;
	public static final int MODE_FULL = 5;
	public static final int MODE_SWITCH = 6;

	private String spriteName;
	/**
	 * Stays true until onActiveSpriteChanged reports another sprite; requestRefresh,
	 * postActivationEvent, onPauseChanged and the list offset listener only send events while it
	 * is set.
	 */
	private boolean active = true;
	/**
	 * While set, onTouchEvent returns false and onKeyDown returns true, and neither passes
	 * anything to the children.
	 */
	private boolean inputLocked = false;
	/**
	 * markTabAdded, recycle, removeSelectedBook and dismissListPopup (in secret mode) set this
	 * flag. The next reload reapplies the selection and clears it, but only in its MODE_NONE or
	 * MODE_TITLE_ONLY branch; in other modes it stays set.
	 */
	private boolean dataDirty = false;
	/**
	 * Set together with postTitleGridHide; the next reload posts the matching re-enable of grid
	 * touch and then clears this flag.
	 */
	private boolean titleRefreshPending = false;
	/**
	 * Bound to the main looper in the constructor, so runnables posted here run on the UI thread
	 * whichever thread posts them.
	 */
	private Handler mainHandler;
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds this
	 * object, and every message it handles unlocks input before the default handling runs.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MagazineSprite2.this.unlockInput();
			super.handleMessage(msg);
		}
	};

	/**
	 * Both children are built over the same context, render target, this parent and data object,
	 * and get the listener objects and the shared animator before first use.
	 */
	public MagazineSprite2(Context context, RenderTarget rt, DisplayFrame df,
			MagazineSprite sprite2, DeskDrawResources e, OverlayView view,
			MagazineListViewLayout layout, MagazineTitleGridSprite mt2) {
		super(context, rt, df);
		// The constructor sets pendingOpen so that the first reload can open the book named by
		// setPendingBookId.
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.pendingOpen = true;
		this.magazineData = sprite2;
		this.magazineData.setListener(this);
		this.pageView = view;
		this.engineContext = e;
		// A single ArgbColor is given to both children through setAnimator, so they read and drive
		// the same color animation.
		this.animator = new ArgbColor();

		// One ListClickListener and one ViewTransformListener instance each serve both children.
		ListClickListener g = new ListClickListener();
		ViewTransformListener vt = new ViewTransformListener();

		this.listSprite = new MagazineListViewSprite(context, rt, this, this.magazineData,
				e, layout);
		this.listSprite.setCameraListener(g);
		this.listSprite.setChangeListener(vt);
		this.listSprite.setPageListener(new ListViewEventHandler());
		this.listSprite.setViewerListener(new ListItemCallbacks());
		this.listSprite.setAnimator(this.animator);
		// Passing -1 starts the list with no item selected.
		this.listSprite.updateSelection(-1);

		this.titleGridSprite = new MagazineTitleGridSprite2(context, rt, this,
				this.magazineData, e, mt2);
		this.titleGridSprite.setChangeListener(g);
		this.titleGridSprite.setChangeListener(vt);
		this.titleGridSprite.setTransitionCallback(new TitleGridCallbacks());
		this.titleGridSprite.setTabListener(new TitleGridItemCallbacks());
		this.titleGridSprite.setAnimator(this.animator);

		onEvent(0, null);
	}

	/**
	 * onLayout calls this with the new width and height; the scale goes back to 1 before the
	 * redraw is requested.
	 */
	public final void panView(float x, float y) {
		this.pageView.panTo(x, y);
		this.pageView.setScale(1.0F);
		requestRedraw();
	}

	/**
	 * The touch switch-off is posted to the main thread instead of running inline. Every caller
	 * also sets titleRefreshPending, so the next reload posts the matching switch-on, and both run
	 * on the main handler in the order they were posted.
	 */
	private void postTitleGridHide() {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				MagazineSprite2.this.titleGridSprite.getGrid().setTouchEnabled(false);
			}
		});
	}

	/**
	 * Called near the end of every reload: the list is asked for a new layout, the grid is marked
	 * dirty, and one redraw covers both.
	 */
	private void resetBothGrids() {
		this.listSprite.requestLayout();
		this.titleGridSprite.markDirty();
		requestRedraw();
	}

	/**
	 * True when the list reports multi-touch in progress or the grid's isIdle returns true; the
	 * offset listener uses it to choose between the indicator update and EVENT_LIST_CHANGED.
	 */
	private boolean isAnyGridBusy() {
		return this.listSprite.isMultiTouchActive() || this.titleGridSprite.isIdle();
	}

	private void selectDefaultItem() {
		if (this.magazineData != null) {
			// findSlotIndex returns -1 when the id is not in the store, and in that case nothing
			// is opened.
			int idx = this.magazineData.getStore().findSlotIndex(this.pendingBookId);
			if (idx != -1)
				openBookAt(idx);
		}
	}

	/**
	 * Reacts to a camera offset change. The scroll path runs when either child is at rest (list
	 * DEFAULT or EXPANDED, or grid state 0) and isAnyGridBusy is false; anything else sends
	 * EVENT_LIST_CHANGED.
	 */
	public class ListClickListener implements AnimatedCamera.OffsetListener {
		@Override
		public void onOffsetChanged(AnimatedCamera c, int offset) {
			// The list's getCount returns its state constant, not an item count.
			int state = MagazineSprite2.this.listSprite.getCount();
			boolean listIdle = (state == MagazineListViewSprite.STATE_DEFAULT) || (state == MagazineListViewSprite.STATE_EXPANDED);
			boolean gridIdle = MagazineSprite2.this.titleGridSprite.getCount() == 0;

			if ((gridIdle || listIdle) && !MagazineSprite2.this.isAnyGridBusy()) {
				// The mask test passes only when every bit of STATE_FLING is set in the parent's
				// state, and the indicator moves only while this sprite is active. At rest without
				// that bit, nothing happens at all.
				if ((((TabSprite) MagazineSprite2.this.getParent()).getState() & TabSprite.STATE_FLING) == TabSprite.STATE_FLING
						&& MagazineSprite2.this.active) {
					ScrollIndicatorView nv = MagazineSprite2.this.getPageView().getNotifySprite();
					nv.setScrollTargetNegated(offset);
					MagazineSprite2.this.requestRefresh();
				}
			} else {
				MagazineSprite2.this.notifyListeners(EVENT_LIST_CHANGED, null);
			}
		}
	}

	/**
	 * Copies the child's offset, length and maximum onto the scroll indicator.
	 */
	public class ViewTransformListener implements BasicSprite.ValueChangeListener {
		@Override
		public void onValues(int offset, int length, int max) {
			ScrollIndicatorView nv = MagazineSprite2.this.pageView.getNotifySprite();
			nv.setViewOffset(length);
			nv.setContentLength(max);
			nv.setScrollTargetNegated(offset);
			// The view length is read back from the indicator's content length, which was set to
			// max two lines earlier.
			nv.setViewLength(nv.getContentLength());
		}
	}

	/**
	 * Runs on the GL thread through ScrollTask. The store selection is cleared first; the level
	 * then goes to the list when it is DEFAULT or PREVIEW, or to the grid when the list is
	 * EXPANDED. Any other state only redraws.
	 */
	private void scrollCurrentView(float scroll) {
		if (this.magazineData != null)
			this.magazineData.getStore().resetSelection();

		int type = this.listSprite.getCount();

		if ((type == MagazineListViewSprite.STATE_DEFAULT) || (type == MagazineListViewSprite.STATE_PREVIEW)) {
			if (this.listSprite != null)
				this.listSprite.onLevelChanged(scroll);
		} else if (type == MagazineListViewSprite.STATE_EXPANDED) {
			if (this.titleGridSprite != null)
				this.titleGridSprite.onLevelChanged(scroll);
		}

		requestRedraw();
	}

	/**
	 * Most list viewer callbacks become notifyListeners codes; the others act directly on the
	 * title grid.
	 */
	private class ListItemCallbacks implements MagazineListViewSprite.ViewerListener {
		@Override
		public void onTabLoaded(TabBookHolder holder) {
			MagazineSprite2.this.notifyListeners(EVENT_TAB_SELECT, holder);
		}

		@Override
		public void onTabRemoved(TabState state) {
			MagazineSprite2.this.notifyListeners(EVENT_MENU, state);
		}

		@Override
		public void onTabDeactivated(TabState state) {
			MagazineSprite2.this.notifyListeners(EVENT_SECRET_MODE, state);
		}

		@Override
		public void onEnd() {
			// onEnd turns grid touch off and onScrollCancel turns it back on, so these two list
			// callbacks decide whether the grid takes touches.
			MagazineSprite2.this.titleGridSprite.disableTouch();
		}

		@Override
		public void onScrollCancel() {
			MagazineSprite2.this.titleGridSprite.enableTouch();
		}

		@Override
		public void onTabInfoChanged(TabItem item) {
			// Code 9 has no named constant; the grid's onTabItemChanged sends the same code.
			MagazineSprite2.this.notifyListeners(9, item);
		}

		@Override
		public void onTabFocused(TabState state) {
			// The label is stored before the gesture is released so that getSelectedItemName
			// already returns it when listeners hear EVENT_TITLE_TAP.
			MagazineSprite2.this.selectedItemName = state.label;
			if (MagazineSprite2.this.gestureListener != null) {
				MagazineSprite2.this.gestureListener.onRelease();
			}
			// Unless the grid is in state -1, it gets event 2 and loses its expanded index before
			// listeners are told.
			if (MagazineSprite2.this.titleGridSprite.getCount() != -1) {
				MagazineSprite2.this.titleGridSprite.onEvent(2, null);
				MagazineSprite2.this.titleGridSprite.setExpandedIndex(-1);
			}
			MagazineSprite2.this.notifyListeners(EVENT_TITLE_TAP, state);
		}

		@Override
		public void onTabOpened(TabState state) {
			MagazineSprite2.this.notifyListeners(EVENT_MENU, state);
		}

		@Override
		public void onSelect() {
			MagazineSprite2.this.notifyListeners(EVENT_REFRESH, null);
		}

		@Override
		public void onResume() {
			((TabSprite) MagazineSprite2.this.getParent()).setPaused(false);
		}

		@Override
		public void onTabActivated(TabState state) {
			MagazineSprite2.this.notifyListeners(EVENT_TAB_OPEN, state);
		}

		@Override
		public void onTabUpdated(TabState state) {
			MagazineSprite2.this.notifyListeners(EVENT_SCROLL_END, state);
		}

		@Override
		public void onTabAdded(TabState state) {
			MagazineSprite2.this.notifyListeners(EVENT_DETAIL_VIEW, state);
		}

		@Override
		public void onSeek(int position) {
			MagazineSprite2.this.titleGridSprite.onPageChanged(position);
		}

		@Override
		public void onRestore() {
			// The grid first snaps and refreshes its camera, then marks itself dirty and updates
			// its items, so the items are rebuilt from the restored camera.
			MagazineSprite2.this.titleGridSprite.snapToCurrent();
			MagazineSprite2.this.titleGridSprite.refreshCamera();
			MagazineSprite2.this.titleGridSprite.markDirty();
			MagazineSprite2.this.titleGridSprite.updateItems();
		}

		@Override
		public void onDetach() {
			MagazineSprite2.this.titleGridSprite.setPaused(false);
		}

		@Override
		public void onStop() {
			MagazineSprite2.this.titleGridSprite.stopFling();
		}

		@Override
		public void onBegin() {
			// onBegin pauses the grid and onDetach unpauses it.
			MagazineSprite2.this.titleGridSprite.setPaused(true);
		}

		@Override
		public void onCancel() {
			MagazineSprite2.this.notifyListeners(EVENT_BACK, null);
		}

		@Override
		public void onSeekFinish(int position) {
			// The position is boxed so it can travel as the event's Object payload.
			MagazineSprite2.this.notifyListeners(EVENT_ITEM_ACTION, Integer.valueOf(position));
		}

		@Override
		public void onPageChanged(int index) {
			MagazineSprite2.this.titleGridSprite.setFocusIndex(index);
		}

		@Override
		public void onReset() {
			MagazineSprite2.this.titleGridSprite.cancelAnimations();
			MagazineSprite2.this.titleGridSprite.startIdleAnimation();
		}

		@Override
		public void onAllLoaded() {
			MagazineSprite2.this.titleGridSprite.resetScrollPosition();
		}
	}

	/**
	 * Grid tab callbacks mirror the list's: most become event codes, and the rest change list
	 * input or selection.
	 */
	private class TitleGridItemCallbacks implements MagazineTitleGridSprite2.TabListener {
		@Override
		public void onTabClosed(TabState item) {
			MagazineSprite2.this.notifyListeners(MagazineSprite2.EVENT_TAB_CLOSE, item);
		}

		@Override
		public void onBookHolderChanged(TabBookHolder position) {
			MagazineSprite2.this.notifyListeners(MagazineSprite2.EVENT_TAB_SELECT, position);
		}

		@Override
		public void onTabOpened(TabState item) {
			MagazineSprite2.this.notifyListeners(MagazineSprite2.EVENT_TAB_OPEN, item);
		}

		@Override
		public void onTabHidden() {
			// onTabHidden disables list input and onTabCollapsed lets the list take input again.
			MagazineSprite2.this.listSprite.disableInput();
		}

		@Override
		public void onTabCollapsed() {
			MagazineSprite2.this.listSprite.enterInput();
		}

		@Override
		public void onTabItemChanged(TabItem item) {
			MagazineSprite2.this.notifyListeners(9, item);
			// After code 9 goes out, the list selection is cleared with -1.
			MagazineSprite2.this.listSprite.updateSelection(-1);
		}

		@Override
		public void onTabReleased(TabState item) {
			MagazineSprite2.this.notifyListeners(EVENT_SCROLL_END, item);
		}

		@Override
		public void onTabRefresh() {
			MagazineSprite2.this.notifyListeners(EVENT_REFRESH, null);
		}

		@Override
		public void onTabExpanded() {
			((TabSprite) MagazineSprite2.this.getParent()).setPaused(false);
		}

		@Override
		public void onTabLongPressed(TabState item) {
			MagazineSprite2.this.notifyListeners(EVENT_SECRET_MODE, item);
		}

		@Override
		public void onTabAdded(TabState item) {
			MagazineSprite2.this.notifyListeners(EVENT_MENU, item);
		}

		@Override
		public void onTabShown(TabState item) {
			MagazineSprite2.this.notifyListeners(EVENT_DETAIL_VIEW, item);
		}

		@Override
		public void onTabMoved(TabState item) {
			// The grid's counterpart of the list's onTabFocused: the list is moved to
			// STATE_LOCKED, its expanded index is cleared, and it enters title mode before
			// EVENT_TITLE_TAP is sent.
			MagazineSprite2.this.selectedItemName = item.label;
			if (MagazineSprite2.this.gestureListener != null) {
				MagazineSprite2.this.gestureListener.onRelease();
			}
			MagazineSprite2.this.listSprite.onEvent(MagazineListViewSprite.STATE_LOCKED, null);
			MagazineSprite2.this.listSprite.setExpandedIndex(-1);
			MagazineSprite2.this.listSprite.setTitleMode(true);
			MagazineSprite2.this.notifyListeners(EVENT_TITLE_TAP, item);
		}

		@Override
		public void onTabIndexChanged(int index) {
			MagazineSprite2.this.listSprite.updateSelection(index);
		}

		@Override
		public void onTabRemoved() {
			MagazineSprite2.this.listSprite.closeCurrentItem();
		}

		@Override
		public void setTabFlag(boolean value) {
			// The grid's flag becomes the list's touch-enabled switch.
			MagazineSprite2.this.listSprite.setTouchEnabled(value);
		}
	}

	/**
	 * Aligns the list's animations with the start of a grid transition.
	 */
	private class TitleGridCallbacks implements MagazineTitleGridSprite2.TransitionCallback {
		@Override
		public void onStart() {
			// List animations are cancelled only while the list is in STATE_CLOSING.
			if (MagazineSprite2.this.listSprite.getCount() == MagazineListViewSprite.STATE_CLOSING)
				MagazineSprite2.this.listSprite.cancelAnims();
		}

		@Override
		public void getPosition() {
			MagazineListViewLayout layout = (MagazineListViewLayout) MagazineSprite2.this.listSprite.getItem();
			int type = MagazineSprite2.this.listSprite.getCount();

			if (type == MagazineListViewSprite.STATE_CLOSING) {
				if (layout.getFirstIndex() < layout.getLastIndex()) {
					MagazineSprite2.this.titleGridSprite.clearHighlight();
				} else {
					Vector3 pos = new Vector3();
					int index = MagazineSprite2.this.listSprite.getAnimatorIndex();

					layout.fillItemPosition(index, pos);

					int page = layout.getPageFor(index);
					// One item height and one gap are taken off for each page before the item's
					// page. For example, y 500 on page 2 with height 100 and gap 10 becomes 500 -
					// 200 - 20 = 280.
					pos.y = pos.y - layout.getItemHeight() * page - layout.getItemGap() * page;

					MagazineSprite2.this.titleGridSprite.setHighlight(pos);
				}
			} else {
				if (type == MagazineListViewSprite.STATE_SCROLLING) {
					MagazineSprite2.this.listSprite.cancelAnims();
				}
			}
		}
	}

	/**
	 * Drives the title grid and the activation events from the list's select, open and restore
	 * transitions.
	 */
	private class ListViewEventHandler implements MagazineListViewSprite.PageListener {
		@Override
		public void onUnselectEnd(int index) {
			Logger.logDebug("3D", "on raise title magazine begin.");
			MagazineSprite2.this.postActivationEvent(false);
		}

		@Override
		public void onSelectStart(int index) {
			// The list stays paused from here until onSelectEnd unpauses it on every path.
			MagazineSprite2.this.listSprite.setPaused(true);

			MagazineListViewLayout layout = (MagazineListViewLayout) MagazineSprite2.this.listSprite.getItem();
			int type = MagazineSprite2.this.listSprite.getCount();

			// This branch highlights the same way getPosition does, but it uses the index
			// argument, not the list's animator index.
			if (type == MagazineListViewSprite.STATE_OPENING) {
				if (layout.getFirstIndex() < layout.getLastIndex()) {
					MagazineSprite2.this.titleGridSprite.clearHighlight();
				} else {
					Vector3 pos = new Vector3();
					layout.fillItemPosition(index, pos);

					int page = layout.getPageFor(index);
					pos.y = pos.y - layout.getItemHeight() * page - layout.getItemGap() * page;

					MagazineSprite2.this.titleGridSprite.setHighlight(pos);
				}
			} else if (type == MagazineListViewSprite.STATE_SELECTED) {
				if (MagazineSprite2.this.gestureListener != null) {
					MagazineSprite2.this.gestureListener.onRelease();
				}

				MagazineSprite2.this.postActivationEvent(false);
				MagazineSprite2.this.titleGridSprite.cancelAnimations();

				if (layout.getFirstIndex() < layout.getLastIndex()) {
					MagazineSprite2.this.titleGridSprite.startIdleAnimation();
				} else {
					Vector3 pos = new Vector3();

					layout.fillItemPosition(index, pos);

					int page = layout.getPageFor(index);
					pos.y = pos.y - layout.getItemHeight() * page - layout.getItemGap() * page;

					MagazineSprite2.this.titleGridSprite.animateTo(pos);
				}
			} else if ((type == MagazineListViewSprite.STATE_FLING) || (type == MagazineListViewSprite.STATE_RECOVER)) {
				MagazineSprite2.this.postActivationEvent(false);
			}
		}

		/**
		 * Brings the list back to DEFAULT with its animations stopped and its input off, then
		 * returns touch to the grid; the SELECTED path also sends code 25. Every path then clears
		 * the data selection, posts the active event and re-enables the app.
		 */
		@Override
		public void onRestoreEnd(int index) {
			int type = MagazineSprite2.this.listSprite.getCount();

			if (type == MagazineListViewSprite.STATE_SCROLLING) {
				MagazineSprite2.this.listSprite.onEvent(MagazineListViewSprite.STATE_DEFAULT, null);
				MagazineSprite2.this.listSprite.stopAllAnims();
				MagazineSprite2.this.listSprite.setInputEnabled(false);
				MagazineSprite2.this.titleGridSprite.enableTouch();
			} else if (type == MagazineListViewSprite.STATE_SELECTED) {
				MagazineSprite2.this.listSprite.onEvent(MagazineListViewSprite.STATE_DEFAULT, null);
				MagazineSprite2.this.listSprite.stopAllAnims();
				MagazineSprite2.this.listSprite.setInputEnabled(false);
				MagazineSprite2.this.notifyListeners(25, null);
				MagazineSprite2.this.titleGridSprite.enableTouch();
			}

			MagazineSprite2.this.magazineData.setSelection(3, -1);

			MagazineSprite2.this.postActivationEvent(true);

			// The store's refresh is finished only when the list is zoomed.
			if (MagazineSprite2.this.listSprite.isZoomed) {
				MagazineSprite2.this.magazineData.getStore().finishRefresh();
			}

			((DeskApp) MagazineSprite2.this.context).setAllDisable(false);
		}

		@Override
		public void onOpenEnd(int progress) {
			MagazineListViewLayout layout = (MagazineListViewLayout) MagazineSprite2.this.listSprite.getItem();

			// The list's onEvent takes state constants, so the fling and recover cases move the
			// list on to its next state: CLOSING and SCROLLING.
			switch (MagazineSprite2.this.listSprite.getCount()) {
			case MagazineListViewSprite.STATE_OPENING:
				MagazineSprite2.this.listSprite.cancelAnims();
				break;
			case MagazineListViewSprite.STATE_CLOSING:
				MagazineSprite2.this.listSprite.openItem(progress);
				break;
			case MagazineListViewSprite.STATE_SELECTED:
				MagazineSprite2.this.listSprite.cancelAnims();
				break;
			case MagazineListViewSprite.STATE_SCROLLING: {
				MagazineSprite2.this.titleGridSprite.cancelAnimations();

				if (layout.getFirstIndex() < layout.getLastIndex()) {
					MagazineSprite2.this.titleGridSprite.startIdleAnimation();
					// This break leaves the switch from inside the if, so the position code below
					// runs only when the first index is not below the last.
					break;
				}
				Vector3 pos = new Vector3();
				int index = MagazineSprite2.this.listSprite.getAnimatorIndex();
				layout.fillItemPosition(index, pos);

				int page = layout.getPageFor(index);
				pos.y = pos.y - layout.getItemHeight() * page - layout.getItemGap() * page;

				MagazineSprite2.this.titleGridSprite.animateTo(pos);
				break;
			}
			case MagazineListViewSprite.STATE_FLING:
				MagazineSprite2.this.listSprite.onEvent(MagazineListViewSprite.STATE_CLOSING, null);
				break;
			case MagazineListViewSprite.STATE_RECOVER:
				MagazineSprite2.this.listSprite.onEvent(MagazineListViewSprite.STATE_SCROLLING, null);
				break;
			default:
				break;
			}
		}

		@Override
		public void onOpenStart(int index) {
			int type = MagazineSprite2.this.listSprite.getCount();

			if (type == MagazineListViewSprite.STATE_OPENING) {
				// Nothing happens while the data object reports busy. When it is free, both the
				// opening and the closing state reset the grid view and send it event 3, and only
				// opening also closes the list item and sends code 24.
				if (!MagazineSprite2.this.magazineData.isBusy()) {
					MagazineSprite2.this.titleGridSprite.resetView(true);
					MagazineSprite2.this.titleGridSprite.onEvent(3, null);
					MagazineSprite2.this.listSprite.closeItemAnim(index);
					MagazineSprite2.this.notifyListeners(24, null);
				}
			} else if (type == MagazineListViewSprite.STATE_CLOSING) {
				if (!MagazineSprite2.this.magazineData.isBusy()) {
					MagazineSprite2.this.titleGridSprite.resetView(true);
					MagazineSprite2.this.titleGridSprite.onEvent(3, null);
				}
			}
		}

		@Override
		public void onSelectEnd(int index) {
			MagazineSprite2.this.titleGridSprite.updateScrollFlag();
			DeskTabSprite parent = (DeskTabSprite) MagazineSprite2.this
					.getParent();

			int type = MagazineSprite2.this.listSprite.getCount();

			// Opening and closing both end with the list EXPANDED, the grid in state 0 with fresh
			// bounds and visible tabs, the list's animations and input off, the app re-enabled and
			// the active event posted.
			if ((type == MagazineListViewSprite.STATE_OPENING) || (type == MagazineListViewSprite.STATE_CLOSING)) {
				MagazineSprite2.this.listSprite.onEvent(MagazineListViewSprite.STATE_EXPANDED, null);
				MagazineSprite2.this.titleGridSprite.onEvent(0, null);
				MagazineSprite2.this.titleGridSprite.updateBounds();
				MagazineSprite2.this.titleGridSprite.setTabVisible();
				MagazineSprite2.this.listSprite.stopAllAnims();
				MagazineSprite2.this.listSprite.setInputEnabled(false);
				((DeskApp) MagazineSprite2.this.context).setAllDisable(false);
				MagazineSprite2.this.postActivationEvent(true);
			} else if (type == MagazineListViewSprite.STATE_SELECTED) {
				MagazineSprite2.this.titleGridSprite.resetSelection();
				MagazineSprite2.this.listSprite.restoreLayout();

				// The viewport is updated only when the parent's current tab is this magazine's
				// set id.
				if (parent.getCurrentTab() == MagazineSprite2.this.magazineData
						.getSetId()) {
					MagazineSprite2.this.listSprite.updateViewport();
				}
			} else if (type == MagazineListViewSprite.STATE_SCROLLING) {
				MagazineSprite2.this.titleGridSprite.updateScrollFlag();
				MagazineSprite2.this.titleGridSprite.resetSelection();
				MagazineSprite2.this.listSprite.restoreLayout();
				MagazineSprite2.this.listSprite.updateViewport();
			}

			MagazineSprite2.this.listSprite.setPaused(false);
		}
	}

	public MagazineListViewSprite getListView() {
		return this.listSprite;
	}

	public OverlayView getPageView() {
		return this.pageView;
	}

	public MagazineTitleGridSprite2 getTitleGridSprite() {
		return this.titleGridSprite;
	}

	// Combines the list and title-grid states into one display mode.
	@Override
	public int getCount() {
		// The field is read once into a local, so the null check and both reads use the same
		// reference. Pair checks run first, then the transition groups. For example, list PREVIEW
		// with grid 2 gives MODE_BOTH, and list OPENING gives MODE_FULL whatever the grid state.
		MagazineListViewSprite listSprite = this.listSprite;
		if ((listSprite != null) && (this.titleGridSprite != null)) {
			int listState = listSprite.getCount();
			int gridState = this.titleGridSprite.getCount();

			if ((listState == MagazineListViewSprite.STATE_DEFAULT) && (gridState == -1)) {
				return MODE_NONE;
			}

			if ((listState == MagazineListViewSprite.STATE_PREVIEW) && (gridState == -1)) {
				return MODE_LIST_ONLY;
			}

			if ((listState == MagazineListViewSprite.STATE_EXPANDED) && (gridState == 0)) {
				return MODE_TITLE_ONLY;
			}

			if ((listState == MagazineListViewSprite.STATE_PREVIEW) && (gridState == 2)) {
				return MODE_BOTH;
			}

			if ((listState == MagazineListViewSprite.STATE_LOCKED) && (gridState == 1)) {
				return MODE_SPLIT;
			}

			if ((listState == MagazineListViewSprite.STATE_OPENING) || (listState == MagazineListViewSprite.STATE_CLOSING) || (listState == MagazineListViewSprite.STATE_FLING)) {
				return MODE_FULL;
			}

			if ((listState == MagazineListViewSprite.STATE_SELECTED) || (listState == MagazineListViewSprite.STATE_SCROLLING) || (listState == MagazineListViewSprite.STATE_RECOVER)) {
				return MODE_SWITCH;
			}
		}

		return MODE_INVALID;
	}

	/**
	 * Carries the loader's flag to the GL thread; autoboxing turns it into the Boolean parameter
	 * of reloadAfterDataChange, so that parameter is never null when it comes from here.
	 */
	private class ReloadTask implements Runnable {
		private boolean dataChanged;

		public ReloadTask(boolean dataChanged) {
			this.dataChanged = dataChanged;
		}

		@Override
		public void run() {
			MagazineSprite2.this.reloadAfterDataChange(this.dataChanged);
		}
	}

	/**
	 * Carries a level value to scrollCurrentView on the GL thread.
	 */
	private class ScrollTask implements Runnable {
		private float offset;

		public ScrollTask(float offset) {
			this.offset = offset;
		}

		@Override
		public void run() {
			MagazineSprite2.this.scrollCurrentView(this.offset);
		}
	}

	/**
	 * Rebuilds both children after a data change. It clears and resizes the list item set, runs
	 * the branch for the current mode, opens a pending book once, and on the first run updates the
	 * viewport. At the end it closes the progress dialog in list modes and re-enables grid touch.
	 */
	protected void reloadAfterDataChange(Boolean dataChanged) {
		Object eventData = this.magazineData.isSetHighlighted();
		// Code 5 with the data object's highlight state goes out before anything is rebuilt, the
		// same call that notifyDataEvent makes.
		dispatchEvent(5, eventData);

		// When the list's item set reports an unread first item, selections are reset in every
		// mode except MODE_NONE.
		if (this.listSprite.getItemSet().hasUnreadFirst()) {
			if (getCount() != MODE_NONE) {
				resetAllSelections();
			}

		}

		// A pending title refresh or dirty data sets the store's minimum slot count to the
		// layout's slot count.
		if (this.titleRefreshPending || this.dataDirty) {
			MagazineListViewLayout layout = (MagazineListViewLayout) this.listSprite.getItem();
			this.magazineData.getStore().setMinSlotCount(
					layout.getSlotCount(), false);
		}

		MagazineListViewItemFactory itemSet = this.listSprite.getItemSet();
		IndexRange range = itemSet.getFocusRange();
		// The clear runs while holding the focus-range object, so it cannot interleave with other
		// code that locks the same range.
		synchronized (range) {
			itemSet.onClear();
		}

		// The page index is the focus range's size, read after the clear.
		this.listSprite.getItem().setPageIndex(
				itemSet.getFocusRange().size());

		TitleGridDataSource itemList = this.titleGridSprite.getItemList();
		// From here the local range is the grid's view range, and the grid branches lock on it.
		range = itemList.getViewRange();

		// The branch is chosen from this one reading; the later getCount calls see whatever mode
		// the branches left behind.
		int count = getCount();

		// The flag is read before afterDataChanged runs, so the branches use its value from before
		// that call.
		boolean localIsDataChanged = ((DeskApp) getContext()).isDataChanged();

		((DeskApp) getContext()).afterDataChanged();
		if (count == MODE_NONE) {
			if (this.listSprite.isOpen()) {
				// An open list scrolls back to its current item with 500 as the argument; a closed
				// list resets its layout.
				this.listSprite.scrollToCurrent(500);
			} else {
				this.listSprite.resetLayout();
			}

			if ((this.dataDirty) || (localIsDataChanged)) {
				this.magazineData.getStore().refreshSelectedFlag();
				this.resetAllSelections();
				this.dataDirty = false;
				// Forcing the flag to TRUE makes the first-run block below post EVENT_REFRESH
				// through postActivationEvent(true).
				dataChanged = Boolean.TRUE;
			}

			this.magazineData.getStore().resetSelection();
		} else if (count == MODE_LIST_ONLY) {
			if (this.listSprite.isOpen())
				this.listSprite.scrollToCurrent(500);
			else
				this.listSprite.resetLayout();
		} else if (count == MODE_TITLE_ONLY) {
			synchronized (range) {
				itemList.refreshItems();
			}

			this.titleGridSprite.getItem().setPageIndex(
					itemList.getViewRange().size());

			if (this.dataDirty || localIsDataChanged) {
				int selectedIndex = this.magazineData.getStore()
						.getSelectedIndex();

				// A pending index is set on the list only when the store's selection differs from
				// the list's previous index.
				if (selectedIndex != this.listSprite.getPreviousIndex()) {
					this.listSprite.setPendingIndex(selectedIndex);
				}

				this.magazineData.getStore().refreshSelectedFlag();

				syncCurrentSelection();
			}

			if (this.titleRefreshPending || this.dataDirty) {
				// When refreshSelectedFlag returns false, the list is put in STATE_SELECTED and
				// its animated item is closed with the flag set.
				if (!this.magazineData.getStore().refreshSelectedFlag()) {
					this.listSprite.isEnabled();
					this.listSprite.onEvent(MagazineListViewSprite.STATE_SELECTED, null);
					this.listSprite.closeItemWithFlag(this.listSprite
							.getAnimatorIndex(), true);
				}

				this.titleGridSprite.snapToCurrent();
				this.dataDirty = false;
			}

			if (localIsDataChanged) {
				resetAllSelections();
			}
		} else if (count == MODE_BOTH) {
			// In MODE_BOTH the grid refreshes its items and scrolls to its current page while
			// holding the view range, and the list then scrolls or resets as in MODE_NONE.
			synchronized (range) {
				itemList.refreshItems();
				this.titleGridSprite.scrollToCurrentPage();
			}

			this.titleGridSprite.getItem().setPageIndex(
					itemList.getViewRange().size());

			if (this.listSprite.isOpen())
				this.listSprite.scrollToCurrent(500);
			else
				this.listSprite.resetLayout();
		} else if (count == MODE_SPLIT) {
			// MODE_SPLIT refreshes only the grid; MODE_FULL, MODE_SWITCH and MODE_INVALID skip
			// branch work.
			synchronized (range) {
				itemList.refreshItems();
				this.titleGridSprite.scrollToCurrentPage();
			}

			this.titleGridSprite.getItem().setPageIndex(
					itemList.getViewRange().size());
		}

		resetBothGrids();

		if (this.pendingOpen) {
			if (this.pendingBookId != null) {
				selectDefaultItem();
			}
			this.pendingOpen = false;
		}

		// This block runs only on the parent's first run and only for the current tab. The switch
		// has no default, so MODE_FULL, MODE_SWITCH and MODE_INVALID update neither viewport nor
		// bounds.
		if ((((DeskTabSprite) getParent()).isFirstRun())
				&& (((DeskTabSprite) getParent()).getCurrentTab() == this.magazineData
						.getSetId())) {
			switch (getCount()) {
			case MODE_NONE:
			case MODE_LIST_ONLY:
				this.listSprite.updateViewport();
				break;
			case MODE_TITLE_ONLY:
			case MODE_SPLIT:
			case MODE_BOTH:
				this.titleGridSprite.updateBounds();
			}

			if (dataChanged.booleanValue()) {
				postActivationEvent(dataChanged.booleanValue());
			}
		}

		// The progress dialog is closed only in the two modes where the list shows a preview.
		if ((getCount() == MODE_BOTH) || (getCount() == MODE_LIST_ONLY)) {
			((DeskApp) this.context).closeProgressDialog();
		}

		if (this.titleRefreshPending) {
			// Posted to the same main handler as the earlier disable, so this switch-on runs after
			// it.
			this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					MagazineSprite2.this.titleGridSprite.getGrid().setTouchEnabled(true);
				}
			});

			this.titleRefreshPending = false;
		}

		// Both views restore their touched and selected animations last, after every state change
		// above.
		refreshBothViews();
	}

	public void syncCurrentSelection() {
		int index = this.magazineData.getStore().getSelectedIndex();

		// A store index of -1 means nothing is selected, and both children are left as they are.
		if (index != -1) {
			this.listSprite.recoverToExpended(index);
			this.titleGridSprite.restoreExpanded(index);
		}
	}

	@Override
	public void setName(String n) {
		this.spriteName = n;
	}

	@Override
	public String getName() {
		return this.spriteName;
	}

	@Override
	public String getSelectedItemName() {
		return this.selectedItemName;
	}

	public String getSelectedBookId() {
		// A book id is returned only while the list is EXPANDED and the page index falls inside
		// the subscript data set; otherwise the result is null.
		if (this.listSprite.getCount() == MagazineListViewSprite.STATE_EXPANDED) {
			DataSet dataSet = this.magazineData.getStore().getDataSet(DataLoader.SET_SUBSCRIPT);
			int index = this.magazineData.getPageIndex();
			if (dataSet != null && index >= 0 && index < dataSet.getItemCount()) {
				return dataSet.getItem(index).bookKey;
			}
		}
		return null;
	}

	@Override
	public void onKey(int keyCode) {
		// Keys go to both children in turn, list first.
		this.listSprite.onKey(keyCode);
		this.titleGridSprite.onKey(keyCode);
	}

	@Override
	public void onClick() {
		this.listSprite.onClick();
		this.titleGridSprite.onClick();
	}

	public boolean isInputLocked() {
		return this.inputLocked;
	}

	/**
	 * Only the uiHandler message path in this class calls unlockInput again.
	 */
	public void lockInput() {
		this.inputLocked = true;
	}

	public void unlockInput() {
		this.inputLocked = false;
	}

	@Override
	public LayoutItem getItem() {
		// This sprite has no layout item of its own, so callers get null.
		return null;
	}

	@Override
	public void onDetach() {
	}

	@Override
	public void onAttach() {
		this.listSprite.onAttach();
		this.titleGridSprite.onAttach();
	}

	public void markTabAdded() {
		// The list is told about the tab, and the next reload reapplies selection because
		// dataDirty is set.
		this.listSprite.notifyTabAdded();
		this.dataDirty = true;
	}

	@Override
	public void onLayout(RenderTarget rt, int w, int h) {
		panView(w, h);
		this.listSprite.onLayout(rt, w, h);
		this.titleGridSprite.onLayout(rt, w, h);
		// resetState runs after both children have laid out, so its mode checks see the new
		// layout.
		resetState();
	}

	@Override
	public boolean onUpdate(RenderTarget rt, float delta) {
		// The update result drives setBusy, which also sets both children's animating flag.
		boolean updated = update(rt.getFrameTime());
		if (!updated) {
			setBusy(false);
		} else {
			setBusy(true);
		}

		// The non-short-circuit | makes sure both children's onUpdate always run, even when an
		// earlier result is already true.
		boolean listUpdated = updated | this.listSprite.onUpdate(rt, delta);
		boolean result = this.titleGridSprite.onUpdate(rt, delta) | listUpdated;
		// The overlay's dirty flag is cleared and its scale reset to 1 on each update.
		this.pageView.setDirty(false);
		this.pageView.setScale(1.0F);

		return result;
	}

	/** The tab is drawn as its scene (title grid, then list), then their overlays. */
	@Override
	public void onDraw(RenderTarget rt, GL11 gl) {
		drawScene(rt, gl);
		drawOverlay(rt, gl);
	}

	@Override
	public void drawScene(RenderTarget rt, GL11 gl) {
		// The scene draws the grid before the list, and the overlays draw the list before the
		// grid.
		this.titleGridSprite.drawScene(rt, gl);
		this.listSprite.drawScene(rt, gl);
	}

	@Override
	public void drawOverlay(RenderTarget rt, GL11 gl) {
		this.listSprite.drawOverlay(rt, gl);
		this.titleGridSprite.drawOverlay(rt, gl);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.isInputLocked()) {
			return false;
		}

		// The display mode is set again on each touch: forced font id 1 gives mode 1, and anything
		// else gives 0.
		if (FontSettings.getForcedFontId(getContext()) == 1)
			DeskAppUtil.setDisplayMode(1);
		else {
			DeskAppUtil.setDisplayMode(0);
		}

		// Both children get the event in separate calls before the results are combined, so
		// neither is skipped.
		boolean r1 = this.listSprite.onTouchEvent(event);
		boolean r2 = this.titleGridSprite.onTouchEvent(event);

		return (r2 | r1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// A locked sprite reports the key as consumed, so the key goes no further.
		if (this.isInputLocked()) {
			return true;
		}

		// A scrolling list takes the key ahead of the grid; when neither is scrolling, the result
		// is false.
		if (this.listSprite.isListScrolling()) {
			result = this.listSprite.onKeyDown(keyCode, event);
		} else if (this.titleGridSprite.isScrolling()) {
			result = this.titleGridSprite.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int i, KeyEvent event) {
		return false;
	}

	@Override
	public void onEvent(int event, Object data) {
	}

	@Override
	public float getLevelValue() {
		return 0.0F;
	}

	@Override
	public void setLevel(float level, boolean boost) {
		// The level goes to both children unchanged.
		this.listSprite.setLevel(level, boost);
		this.titleGridSprite.setLevel(level, boost);
	}

	@Override
	public void activate() {
		// Activation sets the list's scale to 0 and deactivation sets it to 1.
		this.listSprite.setScale(0.0F);
		this.listSprite.setEnabledState(true);
		this.titleGridSprite.setInteractionEnabled(true);

		// An open list also drops its pending index and selection.
		if (isOpen()) {
			this.listSprite.clearPendingIndex();
			this.listSprite.updateSelection(-1);
		}
	}

	@Override
	public void deactivate() {
		this.listSprite.setEnabledState(false);
		this.titleGridSprite.setInteractionEnabled(false);
		this.listSprite.setScale(1.0F);
		// Deactivating also reports -1 as the chosen item to the list.
		this.listSprite.notifyItemChosen(-1);
	}

	@Override
	public void setGestureListener(BasicSprite.PressListener l) {
		// The base class keeps the listener in gestureListener, which the callbacks release and
		// handleBackAction presses, and both children receive the same instance.
		super.setGestureListener(l);
		this.listSprite.setGestureListener(l);
		this.titleGridSprite.setGestureListener(l);
	}

	@Override
	public void setListener(BasicSprite.SpriteStateListener listener) {
		// The listener goes to both children.
		this.listSprite.setListener(listener);
		this.titleGridSprite.setListener(listener);
	}

	@Override
	public int getValueFor(int type, int index) {
		return 0;
	}

	@Override
	public float getProgress() {
		// The child chosen here is the same one scrollCurrentView would pick; any other list state
		// reports 0.
		int type = this.listSprite.getCount();

		if ((type == MagazineListViewSprite.STATE_DEFAULT) || (type == MagazineListViewSprite.STATE_PREVIEW))
			return this.listSprite.getProgress();
		if (type == MagazineListViewSprite.STATE_EXPANDED) {
			return this.titleGridSprite.getProgress();
		}

		return 0.0F;
	}

	@Override
	public boolean isAnimating() {
		return false;
	}

	/**
	 * The reload is queued with runOnGlThread rather than run in the data loader's callback.
	 */
	@Override
	public synchronized void onBookChanged(DataLoader dl, boolean rc) {
		runOnGlThread(new ReloadTask(rc));
	}

	public void recycle() {
		// The list is recycled and the next reload treats the data as dirty.
		this.listSprite.onRecycle();
		this.dataDirty = true;
	}

	@Override
	public void onRecycle() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDispose() {
	}

	@Override
	public void release() {
		// The data object is released first, then each child, and the fields are nulled before the
		// base class releases.
		this.magazineData.release();
		this.listSprite.release();
		this.titleGridSprite.release();
		this.listSprite = null;
		this.titleGridSprite = null;
		super.release();
	}

	@Override
	public void onActiveSpriteChanged(BasicSprite ms) {
		// The assignment stores whether ms is this sprite into active, and the if tests that
		// value. When active, the title grid updates its bounds unless the mode is MODE_NONE or
		// MODE_LIST_ONLY, in which case the list updates its viewport.
		if (this.active = equals(ms)) {
			if ((getCount() != MODE_NONE) && (getCount() != MODE_LIST_ONLY))
				this.titleGridSprite.updateBounds();
			else
				this.listSprite.updateViewport();
		}
	}

	@Override
	public void onEnd() {
	}

	@Override
	public void onSensorChanged(RenderTarget rt, SensorEvent sensorChanged) {
		this.listSprite.onSensorChanged(rt, sensorChanged);
		this.titleGridSprite.onSensorChanged(rt, sensorChanged);
	}

	@Override
	public void onTouchDown() {
		this.listSprite.onTouchDown();

		// The grid receives touch-down only in MODE_TITLE_ONLY; the list always receives it.
		int c = getCount();

		if (c == MODE_TITLE_ONLY)
			this.titleGridSprite.onTouchDown();
	}

	@Override
	public void update2() {
		this.listSprite.update2();
		this.titleGridSprite.update2();
	}

	@Override
	public void onTouchUp() {
		this.listSprite.onTouchUp();
		this.titleGridSprite.onTouchUp();
	}

	@Override
	public void onResume() {
		this.listSprite.onResume();
		this.titleGridSprite.onResume();
	}

	@Override
	public void onLeave() {
		this.listSprite.onLeave();
		// After the list leaves, listeners get EVENT_LIST_CHANGED.
		notifyListeners(EVENT_LIST_CHANGED, null);
	}

	@Override
	public void notifyDataEvent() {
		dispatchEvent(5, this.magazineData.isSetHighlighted());
	}

	public void dispatchEvent(int event, Object data) {
		notifyListeners(event, data);
	}

	public void resetAllSelections() {
		// The data selection is cleared with the same (3, -1) call that onRestoreEnd makes; the
		// list goes back to normal, grid touch is cancelled and the app is re-enabled.
		this.magazineData.setSelection(3, -1);
		this.listSprite.resetToNormal();
		this.titleGridSprite.cancelTouch();
		((DeskApp) this.context).setAllDisable(false);
	}

	@Override
	public void resetState() {
		// MODE_LIST_ONLY, MODE_BOTH, MODE_SPLIT and MODE_INVALID fall through here to the child
		// resets alone.
		switch (getCount()) {
		case MODE_NONE:
			hideListMode();
			break;
		case MODE_TITLE_ONLY:
		case MODE_FULL:
			syncCurrentSelection();
			break;
		case MODE_SWITCH:
			resetAllSelections();
			break;
		}

		this.listSprite.resetState();
		this.titleGridSprite.resetState();
		refreshBothViews();
	}

	public void hideListMode() {
		this.listSprite.resetLayout();
	}

	@Override
	public void onPauseChanged(boolean value) {
		this.listSprite.setPaused(value);

		// When this sprite is active and a pause is set, the list viewport is also updated and a
		// refresh is requested.
		if ((this.active) && (value)) {
			this.listSprite.updateViewport();
			requestRefresh();
		}
	}

	@Override
	public void onStateChanged(int state) {
		this.listSprite.onStateChanged(state);
		this.titleGridSprite.onStateChanged(state);
	}

	public void openSelectedTitle() {
		// The grid's selected index is stored in the data with 4 as the first argument, and the
		// grid's touch is then posted off until the next reload.
		int index = this.titleGridSprite.getGrid().getSelectedIndex();
		this.magazineData.setSelection(4, index);
		this.titleRefreshPending = true;
		postTitleGridHide();
	}

	@Override
	public void onLevelChanged(float level) {
		// The level change is queued on the GL thread and applied there by scrollCurrentView.
		runOnGlThread(new ScrollTask(level));
	}

	public void refreshBothViews() {
		this.listSprite.cancelTouchedItemAnim();
		this.titleGridSprite.restoreSelectedAnimation();
	}

	public void resetTitleGridLayout() {
		this.titleGridSprite.notifyTabFocus();
	}

	public void handleBackAction() {
		// Grid states 1 and 2 expand the list and collapse the grid tabs, and state -1 returns the
		// list to normal. Any other state presses the gesture listener instead.
		switch (this.titleGridSprite.getCount()) {
		case 1:
			this.listSprite.enterExpanded();
			this.titleGridSprite.collapseTabs();
			break;
		case -1:
			this.listSprite.resetToNormal();
			break;
		case 2:
			this.listSprite.enterExpanded();
			this.titleGridSprite.collapseTabs();
			break;
		default:
			if (this.gestureListener != null)
				this.gestureListener.onPress();
			break;
		}

		// Every path ends with grid touch on and list input off.
		this.titleGridSprite.enableTouch();
		this.listSprite.setInputEnabled(false);
	}

	public void flushListChanges() {
		// The list's current item is selected only while it is EXPANDED.
		if (this.listSprite.getCount() == MagazineListViewSprite.STATE_EXPANDED) {
			this.listSprite.selectCurrentItem();
		}
	}

	@Override
	public boolean isEnabled() {
		// Acts as a back handler. It returns false only for MODE_NONE, MODE_FULL, MODE_SWITCH and
		// MODE_INVALID. In MODE_TITLE_ONLY it returns true even when the busy check skips the
		// close.
		switch (getCount()) {
		case MODE_LIST_ONLY:
			handleBackAction();
			break;
		case MODE_TITLE_ONLY:
			if (!this.listSprite.isMultiTouchActive() && !this.titleGridSprite.isIdle()) {
				((DeskApp) this.context).setAllDisable(true);
				this.titleGridSprite.snapToCurrent();
				this.titleGridSprite.refreshCamera();
				this.titleGridSprite.getGrid().setSelectedIndex(-1);
				this.listSprite.isEnabled();
				this.listSprite.onEvent(MagazineListViewSprite.STATE_SELECTED, null);
				this.listSprite.closeItemAnim(this.listSprite.getAnimatorIndex());
				notifyListeners(EVENT_BACK, null);
			}
			break;
		case MODE_BOTH:
			handleBackAction();
			break;
		case MODE_SPLIT:
			handleBackAction();
			break;
		default:
			return false;
		}

		return true;
	}

	@Override
	public void onDisplayEvent(RenderTarget rt, RenderTarget.DisplayEvent de) {
	}

	public void setHighlightEnabled(boolean enabled) {
		this.listSprite.setHighlighted(enabled);
		this.titleGridSprite.setHighlightEnabled(enabled);
	}

	public void resetTitleGridSelection() {
		this.titleGridSprite.notifyTabClose();
		// In secret mode the grid's touch is also posted off until the next reload.
		if (((DeskApp) getContext()).isSecretModeOn()) {
			this.titleRefreshPending = true;
			postTitleGridHide();
		}
	}

	public void cancelListFling() {
		this.listSprite.notifyTabRemoved();
	}

	public void cancelTitleGridSelection() {
		this.titleGridSprite.notifyTabOpen();
	}

	public void requestGridClose() {
		this.titleGridSprite.notifyTabLongPress();
		this.titleRefreshPending = true;
		postTitleGridHide();
	}

	public void postActivationEvent(boolean dataChanged) {
		// Events go out only while the parent has every STATE_FLING bit set and this sprite is
		// active; true sends EVENT_REFRESH and false sends EVENT_LIST_CHANGED.
		if ((((TabSprite) getParent()).getState() & TabSprite.STATE_FLING) == TabSprite.STATE_FLING && (this.active)) {
			if (dataChanged)
				notifyListeners(EVENT_REFRESH, null);
			else
				notifyListeners(EVENT_LIST_CHANGED, null);
		}
	}

	public void clearListSelection() {
		this.listSprite.clearPendingIndex();
	}

	public void refreshListFocus() {
		this.listSprite.refreshFocus();
	}

	public void requestRefresh() {
		// Inactive sprites send no refresh.
		if (this.active) {
			notifyListeners(EVENT_REFRESH, null);
		}
	}

	@Override
	public void onIdle() {
	}

	@Override
	public void updateVisibleItems() {
		this.listSprite.updateVisibleItems();
		this.titleGridSprite.updateVisibleItems();
	}

	@Override
	public void setBusy(boolean busy) {
		// The busy flag also goes to both children as their animating flag.
		super.setBusy(busy);
		this.listSprite.setAnimating(busy);
		this.titleGridSprite.setAnimating(busy);
	}

	public void dismissListPopup() {
		this.listSprite.notifyTabFocused();
		// Secret mode also marks the data dirty for the next reload.
		if (((DeskApp) getContext()).isSecretModeOn()) {
			this.dataDirty = true;
		}
	}

	/**
	 * The index passed to removeBook is the list controller's long-pressed index.
	 */
	public void removeSelectedBook() {
		// The removed index is the list controller's long-press index. The removal then sets both
		// flags, so the next reload reapplies slots and re-enables grid touch.
		int index = this.listSprite.getListController().getLongPressIndex();
		this.magazineData.removeBook(index);
		this.dataDirty = true;
		this.titleRefreshPending = true;
		postTitleGridHide();
	}

	public void refreshTitleGrid() {
		this.titleGridSprite.notifyTabDetail();
	}

	@Override
	public Object getCurrentItem() {
		// The list-driven modes read the subscript set at the list's animator index, and
		// MODE_SPLIT reads the open set at the grid's current index; any other mode returns null.
		int c = getCount();
		Object obj = null;

		if ((c == MODE_LIST_ONLY) || (c == MODE_BOTH)) {
			int pos = this.listSprite.getAnimatorIndex();
			obj = this.magazineData.getStore().getDataSet(DataLoader.SET_SUBSCRIPT).getItem(pos);
		} else if (c == MODE_SPLIT) {
			int pos = this.titleGridSprite.getCurrentIndex();
			obj = this.magazineData.getStore().getDataSet(DataLoader.SET_SUBSCRIPT_OPEN).getItem(pos);
		}

		return obj;
	}

	public void setPendingBookId(String value) {
		this.pendingBookId = value;
	}

	public void requestTitleGridRefresh() {
		this.titleGridSprite.onRecycle();
		this.titleRefreshPending = true;
		postTitleGridHide();
	}

	public void openBookAt(int index) {
		// The page is selected and the default applied before both children expand at the same
		// index, and the app is re-enabled last.
		this.magazineData.selectPage(index);

		this.magazineData.selectDefault();
		this.listSprite.recoverToExpended(index);
		this.titleGridSprite.restoreExpanded(index);
		((DeskApp) this.context).setAllDisable(false);
	}
        /**
         * Only sets the inherited ready flag.
         */
        @Override public void onReady() { ready = true; }
        @Override public String getTabTitle() { return null; }
        /** The ring tells every tab which tab is now in front: in front the tab takes input. */
        @Override public void attach(BasicSprite selected) {
            // onActiveSpriteChanged assigns active first, so the branch below reads the value it
            // has just set.
            onActiveSpriteChanged(selected);
            if (this.active) activate(); else deactivate();
        }
        /** The magazine's menu entries act in DeskTabSprite's magazine branch. */
        @Override public void update() {}
        /** Told with every tab, the magazine shows its views again as refreshCurrentTab does. */
        @Override public void onTouch() { refreshBothViews(); }
	/**
	 * The menu's open entry opens the held issue: the title grid holds it in MODE_SPLIT, the list
	 * otherwise.
	 */
	@Override
	public void openSelectedItem() {
		if (getCount() == MODE_SPLIT)
			this.titleGridSprite.openCurrentTab();
		else
			this.listSprite.openPendingItem();
	}
        @Override public boolean isSelected() { return false; }
        @Override public void resetTab() {}
        @Override public void hide() {}
        /**
         * Outside MODE_LIST_ONLY, MODE_BOTH and MODE_SPLIT this returns null, as getCurrentItem
         * does.
         */
        @Override public Object getData() { return getCurrentItem(); }
        @Override public void setSelected(boolean selected) {}
        @Override public void onRefresh() {}
        @Override public String getTitle() { return null; }
        @Override public void setTitle(String title) {}
	/**
	 * Turns touch and scrolling of the title grid on or off.
	 */
	public void setGridsEnabled(boolean enabled) {
		this.titleGridSprite.setInteractionEnabled(enabled);
	}

	/**
	 * Turns tapping in the list on or off.
	 */
	public void setListEnabled(boolean enabled) {
		this.listSprite.setTouchEnabled(enabled);
	}

	public boolean isOpen() {
		// Whether the sprite counts as open is decided by the list alone.
		return this.listSprite.isOpen();
	}

	public void refreshAfterSecretCheck() {
		// These three methods each pass a single notification on to the list.
		this.listSprite.notifyTabDeactivated();
	}

	public void moveLeft() {
		this.listSprite.notifyTabUpdated();
	}

	public void moveForward() {
		this.listSprite.notifyTabActivated();
	}
}
