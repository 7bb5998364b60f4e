/*
 * Builds a reader navigation overlay with two panes: a slider bar (seek bar plus previous, next,
 * top and end buttons) and a list of table entries, with one pane shown at a time. A
 * NaviPaletController supplies page counts, labels, the table list and the actual moves, and
 * reports progress back through pageMoveListener and naviListener. MenuManager's shown state gates
 * hiding, and the menu callback turns menu and back presses into hiding or pane switching. Hiding
 * runs an exit animation whose listener ends the palet, or, after a list tap, also asks the
 * controller to finish and jump. After clearHideAnimationListener sets detached, nearly every
 * callback stops acting.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.palet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuManager;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuPresenter;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectAnimations;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.EffectManager;
import jp.co.welrirel.xmdf.xmdfng.ui.view.effect.ViewAnimator;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

import app.viewer.error.ViewerException;

import app.viewer.callback.BrightnessRestorable;
import app.viewer.callback.FinishedCallback;
import app.viewer.callback.NaviListener;
import app.viewer.callback.NaviPaletController;
import app.viewer.callback.PageMoveListener;
import app.viewer.callback.PaletEventListener;

public class NaviPalet extends FrameLayout implements BrightnessRestorable {

	/**
	 * naviMode value for the table-list pane; reaching it calls showPageView, which hides the
	 * slider bar and fades the list in.
	 */
	private static final int MODE_TABLE = 0;
	/**
	 * naviMode value for the slider pane; reaching it calls showTableView, which fades the list
	 * out and shows the slider bar.
	 */
	private static final int MODE_PAGE = 1;
	/**
	 * Base list-item text size, scaled by the display in setupTableAdapter unless the model check
	 * takes the fixed path.
	 */
	private static final int ITEM_TEXT_SIZE = 32;
	/**
	 * Left and right seek bar padding used when attached in portrait.
	 */
	private static final int PADDING_PORTRAIT = 40;
	private static final int PADDING_LANDSCAPE = 46;
	/**
	 * Base list-item height, multiplied by the scale factor outside the fixed-model path.
	 */
	private static final int ITEM_HEIGHT = 60;
	/**
	 * In this direction the seek bar runs mirrored: progress equals maxPage minus the controller's
	 * rate, and the prev/next and top/end buttons swap roles.
	 */
	private static final int DIRECTION_REVERSE = 1;
	private static final int DIRECTION_FORWARD = 2;

	/**
	 * Controller supplying pages, labels and table entries; null until setNaviEventListener, and
	 * several methods return early while it is null.
	 */
	private NaviPaletController naviData;
	private int naviMode = MODE_TABLE;
	private MenuManager menuController;
	/**
	 * False once a list item other than the current rate is tapped; reset to true only by
	 * initView.
	 */
	private boolean selectionSynced;
	/**
	 * Listener run when the hide animation ends; a list tap replaces it with
	 * NaviFinishAnimationListener so the end also triggers naviFinished.
	 */
	private Animation.AnimationListener animationListener = new PaletAnimationListener();
	private PaletEventListener paletListener = null;
	private LinearLayout topBar = null;
	private LinearLayout bottomBar = null;
	private ListView tableList = null;
	/**
	 * Position of the last tapped list item, consumed by naviFinishedCallback; -1 until a tap.
	 */
	private int selectedIndex = -1;
	private int direction = DIRECTION_FORWARD;
	/**
	 * Set by the hide paths so onLayout skips one position sync while the palet is going away.
	 */
	private boolean layoutPending = false;
	/**
	 * Set by clearHideAnimationListener; once true, callbacks that check it do nothing.
	 */
	private boolean detached = false;
	/**
	 * Blocks a second move while one is running; set before each top/end/prev/next request and
	 * cleared only by pageMoveListener.
	 */
	private boolean moveInProgress = false;

	/**
	 * Registered with MenuManager in initView; hide and show requests both dismiss the palet and
	 * return false, while back switches panes and returns true.
	 */
	private MenuPresenter.MenuStateListener menuCallback = new MenuPresenter.MenuStateListener() {
		@Override
		public void onMenuHidden() {
		};

		@Override
		public boolean allowsHide() {
			if (!detached) {
				hideNavi();
			}
			return false;
		};

		@Override
		public boolean allowsShow() {
			if (!detached) {
				hideNavi();
			}
			return false;
		}

		@Override
		public boolean allowsBack() {
			if (!detached) {
				try {
					toggleMode();
					requestFocus();
				} catch (Exception e) {
					paletListener.onPaletException(e);
				}
			}
			return true;
		}
	};

	/**
	 * Runs after the list fades in: gives it touch focus and selects row 0 if nothing is selected,
	 * so the list is ready for key input.
	 */
	private AnimationListener tableShowListener = new AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			if (!detached) {
				tableList.requestFocusFromTouch();
				if (tableList.getSelectedItemPosition() < 0) {
					tableList.setSelection(0);
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Passed to naviData.naviFinished after a list tap; jumps to the tapped entry only if the
	 * palet is still in table-list mode and not detached.
	 */
	private FinishedCallback naviFinishedCallback = new FinishedCallback() {

		@Override
		public void onFinished() {
			if (naviMode == MODE_TABLE && !detached) {
				try {
					naviData.jumpTable(selectedIndex);
				} catch (Exception e) {
					BasePalet.notifyException(new ViewerException(76110, e), paletListener);
				}
			}
		}
	};

	public NaviPalet(Context context) {
		super(context);
		initView();
	}

	/**
	 * Installs the list adapter only once, since an existing adapter is kept. Each row's height
	 * and text size come from the scale factor: with scale 1.5 and density 2.0, height is
	 * round(60*1.5)=90 px and text is 1.5*32/2.0=24 sp. Models matched by isModelInListA get a
	 * fixed 60 px and 32 sp. A row that fails to build is replaced by an empty TextView instead of
	 * throwing.
	 */
	private void setupTableAdapter() throws ViewerException {
		if (naviData != null) {
			if (tableList.getAdapter() == null) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getContext(), LayoutIds.navi_table_item, naviData.getTableList()) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						try {
							TextView textView =
								(TextView) super.getView(position, convertView, parent);
							float scale = ViewerUtils.getScaleFactor(getContext());
							if (DeviceDisplayUtil.isModelInListA()) {
								textView.getLayoutParams().height =
									Math.round(Math.round(ITEM_HEIGHT));
								textView.setTextSize(ITEM_TEXT_SIZE);
							} else {
								textView.getLayoutParams().height =
									Math.round(Math.round(ITEM_HEIGHT*scale));
								textView.setTextSize((scale*ITEM_TEXT_SIZE)
										/ getResources().getDisplayMetrics().density);
							}
							return textView;
						} catch (Exception e) {
							return new TextView(getContext());
							}
					}
				};
				tableList.setAdapter(adapter);
			}
		}
	}

	/**
	 * Inflates the palet layout, then shows the four landscape-only button labels only when the
	 * current orientation is landscape.
	 */
	private void inflateLayout() {
		View view = LayoutInflater.from(getContext()).inflate(LayoutIds.navi_palet, null);
		addView(view);
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((TextView) findViewById(ViewIds.landscape_label_next)).setVisibility(View.VISIBLE);
			((TextView) findViewById(ViewIds.landscape_label_top)).setVisibility(View.VISIBLE);
			((TextView) findViewById(ViewIds.landscape_label_end)).setVisibility(View.VISIBLE);
			((TextView) findViewById(ViewIds.landscape_label_prev)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(ViewIds.landscape_label_next)).setVisibility(View.GONE);
			((TextView) findViewById(ViewIds.landscape_label_top)).setVisibility(View.GONE);
			((TextView) findViewById(ViewIds.landscape_label_end)).setVisibility(View.GONE);
			((TextView) findViewById(ViewIds.landscape_label_prev)).setVisibility(View.GONE);
		}
	}

	/**
	 * Binds child views and listeners; must run after inflateLayout because every lookup goes
	 * through findViewById on the inflated tree.
	 */
	private void bindViews() {
		topBar = (LinearLayout) findViewById(ViewIds.navi_slider_layout);
		// The touch listener consumes taps on the slider bar so they never reach this view's
		// onTouchEvent, which would hide the palet.
		topBar.setOnTouchListener(touchFocusListener);
		topBar.setFocusable(true);
		topBar.setFocusableInTouchMode(true);
		((SeekBar) findViewById(ViewIds.navi_seek_bar))
				.setOnSeekBarChangeListener(seekBarListener);
		findViewById(ViewIds.navi_prev_button).setOnClickListener(movePrevListener);
		findViewById(ViewIds.navi_next_button).setOnClickListener(moveNextListener);
		findViewById(ViewIds.navi_top_button).setOnClickListener(moveTopListener);
		findViewById(ViewIds.navi_end_button).setOnClickListener(moveEndClickListener);

		bottomBar = (LinearLayout) findViewById(ViewIds.navi_table_layout);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bottomBar.getLayoutParams();
		// Scales the list pane's top margin by the display factor, e.g. a 20 px margin becomes 30
		// at scale 1.5; the model check forces scale 1 so the margin stays as laid out.
		float scale = ViewerUtils.getScaleFactor(getContext());
		if (DeviceDisplayUtil.isModelInListA()) {
			scale = 1;
		}
		lp.setMargins(lp.leftMargin, (int) (lp.topMargin * scale),
				lp.rightMargin, lp.bottomMargin);

		tableList = (ListView) findViewById(ViewIds.navi_table_list);
		tableList.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Despite its name, switches to the slider pane. The exchange menu entry appears only when
	 * there are table entries to switch back to.
	 */
	private void showTableView() throws ViewerException {
		EffectAnimations.fadeOut(bottomBar);
		if (naviData.getTableList() != null && naviData.getTableList().size() > 0) {
			menuController.setExchangeShown(true);
		} else  {
			menuController.setExchangeShown(false);
		}
		ViewAnimator.showWithDuration(topBar, 300);
	}

	/**
	 * Switches to the table-list pane; the exchange entry is always shown because the slider is
	 * always available to switch to.
	 */
	private void showPageView() {
		ViewAnimator.hideWithDuration(topBar, 300);
		menuController.setExchangeShown(true);
		EffectAnimations.fadeInWithListener(bottomBar, tableShowListener);
	}

	private AdapterView.OnItemClickListener itemClickListener =
			new AdapterView.OnItemClickListener() {
				// Records the tapped row and arms the finishing animation listener before hiding;
				// the palet is hidden only when the entry has a non-empty link string, otherwise
				// it stays open with the finishing listener already set.
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						animationListener = new NaviFinishAnimationListener();
						selectedIndex = position;
						// Compares a list position with the controller's current rate; any
						// difference marks the selection as out of sync.
						if (selectedIndex != naviData.getCurrentRate()) {
							selectionSynced = false;
						}
						String linkCmd = naviData.getLinkString(selectedIndex);
						if (linkCmd != null && !linkCmd.equals("")) {
							EffectManager.resumeEffect();
							hideNavi();
						}
					} catch (Exception e) {
						BasePalet.notifyException(new ViewerException(76110, e), paletListener);
					}
				}
			};

	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface p1, int p2) {}
	};

	/**
	 * Returns null while no controller is set; any controller failure is rethrown as a
	 * ViewerException with its own code.
	 */
	private String getPageLabel(int pos) throws ViewerException {
		try {
			if (naviData != null) {
				return naviData.getLabel(pos);
			} else  {
				return null;
			}
		} catch (Exception e) {
			throw new ViewerException(76102, e);
		}
	}

	/**
	 * Requests a jump to the first page unless a move is already running. The completion listener
	 * is registered before the call so the seek bar update and the flag reset can arrive.
	 */
	public void moveToTop() {
		if (naviData != null && !moveInProgress) {
			naviData.setNaviMoveCompleteListener(pageMoveListener);
			moveInProgress = true;
			try {
				naviData.moveTop();
			} catch (Exception e) {
				BasePalet.notifyException(new ViewerException(76103, e), paletListener);
			}
		}
	}

	/**
	 * Keeps the page label in step with the seek bar while dragging; in reverse direction progress
	 * 70 with maxPage 100 shows the label for page 30.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			try {
				if (direction == DIRECTION_REVERSE) {
					((TextView)findViewById(ViewIds.navi_page_label))
						.setText(getPageLabel(naviData.getMaxPage() - progress));
				} else {
					((TextView)findViewById(ViewIds.navi_page_label)).setText(getPageLabel(progress));
				}
			} catch (Exception e) {
				BasePalet.notifyException(e, paletListener);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Only on release does the controller actually move, using the same mirrored mapping as
		// the label.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				if (naviData != null) {
					naviData.setNaviMoveCompleteListener(pageMoveListener);
					int progress = seekBar.getProgress();

					int i = progress;
					if (direction == DIRECTION_REVERSE) {
						i = naviData.getMaxPage() - seekBar.getProgress();
					}
					naviData.jumpByRate(i);
				}
			} catch (Exception e) {
				BasePalet.notifyException(new ViewerException(76103, e), paletListener);
			}
		}
	};


	private View.OnClickListener moveTopListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					moveToTop();
				}
			};

	/**
	 * Jumps to the last page, with the same guard and listener registration as moveToTop.
	 */
	private View.OnClickListener moveEndClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					if (naviData != null && !moveInProgress) {
						naviData.setNaviMoveCompleteListener(pageMoveListener);
						moveInProgress = true;
						try {
							naviData.moveEnd();
						} catch (Exception e) {
							BasePalet.notifyException(new ViewerException(76103, e), paletListener);
						}
					}
				}
			};

	private View.OnClickListener movePrevListener =
			new View.OnClickListener() {

				@Override
				public void onClick(View p1) {
					try {
						if (naviData != null && !moveInProgress) {
							naviData.setNaviMoveCompleteListener(pageMoveListener);
							moveInProgress = true;
							// When movePrev cannot move within the current range,
							// jumpToPrevEndPage is tried. If that fails too, onMoveStart is called
							// directly so the listener is removed and moveInProgress is cleared,
							// leaving the buttons usable.
							if (!naviData.movePrev()) {
								if (!naviData.jumpToPrevEndPage()) {
									pageMoveListener.onMoveStart();
								}
							}
						}
					} catch (Exception e) {
						BasePalet.notifyException(new ViewerException(76103, e), paletListener);
					}
				}
			};

	private View.OnClickListener moveNextListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					try {
						if (naviData != null && !moveInProgress) {
							naviData.setNaviMoveCompleteListener(pageMoveListener);
							moveInProgress = true;
							// Mirrors the previous-page logic in the forward direction, using
							// jumpToNextTopPage as the fallback.
							if (!naviData.moveNext()) {
								if (!naviData.jumpToNextTopPage()) {
									pageMoveListener.onMoveStart();
								}
							}
						}
					} catch (Exception e) {
						BasePalet.notifyException(new ViewerException(76103, e), paletListener);
					}
				}
			};

	/**
	 * Consumes the touch and moves focus to this palet, keeping key handling here while the slider
	 * is touched.
	 */
	private View.OnTouchListener touchFocusListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View p1, MotionEvent p2) {
			requestFocusFromTouch();
			return true;
		}
	};

	/**
	 * Order matters: the layout must exist before bindViews, and the menu callback is registered
	 * only once the views it drives are bound.
	 */
	private void initView() {
		DeviceDisplayUtil.applySoftwareLayer(this);
		layoutPending = false;
		inflateLayout();
		bindViews();
		menuController = MenuManager.getInstance();
		menuController.setOptionMenuController(menuCallback);
		selectionSynced = true;
	}

	/**
	 * In slider mode this closes the palet at once, running the end listener directly without
	 * animation. In list mode it only refreshes the landscape labels for the current orientation.
	 */
	public void showNaviBar() {
		if (menuController.isMenuShown() && !detached) {
			if (naviMode == MODE_PAGE) {
				topBar.setVisibility(View.GONE);
				animationListener.onAnimationEnd(null);
				menuController.resetMenu();
			} else {
				// セットされていたOrientationによって処理分岐します
				if (getContext().getResources().getConfiguration().orientation ==
						Configuration.ORIENTATION_LANDSCAPE) {
					((TextView) findViewById(ViewIds.landscape_label_next)).setVisibility(View.VISIBLE);
					((TextView) findViewById(ViewIds.landscape_label_top)).setVisibility(View.VISIBLE);
					((TextView) findViewById(ViewIds.landscape_label_end)).setVisibility(View.VISIBLE);
					((TextView) findViewById(ViewIds.landscape_label_prev)).setVisibility(View.VISIBLE);
				} else {
					((TextView) findViewById(ViewIds.landscape_label_next)).setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.landscape_label_top)).setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.landscape_label_end)).setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.landscape_label_prev)).setVisibility(View.GONE);
				}
			}
		}
	}

	public int getDirection() {
		return direction;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		super.dispatchKeyEvent(ev);
		if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (ev.getAction() == KeyEvent.ACTION_UP) {
				hideNavi();
			}
		} else if (ev.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || ev.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (FontSettings.isVolumeKeyEnabled(getContext())) {
				return true;
			}
			return  false;
		}
		return true;
	}

	@Override
	public void clearHideAnimationListener() {
		detached = true;

		topBar.setOnTouchListener(null);

		((SeekBar) findViewById(ViewIds.navi_seek_bar)).setOnSeekBarChangeListener(null);
		findViewById(ViewIds.navi_prev_button).setOnClickListener(null);
		findViewById(ViewIds.navi_next_button).setOnClickListener(null);
		findViewById(ViewIds.navi_top_button).setOnClickListener(null);
		findViewById(ViewIds.navi_end_button).setOnClickListener(null);

		tableList.setOnItemClickListener(null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!detached) {
			if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				topBar.findViewById(ViewIds.navi_seek_bar)
						.setPadding(PADDING_PORTRAIT, 0,
								PADDING_PORTRAIT, 0);
			} else  {
				topBar.findViewById(ViewIds.navi_seek_bar)
						.setPadding(PADDING_LANDSCAPE, 0,
								PADDING_LANDSCAPE, 0);
			}
			naviData.naviActivated(this);
			if (naviData != null) {
				((SeekBar) findViewById(ViewIds.navi_seek_bar)).setMax(naviData.getMaxPage());
			}
		}
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (detached || !layoutPending) {
			setNaviCurrentPosition();
		} else {
			layoutPending = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		hideNavi();
		return true;
	}

	/**
	 * Reads the controller's current rate and shows it on the seek bar and label. In reverse, rate
	 * 30 with max 100 sets progress 70 and then labels page 100-70=30.
	 */
	public void setNaviCurrentPosition() {
		try {
			if (naviData == null) {
				return;
			}
			int r = naviData.getCurrentRate();
			if (direction == DIRECTION_REVERSE) {
				((SeekBar)findViewById(ViewIds.navi_seek_bar))
					.setProgress(((SeekBar)findViewById(ViewIds.navi_seek_bar)).getMax() - r);
				((TextView)findViewById(ViewIds.navi_page_label)).setText(
						getPageLabel(naviData.getMaxPage() - ((SeekBar)findViewById(ViewIds.navi_seek_bar)).getProgress()));
			} else {
				((SeekBar)findViewById(ViewIds.navi_seek_bar)).setProgress(r);
				((TextView)findViewById(ViewIds.navi_page_label))
					.setText(getPageLabel(((SeekBar)findViewById(ViewIds.navi_seek_bar)).getProgress()));
			}
		} catch (Exception e) {
			BasePalet.notifyException(e, paletListener);
		}
	}

	/**
	 * Chooses the starting pane from the table list: a non-empty list starts in table-list mode
	 * with the adapter built, otherwise slider mode with the exchange entry hidden. Exceptions go
	 * straight to paletListener, which must already be set.
	 */
	public void setNaviEventListener(NaviPaletController nec) {
		if (!detached) {
			try {
				this.naviData = nec;
				if (nec.getTableList() != null && naviData.getTableList().size() > 0) {
					naviMode = MODE_TABLE;
					setupTableAdapter();
					menuController.setMode(2);
					showPageView();
				} else {
					naviMode = MODE_PAGE;
					menuController.setMode(1);
					menuController.setExchangeShown(false);
					showTableView();
				}
				naviData.setNaviListener(naviListener);
			} catch (Exception e) {
				paletListener.onPaletException(e);
			}
		}
	}

	/**
	 * Completion callbacks for moves: each clears moveInProgress and unregisters itself.
	 * onPageMove and onMoveEnd also set the seek bar, mirrored in reverse direction.
	 */
	private PageMoveListener pageMoveListener = new PageMoveListener() {
		@Override
		public void onPageMove(int page) {
			if (naviData != null) {
				int p = page;
				if (direction == DIRECTION_REVERSE) {
					p = naviData.getMaxPage() - page;
				}
				((SeekBar)findViewById(ViewIds.navi_seek_bar)).setProgress(p);
				naviData.setNaviMoveCompleteListener(null);
			}
			moveInProgress = false;
		}
		@Override
		public void onMoveStart() {
			if (naviData != null) {
				naviData.setNaviMoveCompleteListener(null);
			}
			moveInProgress = false;
		}
		@Override
		public void onMoveEnd() {
			if (naviData != null) {
				int p = naviData.getCurrentRate();
				if (direction == DIRECTION_REVERSE) {
					p = naviData.getMaxPage() - p;
				}
				((SeekBar) findViewById(ViewIds.navi_seek_bar)).setProgress(p);
				naviData.setNaviMoveCompleteListener(null);
			}
			moveInProgress = false;
		}
	};

	/**
	 * After a jump, returns focus to the slider bar so key navigation continues there.
	 */
	private NaviListener naviListener = new NaviListener() {
		@Override
		public void onJumpDone() {
			if (topBar != null) {
				topBar.requestFocus();
				topBar.requestFocusFromTouch();
			}
		}
	};

	public void setNaviMaxSize(int size) {
		((SeekBar)findViewById(ViewIds.navi_seek_bar)).setMax(size);
	}

	public void setPaletEventListener(PaletEventListener pel) {
		paletListener = pel;
	}

	/**
	 * In reverse direction, the prev and next buttons swap both images and listeners, as do top
	 * and end, so the left-hand button moves forward. Any other value restores the normal
	 * bindings.
	 */
	public void setDirection(int direction) {
		this.direction = direction;
		if (direction == DIRECTION_REVERSE) {
			((Button)findViewById(ViewIds.navi_prev_button)).setBackgroundDrawable(
					getResources().getDrawable(DrawableIds.navi_btn_next_reverse));
			((Button)findViewById(ViewIds.navi_next_button)).setBackgroundDrawable(
					getResources().getDrawable(DrawableIds.navi_btn_prev_reverse));

			findViewById(ViewIds.navi_prev_button).setOnClickListener(moveNextListener);
			findViewById(ViewIds.navi_next_button).setOnClickListener(movePrevListener);

			((Button)findViewById(ViewIds.navi_top_button)).setBackgroundDrawable(getResources().getDrawable(DrawableIds.navi_btn_end));
			((Button)findViewById(ViewIds.navi_end_button)).setBackgroundDrawable(getResources().getDrawable(DrawableIds.navi_btn_top));

			findViewById(ViewIds.navi_top_button).setOnClickListener(moveEndClickListener);
			findViewById(ViewIds.navi_end_button).setOnClickListener(moveTopListener);
		} else {
			((Button) findViewById(ViewIds.navi_prev_button)).setBackgroundDrawable(getResources().getDrawable(DrawableIds.navi_btn_prev));
			((Button)findViewById(ViewIds.navi_next_button)).setBackgroundDrawable(getResources().getDrawable(DrawableIds.navi_btn_next));

			findViewById(ViewIds.navi_prev_button).setOnClickListener(movePrevListener);
			findViewById(ViewIds.navi_next_button).setOnClickListener(moveNextListener);

			((Button)findViewById(ViewIds.navi_top_button)).setBackgroundDrawable(getResources().getDrawable(DrawableIds.navi_btn_top));
			((Button)findViewById(ViewIds.navi_end_button)).setBackgroundDrawable(getResources().getDrawable(DrawableIds.navi_btn_end));

			findViewById(ViewIds.navi_top_button).setOnClickListener(moveTopListener);
			findViewById(ViewIds.navi_end_button).setOnClickListener(moveEndClickListener);
		}
	}

	/**
	 * Switches between the two panes and reclaims focus; showTableView can throw while reading the
	 * table list.
	 */
	public void toggleMode() throws ViewerException {
		if (naviMode == MODE_TABLE) {
			naviMode = MODE_PAGE;
			showTableView();
		} else {
			naviMode = MODE_TABLE;
			showPageView();
		}
		requestFocusFromTouch();
	}

	/**
	 * Does nothing unless the menu is shown. List mode fades the list out and slider mode slides
	 * the bar away, and in both cases animationListener finishes the palet when the animation
	 * ends.
	 */
	public void hideNavi() {
		if (!menuController.isMenuShown()) {
			return;
		}
		layoutPending = true;
		if (naviMode == MODE_TABLE) {
			EffectAnimations.fadeOutWithListener(bottomBar, animationListener);
		} else {
			ViewAnimator.hideAnimated(topBar, animationListener, 300);
		}
	}

	/**
	 * Same end state as hideNavi but without animation: the bar is hidden, the end listener is run
	 * directly and the menu is reset.
	 */
	public void hideImmediately() {
		if (menuController.isMenuShown() && !detached) {
			layoutPending = true;
			topBar.setVisibility(View.GONE);
			animationListener.onAnimationEnd(null);
			menuController.resetMenu();
		}
	}

	public boolean isSelectionSynced() {
		return selectionSynced;
	}

	/**
	 * Default hide listener: on end it notifies paletEnd, unregisters the menu callback and resets
	 * the menu, but only when a palet listener is set; effects pause either way. Effects resume
	 * when the animation starts.
	 */
	private class PaletAnimationListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!detached) {
				if (paletListener != null) {
					paletListener.paletEnd(NaviPalet.this);
					menuController.setOptionMenuController(null);
					menuController.resetMenu();
				}
				EffectManager.pauseEffect();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (!detached) {
				EffectManager.resumeEffect();
			}
		}
	}

	/**
	 * Used after a list tap: after the normal end handling, asks the controller to finish, which
	 * calls back into naviFinishedCallback to jump to the tapped entry.
	 */
	private class NaviFinishAnimationListener extends PaletAnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!detached) {
                try {
		            super.onAnimationEnd(animation);
			        EffectManager.pauseEffect();
		            naviData.naviFinished(naviFinishedCallback);
		        } catch (Exception e) {
			        paletListener.onPaletException(e);
		        }
		    }
		}
	}
}
