/*
 * Runs a grid of magazine title items on a GL camera: the constructor builds one camera, data
 * source, scroller, renderer and input controller that all share the camera and data source, and
 * wires four listeners from the controller back into this class. The state field (MODE_NONE,
 * MODE_IDLE, MODE_SELECT, MODE_EXPAND) gates the rest: onUpdate, drawScene and onTouchEvent do
 * nothing while it is MODE_NONE. Each frame onUpdate advances the camera, the GridAnimator, the
 * items and the scroller, then drawScene sets the modelview from the camera and draws the grid, an
 * expanded clone if any, and the sprites. GridAnimator works only on the items captured by
 * captureRange, so each tint or position animation must follow a captureRange call. Long press,
 * selection and animation keyframes report to an optional TabListener through TabState and TabItem
 * objects.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid;

import android.content.Context;
import android.opengl.GLU;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineDisplayItem;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite2;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.exapps.deskapp.engine.basic.LayoutItem;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.common.ObjectStack;
import jp.co.welrirel.exapps.deskapp.engine.common.Pools;
import jp.co.welrirel.exapps.deskapp.engine.common.Task;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid.BacknumberSpriteBase;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabBookHolder;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabItem;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabSprite;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;
import jp.co.welrirel.lib.animation.AnimationController;
import jp.co.welrirel.lib.animation.AnimationTrack;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.animation.VectorKeyFrames;
import jp.co.welrirel.lib.display.AnimatedCamera;
import jp.co.welrirel.lib.display.FloatRect;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Triple;
import jp.co.welrirel.lib.display.Vector3;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.util.DeskAppUtil;
import app.log.Logger;

/**
 *
 * 雑誌のリスト画面のスプライトに関する制御を行うクラス.
 * (タイトルグリッド表示)
 *
 */
public class MagazineTitleGridSprite2 extends BacknumberSpriteBase {
	/** アニメーション制御.*/
	private GridAnimator gridAnimator;

	/** レイアウト. **/
	private MagazineTitleGridSprite layout;

	/** ベクトルのプール. **/
	private Pools animPool;

	/** 表示状態. **/
	private int state = -1;

	/** 雑誌データ. **/
	private MagazineSprite magazineSource;

	/** 決定したタブ. **/
	private TabState currentTab = null;

	/** タッチイベント禁止フラグ. **/
	private boolean touchBlocked = false;

	/** 描画リソース. **/
	private DeskDrawResources sizeProvider;

	/** アイテムリスト. **/
	private TitleGridDataSource itemList;

	/** タブコントローラー. **/
	private TabListener tabListener;

	/** 現在フォーカスされたアイテムインデックス. **/
	private int focusIndex = -1;

	/** ローディング状態. **/
	private boolean loading = false;

	/** スクロール制御. **/
	private TitleGridEyeSprite scroller;

	/** 表示担当. **/
	private DeskTitleGridDraw renderer;

	/** 一時停止. **/
	private boolean paused = false;

	/** アニメーション. **/
	private boolean animating = false;

	/** 選択中のアイテムのインデックス. **/
	private int savedIndex = -1;

	/** 選択状態のアイテム. **/
	private MagazineDisplayItem highlightedItem = null;

	/** 雑誌アイテムが一時停止されたかどうかを示します. **/
	private boolean suspended = false;

	/** タイトルグリッドが動いてるかどうかを示します. **/
	private boolean scrolling = false;

	/** 操作を取り扱います. **/
	private TitleGridInputController gridController;

	/** ページの更新が必要であることを表します. **/
	private boolean needsUpdate = true;

	/** 保留されたインデックス. **/
	private int pendingFocus = -1;

	/** 以前保留されたインデックス. **/
	private int previousPending = -1;

	/** 展開中のアイテム. **/
	private MagazineDisplayItem selectedItem;

	/** 表示範囲の先頭を1000単位に揃えた値. **/
	private int pageBlock;

	/** フォーカスアイテムとカメラ位置の差分. **/
	private float focusScrollOffset;

	/**
	 * コンストラクタ.
	 *
	 * @param ctx コンテキスト
	 * @param manager 描画対象
	 * @param frame 所属するフレーム
	 * @param display 雑誌データ
	 * @param scale 描画リソース
	 * @param layout レイアウトオブジェクト
	 */
	public MagazineTitleGridSprite2(
			final Context ctx,
			final RenderTarget manager,
			final MagazineSprite2 frame,
			final MagazineSprite display,
			final DeskDrawResources scale,
			final MagazineTitleGridSprite layout
	) {
		super(ctx, manager, frame);
		magazineSource = display;
		animPool = new Pools();

		float width = layout.getWidth();
		float height = layout.getHeight();

		// Width and height are truncated to int for the viewport; every helper built next is
		// handed this same camera, so it has to exist first.
		view = new AnimatedCamera(0, 0, (int)width, (int)height);
		sizeProvider = scale;
		itemList = new TitleGridDataSource(display);
		this.layout = layout;
		scroller = new TitleGridEyeSprite(view, itemList, layout);

		renderer = new DeskTitleGridDraw(
				context,
				view,
				sizeProvider,
				magazineSource,
				layout,
				itemList,
				scroller
		);

		// The controller gets the same camera, layout and data source as the renderer, so hit
		// tests and drawing agree on item positions.
		gridController = new TitleGridInputController(context, view, this.layout, itemList);
		gridController.setSelectionListener(createItemListener());
		gridController.setKeyListener(createTouchListener());

		gridController.setScrollListener(createScrollListener());
		gridController.setGestureListener(createGestureListener());
		gridAnimator = new GridAnimator();

		// Starting in MODE_NONE keeps the grid hidden and inert until a later onEvent,
		// collapseTabs or restoreExpanded changes the state.
		onEvent(MODE_NONE, null);
		reset();
	}

	/**
	 * キーリスナーを生成.
	 * @return インスタンス
	 */
	private TitleGridInputController.KeyNavigationListener createTouchListener() {
		// Down, left or right pressed while nothing was focused (prev == -1) is reported as a
		// click, passing the key code itself as the index; every other focus move scrolls the grid
		// to the new item.
		return new TitleGridInputController.KeyNavigationListener() {
			@Override
			public void onFocusMoved(
					final int prev,
					final int next,
					final int keyCode) {
				if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN
						|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
						|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
						&& prev == -1) {
					notifyItemClick(keyCode);
				} else {
					scrollToItem(next);
				}
			}

			@Override
			public void onWrapRequested(final boolean locked) {
				// A locked wrap turns input off; an unlocked one turns it back on.
				setInputEnabled(!locked);
			}

			@Override
			public void onBoundaryKey(final int index) {
				// The boundary index is sent to the tab listener after the controller's focus is
				// cleared.
				notifyItemClick(index);
			}
		};
	}

	/**
	 * ジェスチャーリスナーを生成.
	 * @return インスタンス
	 */
	private TitleGridInputController.GestureListener createGestureListener() {
		return new TitleGridInputController.GestureListener() {

			/**
			 * 一時停止後のマルチタッチ終了時の後処理を行います。
			 */
			private void settleSelection() {
				// Runs only when no scroll is pending and the controller is back in STATE_IDLE; it
				// clears the suspended flag and focus, drops the data source callback, re-settles
				// the camera at its current target over 500 ms and re-enables the tabs.
				if (!scrolling) {
					if (gridController.getTouchMode() != TitleGridInputController.STATE_IDLE) {
						return;
					}

					suspended = false;
					focusIndex = -1;
					itemList.setCallback(null);
					scrollAnimated(view.targetY, 1, 500);
					if (tabListener != null) {
						tabListener.onTabCollapsed();
						tabListener.setTabFlag(true);
					}
				}
			}

			/**
			 * マルチタッチ終了時にフォーカスを解除します。
			 */
			private void settleFocus() {
				// Like settleSelection but also clears the scroller's focus and pushes fresh
				// bounds; the suspended flag is left as it is.
				if (!scrolling) {
					if (gridController.getTouchMode() != TitleGridInputController.STATE_IDLE) {
						return;
					}
					focusIndex = -1;
					scroller.setFocusIndex(focusIndex);
					itemList.setCallback(null);
					scrollAnimated(view.targetY, 1, 500);
					updateBounds();
					if (tabListener != null) {
						tabListener.onTabCollapsed();
						tabListener.setTabFlag(true);
					}
					updateBounds();
				}
			}

			/**
			 * ターゲットの位置とカメラ位置の差分を測定します。
			 * @param index ターゲットのインデックス
			 * @return 差分
			 */
			private float measureOffset(final int index) {
				// Offset is in pixels: the item's local y minus the camera target converted from
				// units. With item y 300 and a target that converts to 100 pixels, the result is
				// 200.
				Vector3 pos = new Vector3();
				BasicItem item = itemList.getItemAt(index);

				if (item == null) {
					throw new IllegalArgumentException("This item must be NOT null."
							+ index);
				}

				pos.y = item.getLocalPosition().y;
				return pos.y - view.unitsToPixels(view.targetY);
			}

			/**
			 * 画面座標から最も近いアイテムのインデックスを返します。
			 * @param x X座標
			 * @param y Y座標
			 * @return インデックス
			 */
			private int findNearestIndex(final float x, final float y) {
				// Converts the touch to world and then pixel coordinates and returns the index in
				// the view range whose layout point is nearest by straight-line distance; an empty
				// range (min above max) returns -1.
				ObjectStack<Vector3> stack = animPool.getPrimaryPool();

				Vector3 src = stack.pop();
				Vector3 dst = stack.pop();
				int index = -1;

				try {
					view.screenToWorld(x, y, 0.0f, src);
					src.x = view.unitsToPixels(src.x);
					src.y = view.unitsToPixels(src.y);

					IndexRange range = itemList.getViewRange();
					double stepRate;
					int ix;
					int iy;
					// Both bounds are read under the range's lock so they come from one consistent
					// state; the scan itself runs outside the lock.
					synchronized (range) {
						ix = range.getMin();
						iy = range.getMax();
						stepRate = Double.MAX_VALUE;
					}
					for (; ix <= iy; ix++) {
						layout.getPoint(ix, dst);
						double distance = Math.sqrt(
								(src.x - dst.x) * (src.x - dst.x)
								+ (src.y - dst.y) * (src.y - dst.y));
						// Strict less-than keeps the lower index when two points are equally
						// close.
						if (distance < stepRate) {
							index = ix;
							stepRate = distance;
						}
					}
				} finally {
					// Pooled vectors go back in finally so an exception in layout or camera code
					// cannot leak them from the stack.
					stack.push(src);
					stack.push(dst);
				}

				return index;
			}

			/**
			 * フォーカスアイテムのスクロール差分を更新します。
			 */
			private void updateFocusOffset() {
				// No focused item means there is no offset to keep; the old value stays untouched.
				if (focusIndex == -1) {
					return;
				}

				focusScrollOffset = measureOffset(focusIndex);
			}

			// Intermediate pinch steps are ignored; only begin and cancel change state.
			@Override
			public void onPinchStep(final int positionIndex) {
			}

			@Override
			public void onGestureCancel() {
				// A suspended grid settles its selection, otherwise only focus is released; both
				// do nothing while a scroll is still pending.
				if (suspended) {
					settleSelection();
				} else {
					settleFocus();
				}
				Logger.logDebug("3D", "Multi touch end!");
			}

			@Override
			public void onPinchBegin(final float x, final float y) {
				((DeskApp)context).setAllDisable(false);
				// Pinch begin stops the current touch and disables the tabs before anything else,
				// so the tap or long press in progress cannot fire mid-gesture.
				gridController.stopTouch();
				if (tabListener != null) {
					tabListener.setTabFlag(false);
				}
				// An item dimmed by onItemFocused is faded back to white so it does not stay gray
				// under the pinch.
				if (highlightedItem != null) {
					highlightedItem.getAnimationController().clearKeyframes();
					gridAnimator.animateItemIn(
							highlightedItem,
							highlightedItem.getTint(),
							LayoutScale.colorWhite
					);
				}
				((MagazineSprite2)getParent()).setListEnabled(false);
				// A focus already held is kept, so a second pinch anchors on the same item; a new
				// one is picked nearest the pinch point and its offset stored for
				// applyFocusScroll.
				if (focusIndex == -1) {
					focusIndex = findNearestIndex(x, y);
					scroller.setFocusIndex(focusIndex);
					updateFocusOffset();
				}
				// The task clears scrolling, settles focus and re-enables long press; both settle
				// paths later set the data source callback back to null.
				itemList.setCallback(new Task() {
					@Override
					public void execute() {
						scrolling = false;
						settleFocus();
						gridController.setLongPressEnabled(true);
						Logger.logDebug("3D", "On animation end.");
					}
				});
				Logger.logDebug("3D", "Multi touch begin! focus index:"
						+ focusIndex);
			}
		};
	}

	/**
	 * アイテムリスナーを生成.
	 * @return インスタンス
	 */
	private TitleGridInputController.SelectionListener createItemListener() {
		// Selection dims the item, queues the tab display and snaps the camera to its current
		// target at once.
		return new TitleGridInputController.SelectionListener() {

			@Override
			public void onItemSelected(final int index) {
				((DeskApp)context).setAllDisable(true);
				// Selection dims the item first and queues the tab display; snapping and applying
				// the target afterwards makes the camera stop where it is instead of finishing a
				// scroll.
				animateItemSelect(index);
				snapToCurrent();
				view.applyTarget();
			}

			@Override
			public void onItemFocused(final int index) {
				// Reads the tab sprite two parents up; the item is dimmed only when its state has
				// the STATE_FLING bit set, tested as a mask so other bits may be set too.
				MagazineDisplayItem item = itemList.getItemAt(index);
				int tabFlag = ((TabSprite)((MagazineSprite2)getParent()).getParent()).getState();

				if ((tabFlag & TabSprite.STATE_FLING) == TabSprite.STATE_FLING) {
					gridAnimator.animateItemOut(
							item,
							item.getTint(),
							LayoutScale.colorGray
					);
					// Remembered so onPinchBegin or restoreSelectedAnimation can fade it back to
					// white.
					highlightedItem = item;
				}
			}

			@Override
			public void onItemLongPressed(final int index) {
				// The record is read from book group 4, the same group showTabItem uses; an
				// expired limit date opens the out-of-time dialog and nothing else changes.
				DataItem dataItem = magazineSource.getBook(4).getItem(index);
				ContentItem cItem = dataItem.getRecord();

				if (DeskAppUtil.isDateExpired(context, cItem.getLimitDate())) {
					((DeskApp)context).openOutTimeDialog(dataItem);
				} else {

					MagazineDisplayItem item = itemList.getItemAt(index);

					if (item != null) {
						DataItem book = item.dataItem;

						// The content flag is true when the book either has content or is marked
						// empty-content.
						currentTab = new TabState(index, book.highlighted, book.hasContent || book.emptyContent,
								book.purchased, book.hasBookmark, 4, cItem.getContentId(), book);
						tabListener.onTabMoved(currentTab);
					}
					// Entering MODE_SELECT before startTransitionTo makes isSelecting true, so
					// every other captured item is dimmed and the pressed one stays white.
					onEvent(MODE_SELECT, null);
					hideTabs();
					startTransitionTo(index);
				}
				// Redraw is requested in both branches, including the expired one.
				requestRedraw();
			}
		};
	}

	/**
	 * タブアイテムの情報を設定してタブを更新する。
	 * @param index 表示するアイテムのインデックス
	 */
	private void showTabItem(final int index) {
		// Builds a TabItem from group 4's content record, the store's isBeforeFirstBook flag and
		// its value at this index, then has the listener apply and refresh it.
		ContentItem selItem
			= magazineSource.getBookItem(index, 4);
		boolean isPaid = magazineSource.getStore().isBeforeFirstBook(4, index);
		int idx = magazineSource.getStore().getItemValueAt(4, index);
		TabItem tabItem = new TabItem(selItem, isPaid, idx);

		if (tabListener != null) {
			tabListener.onTabItemChanged(tabItem);
			tabListener.onTabRefresh();
		}
	}

	/**
	 * アニメーション処理のフラグを変更.
	 * @param value フラグ値
	 */
	public void setAnimating(final boolean value) {
		// Every input flag setter ends in updateInputState, which recomputes the gesture switch
		// from loading, paused and animating together.
		animating = value;
		updateInputState();
	}

	/**
	 * スクロールオフセット値を計算.
	 * @param index 対象値
	 * @return 計算後の結果値
	 */
	private float computeScrollOffset(final int index) {
		// Returns the camera y, in units, that places the item at a fixed spot in the viewport.
		// Row pitch is cell height plus row spacing, shifted by half the span less half a row,
		// minus the camera dpi value. Example: span 3, height 180, row 20 gives pitch 200 and
		// offset 200; with dpi 2 that is 198, and a point y of 600 with layout offset 50 yields
		// 748 pixels before conversion.
		Vector3 dst = new Vector3();

		float height = layout.getHeight() + layout.getRow();
		int span = layout.getSpanCount();
		float offset = (span / 2.0f - 0.5f) * height;
		float margin = AnimatedCamera.dpi;

		offset -= margin;
		layout.getPoint(index, dst);
		dst.y += offset;
		dst.y -= layout.getOffsetY();

		return view.pixelsToUnits(dst.y);
	}

	/**
	 * アイテムの選択アニメーションを開始.
	 * @param index 対象値
	 */
	private void animateItemSelect(final int index) {
		// animateItemOut queues an ItemMoveAction that would return the tint to white; clearing
		// the keyframes right after drops it, so the item stays gray and only OpenTabAction
		// remains, showing the tab item after 100.
		MagazineDisplayItem item = itemList.getItemAt(index);
		AnimationController anim = item.getAnimationController();

		gridAnimator.animateItemOut(
				item,
				item.getTint(),
				LayoutScale.colorGray
		);

		anim.clearKeyframes();
		anim.addKeyframe(new OpenTabAction(100.0f, index));
	}

	/** キーフレーム時長. **/
	private static final int DURATION_LONG = 1000;

	/** キーフレーム時長. **/
	private static final int DURATION_SHORT = 1000;


	/**
	 * スクロール制御のレイアウトを更新.
	 */
	private void refreshLayout() {
		// Lets the scroller recompute which items are visible from the current layout and magazine
		// data.
		scroller.updateVisibleItems(layout, magazineSource);
	}

	/**
	 * フォーカスアイテムに合わせてカメラ位置を設定.
	 */
	private void applyFocusScroll() {
		// Keeps the focused item at the screen spot captured when the pinch began: the target
		// becomes the item's local y minus the stored offset, in units. A missing item leaves the
		// camera alone.
		Vector3 pos = new Vector3();
		BasicItem item = itemList.getItemAt(focusIndex);

		if (item == null) {
			return;
		}

		pos.y = item.getLocalPosition().y;

		float posY = view.pixelsToUnits(pos.y - focusScrollOffset);

		// Comparing first avoids re-applying an unchanged target on every frame while focus is
		// held.
		if (view.getTargetY() != posY) {
			view.setTargetY(posY);
			view.applyTarget();
		}
	}

	/**
	 * スクロールリスナーを生成.
	 * @return リスナー
	 */
	private TitleGridInputController.ScrollListener createScrollListener() {
		// Scrolls to the layout y of the given index over delay ms; -1 re-settles at the current
		// target instead.
		return new TitleGridInputController.ScrollListener() {
			@Override
			public void onScrollTo(final int index, final int delay) {
				if (index != -1) {
					// A pooled vector is borrowed and pushed back right after use.
					ObjectStack<Vector3> stack = animPool.getPrimaryPool();
					Vector3 src = stack.pop();
					layout.getPoint(index, src);
					scrollAnimated(view.pixelsToUnits(src.y), 1, delay);
					stack.push(src);
				} else {
					scrollAnimated(view.targetY, 1, delay);
				}
			}
		};
	}

	@Override
	public void endDrag() {
		// Locking on itemList keeps ending the drag and clearing sprites atomic against other code
		// synchronized on the same list.
		synchronized (itemList) {
			super.endDrag();
			itemList.clearSprites();
			return;
		}
	}

	/**
	 * Passes the tab built by the last long press; before any long press it is null.
	 */
	public void notifyTabOpen() {
		tabListener.onTabOpened(currentTab);
	}

	/** Opens the item of the last long press, as a tap on it does. */
	public void openCurrentTab() {
		// Before any long press currentTab is null and nothing happens.
		if (currentTab != null) {
			showTabItem(currentTab.selectedIndex);
		}
	}

	/**
	 * Passes the tab built by the last long press; before any long press it is null.
	 */
	public void notifyTabClose() {
		tabListener.onTabClosed(currentTab);
	}

	@Override
	public void onAttach() {
		// Scrolling stays locked from attach until onClick unlocks it.
		gridController.lockScroll();
	}

	@Override
	public void onLevelChanged(final float value) {
		// The level value becomes the camera's target y directly, with x and z at zero.
		if (view != null) {
			view.setTarget(0.0f, value, 0.0f);
			view.applyTarget();
		}

		requestRedraw();
	}

	@Override
	public void drawScene(
			final RenderTarget manager,
			final GL11 gl
	) {
		// Nothing is drawn while hidden, matching the early return in onUpdate.
		if (state == MODE_NONE) {
			return;
		}

		AnimatedCamera camera = this.view;
		// The layout's page index follows the last index of the scroll range on each frame drawn.
		IndexRange range = itemList.getScrollRange();
		int index = range.getMax();

		layout.setPageIndex(index);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Eye and target coordinates are negated before gluLookAt while the up vector is passed
		// unchanged.
		GLU.gluLookAt(
				gl,
				-(camera.eyeX),
				-(camera.eyeY),
				-camera.eyeZ,
				-(camera.targetX),
				-(camera.targetY),
				-camera.targetZ,
				camera.upX,
				camera.upY,
				camera.upZ
		);

		// The animator's current values are multiplied onto the modelview as one matrix, so they
		// transform the whole grid.
		float[] floats = animator.getAnimator().getValues();

		gl.glMultMatrixf(floats, 0);

		// Alpha in 0 to 255 is scaled to 0 to 1; 128 gives about 0.50, applied to the target and
		// to both draw passes.
		float opacity = animator.getAlpha() / 255.0f;

		// The focused item is highlighted only while the controller has focus and highlightEnabled
		// is on.
		renderer.setSelection(
				gridController.getFocusIndex(),
				gridController.isNeedsRedraw(),
				gridController.hasFocus() && highlightEnabled
		);

		manager.setAlpha(opacity);

		renderer.drawGrid(manager,
				gl,
				state,
				opacity
		);


		// The expanded clone is drawn after the grid so it lies over the cell it came from.
		if (selectedItem != null) {
			renderer.drawFocused(manager, gl, selectedItem);
		}

		// Blending is on only around the sprite pass and off again after it.
		gl.glEnable(GL10.GL_BLEND);

		renderer.drawSprites(
				manager,
				gl,
				opacity,
				state,
				-1,
				1.0f,
				1.0f,
				magazineSource.isBusy()
		);

		gl.glDisable(GL10.GL_BLEND);
	}

	/**
	 * Snaps the camera, captures the visible items, then dims all but currentIndex over 500 ms;
	 * captureRange must come first because the reveal walks only captured items, and ResetAction
	 * releases them when it ends.
	 */
	public void startTransitionTo(final int currentIndex) {
		resetScrollPosition();
		gridAnimator.captureRange();
		gridAnimator.animateReveal(500, currentIndex);
	}

	/**
	 * Clones the long-pressed item and places the clone at the layout origin plus the camera
	 * offset in pixels, so it lines up with the scrolled view. Local x is scaled by (eyeZ - 0.7) /
	 * eyeZ; with eyeZ 3.5 that is 0.8. The tab sprite is paused and the clone animates open until
	 * CloseAction drops it.
	 */
	public void expandSelectedTab() {
		if (currentTab == null) {
			return;
		}

		MagazineDisplayItem item = itemList.getItemAt(currentTab.selectedIndex);
		AnimatedCamera camera = this.view;
		float newY = this.view.getTargetY();

		newY = camera.unitsToPixels(newY);
		MagazineDisplayItem clone = new MagazineDisplayItem(item);
		clone.getPosition().x = LayoutScale.getInstance().getOriginX();
		clone.getPosition().y = LayoutScale.getInstance().getOriginY() + newY;
		clone.getColor().bottom = 1.0f;
		// With eyeZ 3.5 a local x of 100 becomes 80.
		clone.getLocalPosition().x = clone.getLocalPosition().x * (this.view.eyeZ - 0.7f) / this.view.eyeZ;

		// Pausing the tab sprite two parents up holds it still while the clone animates.
		TabSprite tab = (TabSprite)((MagazineSprite2)getParent()).getParent();

		tab.setPaused(true);
		selectedItem = clone;
		gridAnimator.animateOpen(clone);
	}

	/**
	 * Same as expandSelectedTab except the origin is chosen: 0 uses the main origin, 1 the
	 * alternate one, and any other value keeps the position copied from the item.
	 */
	public void moveSelectedTab(final int layoutIndex) {
		if (currentTab == null) {
			return;
		}

		MagazineDisplayItem item = itemList.getItemAt(currentTab.selectedIndex);
		AnimatedCamera camera = this.view;
		float newY = this.view.getTargetY();

		newY = camera.unitsToPixels(newY);
		MagazineDisplayItem clone = new MagazineDisplayItem(item);

		switch (layoutIndex) {
		case 0:
			clone.getPosition().x = LayoutScale.getInstance().getOriginX();
			clone.getPosition().y = LayoutScale.getInstance().getOriginY() + newY;
			break;

		case 1:
			clone.getPosition().x = LayoutScale.getInstance().getAltOriginX();
			clone.getPosition().y = LayoutScale.getInstance().getAltOriginY() + newY;
			break;

		default:
			break;
		}

		clone.getColor().bottom = 1.0f;
		clone.getLocalPosition().x = clone.getLocalPosition().x * (this.view.eyeZ - 0.7f) / this.view.eyeZ;

		TabSprite tab = (TabSprite)((MagazineSprite2)getParent()).getParent();

		tab.setPaused(true);
		selectedItem = clone;
		gridAnimator.animateOpen(clone);
	}

	/**
	 * Re-settles the scroll at the current target with a delay of 2 and applies it at once; the
	 * flags, key and item are not used.
	 */
	public synchronized void onSnapped(
			final int flags,
			final int key,
			final LayoutItem item
	) {
		animateScroll(view.targetY, 2.0f);

		view.applyTarget();
	}

	public void resetView(final boolean v) {
		// The layout page is set from the store's selected index for group 4 before the scroll is
		// reset.
		int pos = magazineSource.getStore().getSelectedIndexFor(4);
		layout.setPageIndex(pos);

		// True scrolls to the top (0); false scrolls to the camera's eye y.
		if (v) {
			animateScroll(0.0f, 1.0f);
		} else {
			animateScroll(view.eyeY, 1.0f);
		}

		view.applyTarget();
		updateItems();
		// Items are recaptured and moved with a duration of 0, so they snap from the margin point
		// to their base positions.
		gridAnimator.captureRange();
		gridAnimator.moveToIndex(0);
	}

	public void cancelAnimations() {
		// Capturing releases the items of any earlier animation and takes the current view range
		// without starting a new one.
		gridAnimator.captureRange();
	}

	@Override
	public void release2() {
		super.release2();

		renderer.releaseSprites();
		renderer = null;
		highlightedItem = null;
		selectedItem = null;
	}

	/**
	 * Recolors the items at once (duration 0, no end action) around the controller's selected
	 * index, then slides them to their layout points over 500 ms; true keeps the recolor tracks
	 * just added.
	 */
	public void scrollToCurrentPage() {
		int key = gridController.getSelectedIndex();

		gridAnimator.captureRange();
		gridAnimator.animateRevealWith(0, key, null);
		gridAnimator.animateItemsTo(500, true);
	}

	@Override
	public void onStateChanged(final int key) {
		// The key becomes the layout's selected index.
		layout.setSelectedIndex(key);
	}

	/**
	 * Returns to MODE_IDLE with no animation: items are released, positions recomputed, bounds
	 * pushed and tabs shown; clipping is on only when there are more scroll rows than one.
	 */
	public void restoreExpanded(final int index) {
		Logger.logDebug("3D", "recoverToExpended");

		onEvent(MODE_IDLE, null);
		gridAnimator.resetItems();
		markDirty();
		updateItems();
		updateBounds();
		setTabVisible();

		if (layout.getMinScrollRow() < layout.getMaxScrollRow()) {
			renderer.clipEnabled = true;
		} else {
			renderer.clipEnabled = false;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The current state is passed so the controller can treat keys differently per mode.
		return gridController.onKeyDown(keyCode, event, state);
	}

	/**
	 * Hides the grid and turns clipping off; the next updateItems recomputes positions because of
	 * markDirty.
	 */
	public void resetState() {
		itemList.clearSprites();
		markDirty();
		state = MODE_NONE;
		renderer.clipEnabled = false;
	}

	@Override
	public void onEvent(
			final int value,
			final Object param
	) {
		// Only stores the mode; the parameter is not used.
		state = value;
	}

	/**
	 * Every input flag setter ends in updateInputState, which recomputes the gesture switch from
	 * loading, paused and animating together.
	 */
	public void setPaused(final boolean v) {
		paused = v;
		updateInputState();
	}

	@Override
	public void updateVisibleItems() {
		// Rebuilds the data source's items from the current data.
		itemList.refreshItems();
	}

	@Override
	public void onClick() {
		// Unlocks the scrolling that onAttach locked.
		gridController.unlockScroll();
	}

	public void startIdleAnimation() {
		// Despite the name, this moves the captured items from the margin point to their base
		// positions over DURATION_LONG.
		gridAnimator.stopAll();
	}

	public void animateTo(final Vector3 pos) {
		// Moves the captured items from the given point to their base positions over
		// DURATION_LONG.
		gridAnimator.moveToPointDefault(pos);
	}

	/**
	 * Toggles each controller input at once and sets animating to the opposite, so disabling also
	 * turns gestures off through updateInputState.
	 */
	public void setInteractionEnabled(final boolean value) {
		gridController.setTouchEnabled(value);
		gridController.setScrollEnabled(value);
		gridController.setKeyEnabled(value);
		gridController.setLongPressEnabled(value);
		setAnimating(!value);
		gridController.setTapEnabled(value);
		gridController.setFlingEnabled(value);
	}

	public void snapToCurrent() {
		// Scrolling to the current target with a delay of 1 stops any scroll in progress where it
		// is.
		animateScroll(view.targetY, 1.0f);
	}

	public void onPageChanged(final int index) {
		// Focus moves through the controller, which reports back through the key listener.
		gridController.focusItem(index);
	}

	public void setTransitionCallback(final TransitionCallback callback) {
		// Callback for the end of moveToPoint (getPosition) and of moveToPointWith (onStart).
		this.transitionCallback = callback;
	}

	public void animateScroll(final float value, final float delay) {
		// The third scroller argument is always 1.0 from here.
		scroller.scrollTo(value, delay, 1.0f);
		requestRedraw();
	}

	public void notifyTabDetail() {
		// Does nothing before any long press has set currentTab.
		if (currentTab == null) {
			return;
		}
		tabListener.onTabShown(currentTab);
	}

	/** アニメーションコールバック. **/
	private TransitionCallback transitionCallback;

	/**
	 * May stay null; code paths that check it skip tab updates, the others call it directly.
	 */
	public void setTabListener(final TabListener listener) {
		tabListener = listener;
	}

	@Override
	public void update2() {
		// Recomputes the gesture switch once per base update.
		updateInputState();
	}

	public void scrollAnimated(
			final float value,
			final float delay,
			final int animate
	) {
		// The int argument is the animation length in ms; 500 and 0 are the values used by callers
		// in this class.
		scroller.animateScroll(value, delay, 1.0f, animate);
		requestRedraw();
	}

	public void setLoading(final boolean value) {
		// Every input flag setter ends in updateInputState, which recomputes the gesture switch
		// from loading, paused and animating together.
		loading = value;
		updateInputState();
	}

	public void setChangeListener(final AnimatedCamera.OffsetListener l) {
		// The listener receives the camera's offset changes.
		view.setListener(l);
	}

	/**
	 * サーフェスのサイズ変更.
	 *
	 * @param target 描画対象
	 * @param w 幅
	 * @param h 高さ
	 */
	@Override
	public void onLayout(final RenderTarget target, final int w, final int h) {
		// An open drag is ended first so no drag state survives the resize.
		if (isDragging()) {
			endDrag();
		}

		// An unset range means any pending index is stale, so it is dropped.
		if (itemList.isRangeUnset()) {
			clearPendingIndex();
		}

		markDirty();

		// On the first layout after a touch, the pending index is recomputed from the view range
		// and remembered; later layouts reuse the remembered index until a touch clears it, so
		// repeated resizes keep the same item in view.
		if (previousPending == -1) {
			clearPendingIndex();
			onTouchDown();
			previousPending = pendingFocus;
		} else {
			pendingFocus = previousPending;
			onTouchDown();
		}

		// Every item is released and sprites cleared so they are rebuilt for the new surface size.
		int count = itemList.getItemCount();
		for (int ix = 0; ix < count; ix++) {
			itemList.getItemAt(ix).onRelease();
		}

		itemList.clearSprites();

		updateScrollFlag();

		// Viewport uses the new size with the layout scale's percentages, and the projection is
		// reapplied with the camera's field of view.
		view.setViewport(
				w,
				h,
				LayoutScale.getInstance().getScalePercentX(),
				LayoutScale.getInstance().getScalePercentY()
		);

		target.applyProjection(view.fovDegrees);
	}

	public void updateBounds() {
		// Runs only when a change listener is set; it pushes padding to the page view and the
		// camera's position and layout size to the listener.
		if (changeListener != null) {
			int spacing = layout.getCellSpacing();
			int rMargin = LayoutScale.getInstance().getRightMargin();
			int rSpace = (int) LayoutScale.getInstance().getTrailingSpace();
			// Right padding is the trailing space less the cell spacing and left padding the
			// leading space plus it; spacing 8 and leading 40 give 48.
			int right = rSpace - spacing;
			int lMargin = LayoutScale.getInstance().getLeftMargin();
			int lSpace = (int) LayoutScale.getInstance().getLeadingSpace();
			int left = lSpace + spacing;

			((MagazineSprite2)getParent()).getPageView().setPadding(lMargin, left, rMargin, right);

			// The camera target is negated and converted to pixels, then truncated to int; 2.5
			// units at 100 pixels per unit gives -250.
			float targetY = -view.targetY;
			targetY = view.unitsToPixels(targetY);
			int y = (int)targetY;
			int width = Math.round(layout.getX());
			int height = Math.round(layout.getY());

			changeListener.onValues(y, width, height);
		}
	}

	/**
	 * Nothing is drawn over the grid here.
	 */
	@Override
	public void drawOverlay(
			final RenderTarget context,
			final GL11 gl
	) {
	}

	/**
	 * Fades the item dimmed by onItemFocused back to white over 100 ms.
	 */
	public void restoreSelectedAnimation() {
		if (highlightedItem != null) {
			MagazineDisplayItem target = highlightedItem;
			target.getAnimationController().clearKeyframes();
			gridAnimator.animateItemIn(target, target.getTint(), LayoutScale.colorWhite);
		}
	}

	public void setTabVisible() {
		// True clears the overlay suppression; hideTabs passes false.
		renderer.clearSuppressOverlay(true);
	}

	@Override
	public void onSuspend() {
		// Marks the grid suspended so a later gesture cancel takes the settleSelection path.
		suspended = true;
		markDirty();

		// In select or expand mode the items are recaptured and recolored at once around
		// savedIndex, the index of the last reveal.
		if (state == MODE_SELECT
				|| state == MODE_EXPAND) {
			updateItems();
			gridAnimator.captureRange();
			gridAnimator.animateReveal(0, savedIndex);
		}

		// Any touch, gesture and focus in progress are dropped.
		gridController.stopTouch();
		gridController.cancelGesture();
		gridController.setFocusIndex(-1);
	}

	/**
	 * Scroll steps need no handling here.
	 */
	public void onScrollStep(
			final int oldPosition,
			final float newPosition
	) {
	}

	/**
	 * Animation steps need no handling here.
	 */
	public void onAnimationStep(
			final int animationType,
			final float progress,
			final int delay
	) {
	}

	public void updateScrollFlag() {
		// Clipping is needed only when the scroll rows span more than one position; equal min and
		// max turn it off.
		if (layout.getMinScrollRow() < layout.getMaxScrollRow()) {
			renderer.clipEnabled = true;
		} else {
			renderer.clipEnabled = false;
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Blocked or hidden grids pass the event on unhandled.
		if (touchBlocked || state == MODE_NONE) {
			return false;
		}

		switch (state) {
		// Select and expand modes leave touches to other handlers.
		case MODE_SELECT:
		case MODE_EXPAND:
			return false;

		default:
			// A touch makes the next onLayout recompute the pending index instead of reusing the
			// old one.
			if (previousPending != -1) {
				previousPending = -1;
			}
			break;
		}

		return gridController.onTouchEvent(event);
	}

	public void resetScrollPosition() {
		snapToCurrent();
		view.applyTarget();
		refreshLayout();
	}

	public void clearHighlight() {
		gridAnimator.moveToPointWith(null);
	}

	@Override
	public boolean onUpdate(
			final RenderTarget manager,
			final float delay
	) {
		// Hidden grids do not advance and report no change.
		if (state == MODE_NONE) {
			return false;
		}

		boolean modified = false;

		// Each step is ORed with |=, which does not short-circuit, so every part advances each
		// frame even once one reports a change.
		modified |= view.update(manager.getTime());
		modified |= gridAnimator.isRunning(manager.getTime());
		modified |= itemList.update(1.0f, manager.getTime());
		// The scroll offset is advanced but does not count toward the result.
		gridController.addScrollOffset(delay);
		modified |= renderer.shouldSkipDraw(delay);
		modified |= scroller.stepScroll(delay);

		if (selectedItem != null) {
			modified |= selectedItem.update(manager.getTime());
		}

		// While a pinch holds focus, the camera is moved each frame to keep that item in place.
		if (focusIndex != -1) {
			applyFocusScroll();
		}

		// When the scroller's current index reaches the last item (19 of 20, say), positions are
		// recomputed every frame.
		int lastIndex = itemList.getItemCount() - 1;
		int currIndex = scroller.getTable().getCurrentIndex();
		if (lastIndex == currIndex) {
			updateItems();
		}

		return modified;
	}

	public void clearPendingIndex() {
		pendingFocus = -1;
	}

	public void setHighlight(final Vector3 item) {
		gridAnimator.moveToPointWith(item);
	}

	public void refreshCamera() {
		view.applyTarget();
	}

	public void enableTouch() {
		touchBlocked = false;
	}

	public void updateItems() {
		// While the loader is refreshing the grid positions are not recomputed here.
		if (magazineSource.isBusy()) {
			return;
		}

		refreshLayout();

		int visibleStart = itemList.getContentSize().getMin();
		int scrollStart = itemList.getScrollRange().getMin();
		int scrollEnd = itemList.getScrollRange().getMax();

		if ((!needsUpdate && !layout.isDirty()) || (scrollStart == -1)) {
			return;
		}

		// One pooled vector is reused for each item and pushed back in finally.
		ObjectStack<Vector3> stack = animPool.getPrimaryPool();
		Vector3 pos = stack.pop();

		try {
			// The local name shadows the field but holds the same object.
			LayoutItem layout = this.layout;
			for (; scrollStart <= scrollEnd; scrollStart++) {
				layout.getPoint(scrollStart, pos);
				BasicItem item = itemList.getItemAt(scrollStart);
				item.getPosition().set(pos);
				item.getScale().setWidth(layout.getWidth());
				item.getScale().setHeight(layout.getHeight());

				// Items not yet placed get their tint, local position and local scale copied from
				// their targets, so their first animation starts at their final spot.
				if (item.isReady()) {
					item.disableReady();
					item.getTint().copyFrom(item.getColor());
					item.getLocalPosition().set(pos);
					item.getLocalScale().set(item.getScale());
				}

				// Each item gets the same fixed delays.
				item.setDelays(500, 500, 500, 0);
			}
		} finally {
			stack.push(pos);
		}

		// Divides then multiplies by 1000 to round down to a block; a start of 2345 gives 2000,
		// and items are rebuilt only when the block changes.
		int visibleEnd = visibleStart / 1000;
		int alignedStart = visibleEnd * 1000;

		if (pageBlock != alignedStart) {
			pageBlock = alignedStart;
			itemList.refreshItems();
		}

		// Both flags are cleared only after a full pass, so an early return leaves them set for
		// the next call.
		this.layout.clearDirty();
		needsUpdate = false;
	}

	public void updateInputState() {
		// Gestures are on only when loading, paused and animating are all false.
		gridController.setGestureEnabled(
				!loading
				&& !paused
				&& !animating
		);
	}

	public void scrollByOffset(final int delta) {
		// The selected index is moved by delta and clamped to 0 to 2; 2 plus 3 stays 2 and 0 minus
		// 1 stays 0.
		int scrollSum = layout.getSelectedIndex() + delta;
		scrollSum = AnimationUtils2.clampInt(scrollSum, 0, 2);

		layout.setSelectedIndex(scrollSum);
	}

	public void notifyTabFocus() {
		// Does nothing before any long press has set currentTab.
		if (currentTab != null) {
			tabListener.onTabAdded(currentTab);
		}
	}

	public void resetSelection() {
		// Same as resetState except that clipping is left as it is.
		itemList.clearSprites();
		markDirty();
		state = MODE_NONE;
	}

	public void cancelTouch() {
		// Drops the controller's focus without notifying the tab listener.
		gridController.clearFocus();
	}

	public void notifyItemClick(final int index) {
		// The controller's focus is cleared before the listener hears of the new index.
		gridController.clearFocus();
		if (tabListener != null) {
			tabListener.onTabIndexChanged(index);
		}
	}

	public void setFocusIndex(final int index) {
		// In idle mode a focus change marks the grid scrolling and disables long press; the data
		// source task set on pinch begin clears scrolling and re-enables it.
		layout.setSelectedIndex(index);

		if (state == MODE_IDLE) {
			scrolling = true;
			gridController.setLongPressEnabled(false);
		}
	}

	public void collapseTabs() {
		// Touch and focus stop before the items are captured, then every captured item fades to
		// white over 500 ms.
		gridController.stopTouch();
		gridController.clearFocus();

		setTabVisible();

		gridAnimator.captureRange();

		if (tabListener != null) {
			tabListener.onTabHidden();
		}

		// The fade is queued before the state becomes MODE_IDLE; animateFade skips only when the
		// state is MODE_NONE. Its ResetAfterAnimation clears the selection, reports onTabRemoved
		// and releases the items.
		gridAnimator.animateFade();

		state = MODE_IDLE;
		requestRedraw();
	}

	/**
	 * 保留中のインデックス(なければ表示範囲の先頭)へカメラを移動.
	 */
	@Override
	public void onTouchDown() {
		// Example: nothing pending and a view range starting at 12 make 12 pending, and the camera
		// jumps to computeScrollOffset(12) with a zero-length animation.
		int index = pendingFocus;
		if (index == -1) {
			index = itemList.getViewRange().getMin();
		}
		pendingFocus = index;
		if (index != -1) {
			view.setTargetYAnimated(computeScrollOffset(index), 0L, null);
			view.applyTarget();
		}
		// The scroller is re-settled at the new target with no animation.
		scrollAnimated(view.targetY, 1.0f, 0);
	}

	public void markDirty() {
		// Forces the next updateItems to recompute positions even when the layout is not dirty.
		needsUpdate = true;
		requestRedraw();
	}

	public int getCurrentIndex() {
		// The index comes from the controller, not from the layout.
		return gridController.getSelectedIndex();
	}

	@Override
	public void onRecycle() {
		// Clears the data source's sprites without touching state or flags.
		itemList.clearSprites();
	}

	public TitleGridInputController getGrid() {
		// Exposes the controller so callers can drive input directly.
		return gridController;
	}

	@Override
	public void scrollToItem(final int index) {
		// Passes the scroll range so the scroller can decide how far to move.
		scroller.focusItemAnimated(layout, index, 1.0f, 1.0f, itemList.getScrollRange());
	}

	public TitleGridDataSource getItemList() {
		// Exposes the data source shared with the renderer and scroller.
		return itemList;
	}

	@Override
	public void notifyTabLongPress() {
		// Passes currentTab, which is null before any long press.
		tabListener.onTabLongPressed(currentTab);
	}

	public boolean isScrolling() {
		// Reports whether the controller has focus.
		return gridController.hasFocus();
	}

	public void hideTabs() {
		renderer.clearSuppressOverlay(false);
	}

	@Override
	public int getValueFor(final int row, final int column) {
		// Always -1 for any row and column.
		return -1;
	}

	public boolean isIdle() {
		MagazineTitleGridSprite2 grid = this;

		// True when the controller's touch mode is STATE_ACTIVE or a scroll is pending from
		// setFocusIndex.
		int mode = gridController.getTouchMode();

		boolean result = (mode == TitleGridInputController.STATE_ACTIVE)
			|| grid.scrolling;

		return result;
	}

	@Override
	public float getProgress() {
		// Always 0.
		return 0.0f;
	}

	@Override
	public LayoutItem getItem() {
		// The layout doubles as this sprite's item.
		return layout;
	}

	public void disableTouch() {
		// While set, onTouchEvent returns false for every event.
		touchBlocked = true;
	}

	@Override
	public int getCount() {
		// Returns the current mode value, from -1 to 2 as set in this class.
		return state;
	}

	public void stopFling() {
		// Stops the controller's motion through suppress.
		gridController.suppress();
	}

	@Override
	public float getLevelValue() {
		// Always 0.
		return 0.0f;
	}

	@Override
	public boolean isEnabled() {
		// Has side effects: idle mode clears the controller's focus and select mode drops back to
		// idle; both still return true, as does MODE_NONE. Expand and any other mode return false.
		switch (state) {
		case MODE_NONE:
			return true;

		case MODE_IDLE:
			gridController.setFocusIndex(-1);
			return true;

		case MODE_SELECT:
			onEvent(MODE_IDLE, null);
			return true;

		default:
			return false;
		}
	}

	public void notifyTabRelease() {
		// Passes currentTab, which is null before any long press.
		tabListener.onTabReleased(currentTab);
	}

	/** 詳細表示状態. **/
	public static final int MODE_DETAIL = 3;

	/** 展開状態. **/
	public static final int MODE_EXPAND = 2;

	/** 選択状態. **/
	public static final int MODE_SELECT = 1;

	/** display the all item. **/
	public static final int MODE_IDLE = 0;

	/** 表示しない状態. **/
	public static final int MODE_NONE = -1;

	/** アイテムのアニメーション制御クラス. **/
	private class GridAnimator {

		/** 対象アイテム. **/
		private ArrayList<MagazineDisplayItem> items
			= new ArrayList<MagazineDisplayItem>();

		/** 一覧用アニメーター. **/
		private jp.co.welrirel.lib.animation.AnimationController moveAnimation
			= new jp.co.welrirel.lib.animation.AnimationController();

		/** 展開用アニメーター. **/
		private jp.co.welrirel.lib.animation.AnimationController scaleAnimation
			= new jp.co.welrirel.lib.animation.AnimationController();

		/** ベース配置. **/
		private float[] basePosition;

		/** 先頭のインデクス値. **/
		private int firstIndex = -1;

		/** ラストのインデクス値. */
		private int lastIndex = -1;

		/**
		 * Anchor values from the layout scale form the base position: the channel-3 target in
		 * moveToPoint and the start in moveToPointWith.
		 */
		public GridAnimator() {
			LayoutScale manager = LayoutScale.getInstance();
			basePosition = new float[3];
			basePosition[0] = manager.getAnchorX();
			basePosition[1] = manager.getAnchorY();
			basePosition[2] = manager.getAnchorZ();
		}

		/** アイテムのステータスをリセット. **/
		private void resetItems() {
			// Detaches and resets every captured item, then empties the list; with both bounds at
			// -1, moveToPoint and moveToPointWith return early until the next captureRange.
			moveAnimation.stop();
			firstIndex = -1;
			lastIndex = -1;

			stopMove();
			stopScale();

			int size = items.size();

			for (int i = 0; i < size; i++) {
				MagazineDisplayItem item = items.get(i);
				item.resetTracks();
				item.setListener((BasicItem.ItemListener) null);
			}

			items.clear();
		}

		/**
		 * 選択状態かそうでないかを調べます。.
		 * @return 選択している状態
		 */
		private boolean isSelecting() {
			// True in select and expand modes, where reveals dim the unselected items.
			return state == MODE_SELECT || state == MODE_EXPAND;
		}

		/**
		 * 矩形のトランジションを生成.
		 * @param src 開始値
		 * @param dst 終了値
		 * @param length 時間長
		 * @return トランジション
		 */
		private AnimationTrack buildRectTrack(
				final FloatRect src,
				final FloatRect dst,
				final int length
		) {
			// Two keyframes, at 0 and length, on channel 0; the tint tracks in this class use this
			// channel.
			VectorKeyFrames camera = new VectorKeyFrames(4);
			float[] from = new float[4];
			AnimationUtils2.packRect(src, from);

			float[] to = new float[4];
			AnimationUtils2.packRect(dst, to);

			camera.addKeyFrame(0L, from);
			camera.addKeyFrame(length, to);
			return new AnimationTrack(camera, 0);
		}

		/**
		 * 3要素のトランジションを生成.
		 * @param src 開始値
		 * @param dst 終了値
		 * @param length 時間長
		 * @return トランジション
		 */
		private AnimationTrack buildTripleTrack(
				final Triple src,
				final Triple dst,
				final int length
		) {
			// Same shape as buildRectTrack with three values on channel 4, used for the local
			// scale in animateOpen.
			VectorKeyFrames vector = new VectorKeyFrames(3);
			float[] from = new float[3];
			AnimationUtils2.packTriple(src, from);

			float[] to = new float[3];
			AnimationUtils2.packTriple(dst, to);

			vector.addKeyFrame(0L, from);
			vector.addKeyFrame(length, to);
			return new AnimationTrack(vector, 4);
		}

		/**
		 * 座標のトランジションを生成.
		 * @param src 開始値
		 * @param dst 終了値
		 * @param end 時間長
		 * @param drag 開始時刻
		 * @param channel チャンネル
		 * @return トランジション
		 */
		private AnimationTrack buildPointTrack(
				final Vector3 src,
				final Vector3 dst,
				final int end,
				final int drag,
				final int channel
		) {
			// Keyframes run from drag to drag + end with quadratic ease-out; drag 0 and end 1000
			// span 0 to 1000 ms.
			VectorKeyFrames keys = new VectorKeyFrames(3);
			float[] from = new float[3];
			AnimationUtils2.packPoint(src, from);
			float[] to = new float[3];
			AnimationUtils2.packPoint(dst, to);
			keys.addKeyFrame(drag, from);
			keys.addKeyFrame(drag + end, to);
			keys.setInterpolator(AnimationUtils2.QUADRATIC_OUT_INTERPOLATOR);

			return new AnimationTrack(keys, channel);
		}


		/**
		 * アニメーターを進めます.
		 * @param now 現在時刻
		 * @return 実行状態
		 */
		public boolean isRunning(final long now) {
			// Both controllers are always updated; the single | avoids skipping the scale one when
			// the move one reports true.
			boolean normal = moveAnimation.update(now);
			return scaleAnimation.update(now) | normal;
		}

		/** キーフレームを消去します。.*/
		public void stopMove() {
			// Clears the move controller's keyframes.
			moveAnimation.clearKeyframes();
		}

		/** プロパティを消去します。. */
		public void stopScale() {
			// Clears the move controller's properties.
			moveAnimation.clearProperties();
		}

		/**
		 * 基準位置から一覧位置へ移動する.
		 * @param end 時間長
		 */
		public void moveToIndex(final int end) {
			// Null point means the items start from the margin point.
			moveToPoint(end, null);
		}

		/**
		 * アイテムを移動します.
		 * @param end 時間長
		 * @param drag 配置先
		 */
		public void moveToPoint(final int end, final Vector3 drag) {
			// Both bounds must be set by captureRange, or nothing moves.
			if (firstIndex == -1) {
				return;
			}

			if (lastIndex == -1) {
				return;
			}

			// Clipping is off during the move and the move controller is stopped and cleared
			// before new tracks are added.
			renderer.clipEnabled = false;
			moveAnimation.stop();
			stopMove();
			stopScale();
			Vector3 from = new Vector3();
			Vector3 to = new Vector3();
			float[] source = new float[3];

			// With no point the start is the layout's top-left margin shifted by the camera y in
			// pixels, at z 3.
			if (drag == null) {
				source[0] = layout.getMarginLeft();
				source[1] = layout.getMarginTop() + view.unitsToPixels(view.targetY);
				source[2] = 3.0f;
			} else {
				source[0] = drag.x;
				source[1] = drag.y + view.unitsToPixels(view.targetY);
				// Z comes from basePosition[2]; the * 3 / 3 leaves it unchanged. With no point, a
				// fixed Z of 3 is used.
				source[2] = basePosition[2] * 3.0f / 3.0f;
			}

			AnimationUtils2.unpackPoint(source, from);
			AnimationUtils2.unpackPoint(basePosition, to);
			int sum = firstIndex;

			while (sum <= lastIndex) {
				// Items are stored from firstIndex, so index 15 with firstIndex 12 is list entry
				// 3.
				int idx = (sum - firstIndex);
				MagazineDisplayItem item = items.get(idx);
				// 原点に移動
				AnimationTrack track
					= buildPointTrack(item.getLocalPosition(), from, end, 0, 2);
				item.addTrack(track);

				// 原点位置から移動
				track = buildPointTrack(item.getOrigin(), to, end, 0, 3);
				item.addTrack(track);

				// ステータスをリセット
				track = buildRectTrack(item.getTint(), item.getColor(), end);
				item.addTrack(track);
				sum++;
			}

			// The end keyframe at the move's duration calls getPosition on the transition
			// callback.
			moveAnimation.addKeyframe(new CallbackAction((float)end));
			moveAnimation.play();
		}

		/**
		 * アニメーションの状態を取得.
		 * @return ステータス
		 */
		public int getDuration() {
			// Returns the controller's state id, not a time.
			return moveAnimation.getStateId();
		}

		/**
		 * アイテムの色を変化させます.
		 * @param item アイテム
		 * @param point1 開始色
		 * @param point2 終了色
		 */
		public void animateItemIn(
				final MagazineDisplayItem item,
				final FloatRect point1,
				final FloatRect point2
		) {
			// Fades the tint over 100 ms through the item's clip track and adds no end action.
			jp.co.welrirel.lib.animation.AnimationController anim = item.getAnimationController();

			anim.stop();
			anim.clearKeyframes();
			anim.clearProperties();

			AnimationTrack track = buildRectTrack(point1, point2, 100);
			item.attachClipTrack(track);
			anim.play();
		}

		/**
		 * アイテムを一覧上の位置へ移動させる.
		 * @param drag 時間長
		 * @param end 既存のアニメーションを残すかどうか
		 */
		public void animateItemsTo(final int drag, final boolean end) {
			// Skipped while hidden; true keeps existing keyframes and properties, false clears
			// both first.
			if (state == -1) {
				return;
			}

			moveAnimation.stop();

			if (!end) {
				stopScale();
				stopMove();
			}

			Vector3 point = new Vector3();
			int sum = firstIndex;

			// Each captured item slides from its local position to its layout point on channel 2
			// over drag ms, without easing.
			while (sum <= lastIndex) {
				int idx = sum - firstIndex;
				MagazineDisplayItem item = items.get(idx);
				Vector3 src = item.getLocalPosition();
				layout.getPoint(sum, point);
				VectorKeyFrames vector = new VectorKeyFrames(3);
				float[] from = new float[3];
				AnimationUtils2.packPoint(src, from);
				float[] to = new float[3];
				AnimationUtils2.packPoint(point, to);
				vector.addKeyFrame(0L, from);
				vector.addKeyFrame(drag, to);
				AnimationTrack track = new AnimationTrack(vector, 2);
				item.addTrack(track);
				sum++;
			}

			// The 500 keyframe does nothing when it fires.
			AnimationController.Keyframe callback = new DelayAction(500.0f);
			moveAnimation.addKeyframe(callback);
			moveAnimation.play();
		}

		/**
		 * アイテムの色を変化させ、その後元の色に戻します.
		 * @param item 表示アイテム
		 * @param point1 開始色
		 * @param point2 終了色
		 */
		public void animateItemOut(
				final MagazineDisplayItem item,
				final FloatRect point1,
				final FloatRect point2
		) {
			// Fades the tint over 100 ms, then ItemMoveAction fades it from gray back to white.
			jp.co.welrirel.lib.animation.AnimationController anim = item.getAnimationController();
			anim.stop();
			anim.clearKeyframes();
			anim.clearProperties();

			AnimationTrack track = buildRectTrack(point1, point2, 100);
			item.attachClipTrack(track);
			anim.addKeyframe(new ItemMoveAction(100.0f, item));
			anim.play();
		}

		/**
		 * 選択アイテム以外を暗くします.
		 * @param duration 時間長
		 * @param index 選択アイテムのインデックス
		 */
		public void animateReveal(final int duration, final int index) {
			// The ResetAction fires at the same time as the recolor ends and releases the items.
			animateRevealWith(duration, index, new ResetAction((float)duration));
		}

		/**
		 * 選択状態に応じてアイテムの色を変化させます.
		 * @param value 時間長
		 * @param duration 選択アイテムのインデックス
		 * @param callback 終了時の処理
		 */
		public void animateRevealWith(
				final int value,
				final int duration,
				final AnimationController.Keyframe callback
		) {
			// The index is stored before the hidden check so onSuspend can reuse it; the first int
			// is the length and the second the index.
			savedIndex = duration;

			if (state == -1) {
				return;
			}

			moveAnimation.stop();
			stopScale();
			stopMove();
			int sum = firstIndex;

			while (sum <= lastIndex) {
				int idx = sum - firstIndex;
				MagazineDisplayItem item = items.get(idx);

				FloatRect from = item.getTint();
				VectorKeyFrames keyframes
					= new VectorKeyFrames(4);
				float[] float1 = new float[4];
				AnimationUtils2.packRect(from, float1);

				float[] float2 = new float[4];

				// During select or expand every item but the chosen index is dimmed; otherwise all
				// go white. The target is written into the item's color so later reveals start
				// from it.
				if (isSelecting() && duration != sum) {
					item.getColor().copyFrom(LayoutScale.colorDim);
				} else {
					item.getColor().copyFrom(LayoutScale.colorWhite);
				}

				AnimationUtils2.packRect(item.getColor(), float2);
				keyframes.addKeyFrame(0L, float1);
				keyframes.addKeyFrame(value, float2);

				AnimationTrack anim = new AnimationTrack(keyframes, 0);
				item.addTrack(anim);
				sum++;
			}

			moveAnimation.addKeyframe(callback);
			moveAnimation.play();
		}

		/**
		 * 全アイテムの色を元に戻します.
		 */
		public void animateFade() {
			// Skipped while hidden; every captured item goes from its tint to white over 500 ms.
			if (state == -1) {
				return;
			}

			moveAnimation.stop();
			stopScale();
			stopMove();
			int sum = firstIndex;

			while (sum <= lastIndex) {
				int idx = sum - firstIndex;
				MagazineDisplayItem item = items.get(idx);
				FloatRect from = item.getTint();
				VectorKeyFrames keyframes
					= new VectorKeyFrames(4);
				float[] float1 = new float[4];
				AnimationUtils2.packRect(from, float1);
				float[] float2 = new float[4];
				item.getColor().copyFrom(LayoutScale.colorWhite);
				AnimationUtils2.packRect(item.getColor(), float2);
				keyframes.addKeyFrame(0L, float1);
				keyframes.addKeyFrame(500L, float2);
				AnimationTrack track = new AnimationTrack(keyframes, 0);
				item.addTrack(track);
				sum++;
			}

			// At 500 the selection is cleared, onTabRemoved reported and the items released.
			AnimationController.Keyframe callback = new ResetAfterAnimation((float)500);
			moveAnimation.addKeyframe(callback);
			moveAnimation.play();
		}

		/** 現在の表示範囲のアイテムを対象にします.*/
		public void captureRange() {
			// Releases the previous items first; an unset bound (-1) leaves the list empty.
			resetItems();
			firstIndex = itemList.getViewRange().getMin();
			lastIndex = itemList.getViewRange().getMax();

			int idx = firstIndex;
			int end = lastIndex;

			if (idx == -1) {
				return;
			}

			if (end == -1) {
				return;
			}

			// Each item listens to the move controller so its tracks advance with it.
			while (idx <= end) {
				MagazineDisplayItem item = itemList.getItemAt(idx);
				item.setListener(moveAnimation);
				items.add(item);
				idx++;
			}
		}

		/** 基準位置から一覧位置へ移動します。. */
		public void stopAll() {
			// Moves the captured items from the margin point to their base positions over
			// DURATION_LONG.
			moveToIndex(DURATION_LONG);
		}

		/**
		 * 指定位置から一覧位置へ移動します.
		 * @param item 位置
		 */
		public void moveToPointDefault(final Vector3 item) {
			// Moves the captured items from the given point to their base positions over
			// DURATION_LONG.
			moveToPoint(DURATION_LONG, item);
		}

		/**
		 * 一覧位置から指定位置へ移動します.
		 * @param pos ターゲット
		 */
		public void moveToPointWith(final Vector3 pos) {
			// The reverse of moveToPoint: items go from the start point to their positions and
			// from the base position to their anchors over DURATION_LONG, with the tint held white
			// by a zero-length track.
			if (firstIndex == -1) {
				return;
			}

			if (lastIndex == -1) {
				return;
			}

			renderer.clipEnabled = false;

			moveAnimation.stop();
			stopMove();
			stopScale();

			Vector3 from = new Vector3();
			Vector3 to = new Vector3();
			float[] source = new float[3];

			if (pos == null) {
				source[0] = layout.getMarginLeft();
				source[1] = layout.getMarginTop() + view.unitsToPixels(view.targetY);
				source[2] = 3.0f;
			} else {
				source[0] = pos.x;
				source[1] = pos.y + view.unitsToPixels(view.targetY);
				source[2] = basePosition[2] * 3.0f / 3.0f;
			}

			AnimationUtils2.unpackPoint(source, from);
			AnimationUtils2.unpackPoint(basePosition, to);

			int sum = firstIndex;

			while (sum <= lastIndex) {
				int idx = sum - firstIndex;
				MagazineDisplayItem item = items.get(idx);
				// 原点に移動
				AnimationTrack track = buildPointTrack(from, item.getPosition(), DURATION_LONG,
					0, 2);
				item.addTrack(track);
				// 原点位置から移動
				track = buildPointTrack(to, item.getAnchor(), DURATION_LONG, 0, 3);
				item.addTrack(track);
				// ステータスをリセット
				FloatRect rect = LayoutScale.colorWhite;
				track = buildRectTrack(rect, rect, 0);
				item.addTrack(track);
				sum++;
			}

			// At the end onStart is called and the items are released.
			AnimationController.Keyframe callback = new EndCallbackAction(DURATION_LONG);
			moveAnimation.addKeyframe(callback);
			moveAnimation.play();
		}

		/**
		 * 選択アイテムの展開アニメーション.
		 *
		 * @param item 表示アイテム
		 */
		public void animateOpen(final MagazineDisplayItem item) {
			// The clone listens to the scale controller, so this runs alongside the move
			// controller's animations.
			item.setListener(scaleAnimation);
			scaleAnimation.stop();
			scaleAnimation.clearProperties();
			scaleAnimation.clearKeyframes();
			int duration = 500;

			// Over 500 ms the clone moves from its local to its target position on channel 2.
			VectorKeyFrames keyframes = new VectorKeyFrames(3);
			float[] float1 = new float[3];
			AnimationUtils2.packPoint(item.getLocalPosition(), float1);
			float[] float2 = new float[3];
			AnimationUtils2.packPoint(item.getPosition(), float2);
			keyframes.addKeyFrame(0L, float1);
			keyframes.addKeyFrame(500L, float2);
			AnimationTrack track = new AnimationTrack(keyframes, 2);
			item.addTrack(track);

			FloatRect tint = item.getTint();
			keyframes = new VectorKeyFrames(4);
			float1 = new float[4];
			AnimationUtils2.packRect(tint, float1);
			float2 = new float[4];
			FloatRect next = new FloatRect();
			next.left = tint.left;
			next.top = tint.top;
			next.right = tint.right;
			// Only the bottom value goes to 0; the other three tint values keep their start.
			next.bottom = 0.0f;
			AnimationUtils2.packRect(next, float2);

			keyframes.addKeyFrame(0L, float1);
			keyframes.addKeyFrame(500L, float2);
			track = new AnimationTrack(keyframes, 0);
			item.addTrack(track);

			Triple source = new Triple(
					LayoutScale.getInstance().getTextScale(),
					LayoutScale.getInstance().getTextWidth(),
					0.0f
			);

			// Local scale moves toward the text scale and text width, with the third value going
			// to 0.
			track = buildTripleTrack(item.getLocalScale(), source, duration);
			item.addTrack(track);

			AnimationController.Keyframe callback = new CloseAction((float)duration);
			scaleAnimation.addKeyframe(callback);
			scaleAnimation.play();
		}

		/** 選択アイテムの色を元に戻すアクション. **/
		private class ItemMoveAction extends AnimationController.Keyframe {
			/** 対応するアイテム. **/
			private MagazineDisplayItem item;

			/**
			 * コンストラクタ.
			 * @param time 時間長
			 * @param item 対象アイテム
			 */
			public ItemMoveAction(final float time, final MagazineDisplayItem item) {
				// Holds the item whose tint goes back to white when this fires.
				super(time);
				this.item = item;
			}

			@Override
			public void trigger(final AnimationController player) {
				// The old keyframes and properties are cleared so only the gray-to-white fade
				// runs.
				player.stop();
				player.clearProperties();
				player.clearKeyframes();

				int duration = 100;
				FloatRect src = LayoutScale.colorGray;
				FloatRect dst = LayoutScale.colorWhite;

				AnimationTrack track = buildRectTrack(src, dst, duration);
				item.attachClipTrack(track);
				player.play();
			}
		}

		/** リセットアクション. **/
		private class ResetAction extends AnimationController.Keyframe {
			/**
			 * コンストラクタ.
			 * @param time 時間長
			 */
			public ResetAction(final float time) {
				super(time);
			}

			@Override
			public void trigger(final AnimationController player) {
				// Releases the captured items when the reveal ends.
				resetItems();
			}
		}

		/** 何もしないアクション. **/
		private class DelayAction extends AnimationController.Keyframe {
			/**
			 * コンストラクタ.
			 * @param time 時間長
			 */
			public DelayAction(final float time) {
				super(time);
			}

			/**
			 * Fires with no effect; it only gives the controller an end time.
			 */
			@Override
			public void trigger(final AnimationController player) {
			}
		}

		/** 選択解除後のリセットアクション. **/
		private class ResetAfterAnimation extends AnimationController.Keyframe {
			/**
			 * コンストラクタ.
			 * @param time 時間長
			 */
			public ResetAfterAnimation(final float time) {
				super(time);
			}

			@Override
			public void trigger(final AnimationController player) {
				// Clears the controller's selection and releases the items after the fade.
				gridController.setSelectedIndex(-1);
				if (tabListener != null) {
					tabListener.onTabRemoved();
				}
				resetItems();
			}
		}

		/** 展開終了時のアクション. **/
		private class CloseAction extends AnimationController.Keyframe {

			/**
			 * コンストラクタ.
			 * @param time 時間長
			 */
			public CloseAction(final float time) {
				super(time);
			}

			@Override
			public void trigger(final AnimationController player) {
				// After reset the clone is dropped, so drawScene stops drawing it.
				if (selectedItem != null) {
					selectedItem.reset2();
					selectedItem = null;
				}

				tabListener.onTabExpanded();
			}
		}

		/** 移動終了時のコールバック処理. **/
		private class CallbackAction extends AnimationController.Keyframe {
			/**
			 * コンストラクタ
			 * @param time 時間長
			 */
			public CallbackAction(final float time) {
				super(time);
			}

			@Override
			public void trigger(final AnimationController player) {
				// Calls getPosition when moveToPoint ends.
				if (transitionCallback != null) {
					transitionCallback.getPosition();
				}
			}
		}

		/** 終点のアクション処理. **/
		private class EndCallbackAction extends AnimationController.Keyframe {
			/**
			 * コンストラクタ.
			 * @param time 時間長
			 */
			public EndCallbackAction(final float time) {
				super(time);
			}

			@Override
			public void trigger(final AnimationController player) {
				// Calls onStart when moveToPointWith ends, then releases the items.
				if (transitionCallback != null) {
					transitionCallback.onStart();
				}

				resetItems();
			}
		}
	}

	/**
	 * アニメーション終了の通知用イベント。
	 */
	public interface TransitionCallback {

		/** 一覧位置から移動を終えた. **/
		void onStart();

		/** 一覧位置への移動を終えた. **/
		void getPosition();
	}

	/** タブへの通知用リスナー. **/
	public interface TabListener {

		/**
		 * 選択状態のタブを通知します.
		 * @param selectedTab 選択タブ
		 */
		void onTabAdded(TabState selectedTab);

		/**
		 * ブックホルダーを通知します。.
		 * @param view ブックホルダー
		 */
		void onBookHolderChanged(TabBookHolder view);

		/**
		 * 選択状態のタブを表示します.
		 * @param selectedTab 選択状態のタブ
		 */
		void onTabShown(TabState selectedTab);

		/** タブ表示を更新します.*/
		void onTabHidden();

		/** 選択状態のタブを削除します.*/
		void onTabRemoved();

		/**
		 * タブ項目の変更を行う.
		 * @param tabItem 選択されたアイテム
		 */
		void onTabItemChanged(TabItem tabItem);

		/**
		 * タブを閉じることを通知されます。.
		 * @param tab 選択タブ
		 */
		void onTabClosed(TabState tab);

		/** タブの状態変化を通知します. */
		void onTabCollapsed();

		/** 展開アニメーションの終了を通知されます。. */
		void onTabExpanded();

		/** タブを開いていることを通知されます。.
		 * @param tab 選択したタブ
		 */
		void onTabOpened(TabState tab);

		/**
		 * 選択状態のタブを通知します.
		 * @param tab 選択したタブ
		 */
		void onTabLongPressed(TabState tab);

		/**
		 * タブを解放されたことを通知されます。.
		 * @param tab 選択したタブ
		 */
		void onTabReleased(TabState tab);

		/**
		 * 選択状態が変化した場合に通知されます.
		 * @param selectedTab 選択状態のタブ
		 */
		void onTabMoved(TabState selectedTab);

		/** 選択状態のタブを通知. **/
		void onTabIndexChanged(int selectedIndex);

		/** タブを更新する. **/
		void onTabRefresh();

		/**
		 * タブのフラグを設定する.
		 * @param value フラグ値
		 */
		void setTabFlag(boolean value);
	}

	/** タブアイテムを表示するアクション. **/
	private class OpenTabAction extends AnimationController.Keyframe {
		/** 対象アイテムのインデックス. **/
		private int index;

		/**
		 * コンストラクタ.
		 * @param time 時間長
		 * @param value 対象アイテムのインデックス
		 */
		public OpenTabAction(final float time, final int value) {
			// Holds the index whose tab item is shown when this fires.
			super(time);
			index = value;
		}

		@Override
		public void trigger(final AnimationController player) {
			// Shows the tab item for the stored index.
			showTabItem(index);
		}
	}

    /** The focused item is drawn highlighted only while this is on. */
    private boolean highlightEnabled = true;
    /** The index onSuspend dims the other items around; -1 for none. */
    public void setExpandedIndex(int index) { this.savedIndex = index; }
    /**
     * Read by drawScene each frame when it picks the highlight.
     */
    public void setHighlightEnabled(boolean enabled) { this.highlightEnabled = enabled; }
}
