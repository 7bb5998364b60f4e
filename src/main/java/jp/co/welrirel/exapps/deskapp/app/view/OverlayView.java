package jp.co.welrirel.exapps.deskapp.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoDao;
import jp.co.welrirel.bsfw.serversync.apis.SoftwareUpdateStore;
import jp.co.welrirel.exapps.deskapp.ContentsSortManager;
import jp.co.welrirel.exapps.deskapp.DeskApp;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.sprite.group.DeskTabGroup;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabState;
import jp.co.welrirel.lib.animation.AnimationUtils2;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.DisplaySize;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.view.ButtonView;
import jp.co.welrirel.lib.display.view.DisplayWidget;
import jp.co.welrirel.lib.display.view.ImageView;
import jp.co.welrirel.lib.display.view.ItemPanelView;
import jp.co.welrirel.lib.display.view.LabelView;
import jp.co.welrirel.lib.display.view.ScrollIndicatorView;
import jp.co.welrirel.uiparts.optionmenu.OptionMenu;
import jp.co.welrirel.uiparts.optionmenu.OptionMenuItem;
import jp.co.welrirel.util.AppConstants;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

/**
 * Most child views are created with the outer DisplayFrame as their parent rather than this view,
 * so registerTo must add each of them to the render queue itself.
 */
public final class OverlayView extends DisplayWidget {
    // -----------------------------------------------------------------------
    private static final int MENU_CODE_LOGIN = 6;
    private static final int MENU_CODE_SHARE = 7;
    private static final int MENU_CODE_COPY = 8;
    /**
     * MOVE, DELETE and RENAME are menu ids passed to setItemEnabled in buildOptionMenu.
     */
    private static final int MENU_CODE_MOVE = 9;
    private static final int MENU_CODE_DELETE = 10;
    private static final int MENU_CODE_RENAME = 11;
    private static final int MENU_CODE_DETAIL = 12;
    /**
     * Tab slot numbers for the four tabs; selectSlot compares its argument with SLOT_FIRST and
     * SLOT_INVALID.
     */
    private static final int SLOT_NONE = 0;
    private static final int SLOT_FIRST = 1;
    private static final int SLOT_SECOND = 2;
    private static final int SLOT_THIRD = 3;
    private static final int SLOT_INVALID = -1;
    // -----------------------------------------------------------------------
    public static final int STATE_MENU = 4;
    public static final int STATE_SORT = 4;
    /**
     * removeAllItems uses this value as an inclusive bound, so it clears menu ids 0 through 13.
     */
    public static final int STATE_LIST_MAX = 13;
    private static final int STATE_HIDDEN = STATE_LIST_MAX;
    // -----------------------------------------------------------------------
    private static final int ARROW_NONE = -1;
    private static final int ARROW_OFF = 0;
    // -----------------------------------------------------------------------
    private static final int ICON_OFF = 0;
    private static final int ICON_ON = 2;
    private static final int ICON_DIM = 3;
    private static final int ICON_KEEP = -1;
    // -----------------------------------------------------------------------
    private static final String TAG = "OverlayView";
    // -----------------------------------------------------------------------
    public static final int ACTION_NONE = 0;
    public static final int ACTION_OPEN = 1;
    public static final int ACTION_CLOSE = 2;
    public static final int ACTION_SORT = 3;
    public static final int ACTION_SHARE = 4;
    // -----------------------------------------------------------------------
    public static final int MODE_DEFAULT = 0; // 0
    public static final int MODE_ONE = 1; // 1
    public static final int MODE_TWO = 2; // 2
    public static final int MODE_THREE = 3; // 3
    public static final int MODE_FOUR = 4; // 4
    public static final int MODE_FIVE = 5; // 5
    public static final int MODE_SIX = 6; // 6
    public static final int MODE_SEVEN = 7; // 7
    public static final int MODE_EIGHT = 8; // 8
    public static final int MODE_NINE = 9; // 9
    public static final int MODE_TEN = 10; // 10
    public static final int MODE_ELEVEN = 11; // 11
    public static final int MODE_TWELVE = 12; // 12
    public static final int MODE_THIRTEEN = 13; // 13
    public static final int MODE_FOURTEEN = 14; // 14
    public static final int MODE_FIFTEEN = 15; // 15
    // -----------------------------------------------------------------------
    private static final int PANEL_ZERO = 0;
    private static final int PANEL_ONE = 1;
    private static final int PANEL_TWO = 2;
    private static final int PANEL_THREE = 3;
    private static final int PANEL_FOUR = 4;
    // -----------------------------------------------------------------------
    private static final int FLAG_ZERO = 0;
    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;
    private static final int FLAG_THREE = 3;
    private static final int FLAG_FOUR = 4;
    private static final int FLAG_FIVE = 5;
    // -----------------------------------------------------------------------
    private float elapsedTime;
    /**
     * Set through setFocused; the idle hide in onUpdate runs only while this is true.
     */
    private boolean active;

    /**
     * Last slot stored by selectSlot, resetSlot or setSlotFromApp; isSlotSelected treats only 0..3
     * as a selection.
     */
    private int selectedSlot;
    private ScrollIndicatorView notifySprite;
    /**
     * Value last passed to switchState. It starts at 0, so a first switchState(0) returns at once
     * and changes nothing.
     */
    private int state;

    /**
     * Alpha actually applied in onDraw. Java initialises it to 0, so with targetScale at 1 the
     * overlay fades in over its first frames.
     */
    private float currentScale;

    /**
     * These four hold drawable ids, not pixel sizes. marginTop and marginBottom are the normal and
     * pressed images of icon 0; marginLeft and marginRight are those of icons 1 to 3.
     */
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    /**
     * Five badge drawable ids: entries 0 to 3 belong to the four icons, and updateBadges swaps
     * entry 4 in for slot 2 when there is something to show.
     */
    private int[] iconIds;

    /**
     * Thirteen entries indexed by MODE_ value. Entry 12 is only the alternate MODE_ONE label and
     * icon for a highlighted book.
     */
    private int[] itemIcons;
    private String[] itemLabels;
    /**
     * Per-tab texture ids. The constructor and onLayoutChanged pass them to setTextures in the
     * order left, bottom, top, right.
     */
    private int[] rectLeft;
    private int[] rectTop;
    private int[] rectBottom;
    private int[] rectRight;

    private int[] slotColors;
    /**
     * Four of each. Every slotLabels entry is attached to the slotSprites entry of the same index,
     * and every slotBadges entry to the matching slotIcons entry.
     */
    private ButtonView[] slotSprites;
    private ImageView[] slotLabels;
    private ImageView[] slotIcons;
    private ImageView[] slotBadges;
    /**
     * Visible and enabled only after switchState(2); isWidgetShown reports its visibility.
     */
    private ImageView helpButton;
    private LabelView titleBar;
    private AlertDialog dialog;
    /**
     * Replaced by a new OptionMenu each time buildOptionMenu runs. Other states and onDestroy
     * dismiss it, and onDestroy also clears it.
     */
    private OptionMenu optionMenu;
    /**
     * True while the MODE_THREE item fills the position that can hold MODE_FOUR. The enable rules
     * in buildOptionMenu use it to choose which of the two ids to toggle.
     */
    private boolean tabFlag;
    /**
     * Set once a selection is handled, so further selections and the menuHide call in onHide are
     * skipped until buildOptionMenu clears it for a new menu.
     */
    private boolean suppressMenu;

    /**
     * Content key (or tab label) that handleMenuItem looks up for MODE_SEVEN and MODE_ELEVEN; it
     * is set at the end of buildOptionMenu and cleared after each handled selection.
     */
    private String pendingBookId;
    /**
     * Current sort key, 0..5, used as the index into slotRectsA and slotRectsB.
     */
    private int sortOrder;
    /**
     * Menu items indexed by MODE_ value; buildOptionMenu rebuilds the list each time.
     */
    private ArrayList<OptionMenuItem> menuItems;
    private boolean layoutPending;
    ItemPanelView.ItemListener panelListener;
    private DisplayWidget extraSprite;
    // -----------------------------------------------------------------------
    private ButtonView headerSprite;
    private ImageView closeButton;
    private ImageView menuToggle;
    public ImageView mainPanel;
    private ImageView expandedPanel;
    private ImageView collapsedPanel;
    private ImageView arrowUpIcon;
    private ImageView arrowDownIcon;
    /**
     * These flags keep the arrow visibility so that updateArrowIcons can apply it again after a
     * relayout.
     */
    private boolean arrowUpVisible;
    private boolean arrowDownVisible;
    private ImageView sortPanel;
    private ImageView sortIcon;
    private ImageView sortBackground;
    private int[] panelSizes;
    private int[] headerSizes;

    /**
     * Sort icon images, normal (A) and pressed (B), for the six sort keys; selectSortOrder rejects
     * any key of 6 or more for this reason.
     */
    private int[] slotRectsA;
    private int[] slotRectsB;
    private int[] badgeSizes;
    /**
     * When true, icon 1 sends its own index on a tap; when false it sends -1. resetSlot sets it
     * and setSlotFromApp clears it.
     */
    private boolean directMode;
    private boolean initialized;
    /**
     * setExpanded keeps expanded and collapsed opposite to each other.
     */
    private boolean expanded;
    private boolean collapsed;
    /**
     * True only after selectSlot(SLOT_FIRST, true); it controls the sort panel's active look.
     */
    private boolean sortEnabled;
    /**
     * Set by setTransitionFlag; switchState(0) applies it to the close button and the menu toggle
     * again.
     */
    private boolean closeEnabled;
    // -----------------------------------------------------------------------
    private boolean[] overlayFlags;
    private boolean itemsReady;
    /**
     * Set by a dialog's positive button so the dismiss that follows does not also send cancel code
     * 4; the dismiss listener then clears it.
     */
    private boolean confirmed;
    // -----------------------------------------------------------------------
    private OptionMenu.ItemSelectListener itemListener;
    private OptionMenu.VisibilityListener menuListener;
    /**
     * Created with the no-argument Handler constructor, so appStart runs on the looper of the
     * thread that built this view, after the tap callback has returned.
     */
    private Handler uiHandler;
    // -----------------------------------------------------------------------
    private float targetScale;

    /**
     * DeskApp's handler. onLayoutChanged posts menu rebuilds to it, and onDestroy clears it.
     */
    Handler mainHandler;

    // -----------------------------------------------------------------------

    public OverlayView(Context context, RenderTarget ss, DisplayFrame parent,
            final DeskTabGroup group) {
        // The order below matters. loadLayoutValues fills the id arrays before any child reads
        // them, the panel views exist before layoutPanels places them, and the slot icons are
        // created before layoutIcons indexes them.
        super(context, ss, parent);
        // state starts at 0, the normal state that switchState(0) would set.
        state = 0;
        //
        iconIds = new int[5];
        itemIcons = new int[13];
        itemLabels = new String[13];
        rectLeft = new int[4];
        rectTop = new int[4];
        rectBottom = new int[4];
        rectRight = new int[4];
        //
        slotColors = new int[4];
        //
        slotSprites = new ButtonView[4];
        slotLabels = new ImageView[4];
        slotIcons = new ImageView[4];
        slotBadges = new ImageView[4];
        helpButton = null;
        titleBar = null;
        dialog = null;
        optionMenu = null;
        tabFlag = false;
        suppressMenu = false;
        pendingBookId = null;
        //
        extraSprite = null;
        //
        headerSprite = null;
        closeButton = null;
        menuToggle = null;
        mainPanel = null;
        expandedPanel = null;
        collapsedPanel = null;
        arrowUpIcon = null;
        arrowDownIcon = null;
        arrowUpVisible = false;
        arrowDownVisible = false;
        sortPanel = null;
        sortIcon = null;
        sortBackground = null;
        //
        panelSizes = new int[3];
        headerSizes = new int[3];
        slotRectsA = new int[6];
        slotRectsB = new int[6];
        badgeSizes = new int[2];
        //
        directMode = true;
        initialized = true;
        expanded = false;
        collapsed = false;
        sortEnabled = false;
        closeEnabled = false;
        //
        overlayFlags = new boolean[] { false, false, false, false };
        itemsReady = false;
        confirmed = false;
        //
        itemListener = new OptionMenu.ItemSelectListener() {

            @Override
            public void onItemSelected(int itemIdx) {
                if (!suppressMenu) {
                    handleMenuItem(itemIdx);
                }
            }
        };

        // Keeps DeskApp.mOptionMenuIsShow in step with the menu. menuHide is called only when the
        // menu closed without a handled selection.
        menuListener = new OptionMenu.VisibilityListener() {

            @Override
            public void onShow() {
                ((DeskApp) context).mOptionMenuIsShow = true;
            }

            @Override
            public void onHide() {
                ((DeskApp) context).mOptionMenuIsShow = false;
                if (!suppressMenu) {
                    ((DeskApp) context).menuHide();
                }
            }
        };
        // Turns a posted message into DeskApp.appStart, with arg1 as the code chosen in
        // notifyAppClick.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ((DeskApp) context).appStart(msg.arg1);
            }
        };
        // Starts fully shown as the target; currentScale is still 0, so onUpdate fades the overlay
        // in.
        targetScale = 1;
        // Must run first, because every later setImages and setTextures call reads the arrays it
        // fills.
        loadLayoutValues();
        createNotifySprite(context, ss, this);

        // -------------------------------------------------------------------

        headerSprite = new ButtonView(context, ss, parent);
        closeButton = new ImageView(context, ss, parent);
        menuToggle = new ImageView(context, ss, parent);
        mainPanel = new ImageView(context, ss, parent);
        expandedPanel = new ImageView(context, ss, parent);
        collapsedPanel = new ImageView(context, ss, parent);
        sortPanel = new ImageView(context, ss, parent);
        sortIcon = new ImageView(context, ss, parent);
        sortBackground = new ImageView(context, ss, parent);

        // Called here, but its body is empty.
        initEmpty();

        mainHandler = ((DeskApp)context).getHandler();

        // layoutPanels reads menuToggle.isVisible and places sortIcon, so both must already exist
        // here.
        layoutPanels();
        // Passing false applies the stored sort key to the icon without calling setTabCount on the
        // parent.
        selectSortOrder(ContentsSortManager.getInstance(context).getSortKey(), false);
        // -------------------------------------------------------------------
        for (int i = 0; i < 4; i++) {
            slotIcons[i] = new ImageView(context, ss, this);
            slotBadges[i] = new ImageView(context, ss, this);
        }
        // Sets the sizes, images and click handlers of the icons; it needs the icons created by
        // the loop above.
        layoutIcons();

        // Hidden until switchState(2); a tap sends listener code 9 through onTitleClicked.
        helpButton = new ImageView(context, ss, this);
        helpButton.setSize(LayoutScale.getInstance().getHelpWidth(), LayoutScale.getInstance().getTitleHeight());
        helpButton.setImages( ResourceIds.DrawableIds.help_button , ResourceIds.DrawableIds.help_button_pressed);
        helpButton.setVisible(false);
        helpButton.setOnClick(new Runnable() {

            @Override
            public void run() {
                onTitleClicked();
            }
        });

        titleBar = new LabelView(context, ss, this);
        titleBar.setBackgroundImage(ResourceIds.DrawableIds.title_bar);
        titleBar.setSize(LayoutScale.getInstance().getScreenWidth(), LayoutScale.getInstance().getTitleHeight());
        titleBar.setVisible(false);

        final int width = LayoutScale.getInstance().getTabWidth();
        final int height = LayoutScale.getInstance().getTabHeight();
        DisplaySize size = LayoutScale.getInstance().getTabLabelSize();

        // slot is copied into a final local so that each listener keeps its own tab index.
        for (int i = 0; i < 4; i++) {
            slotSprites[i] = new ButtonView(context, ss, this);
            slotLabels[i] = new ImageView(context, ss, this);
            slotSprites[i].setSize(width, height);
            slotLabels[i].setSize(size.getWidth(), size.getHeight());
            slotSprites[i].setTextures(rectLeft[i], rectBottom[i], rectTop[i], rectRight[i]);
            slotLabels[i].setImages( slotColors[i] , slotColors[i] );
            final int slot = i;
            // A release sends the same slot event as a press, so one tap can send listener code 0
            // twice.
            slotSprites[i].setOnReleaseListener(new Runnable() {
                @Override
                public void run() {
                    sendSlotEvent(slot);
                }
            });
            // A press first moves the group to this tab; the release then sends the slot event.
            slotSprites[i].setOnPressListener(new Runnable() {
                @Override
                public void run() {
                    group.setTabIndex(slot);
                    sendSlotEvent(slot);
                }
            });
            slotLabels[i].attachTo(slotSprites[i]);
        }
        // updateArrowIcons checks both arrows for null, so it can only place them now that both
        // exist.
        arrowUpIcon = new ImageView(context, ss, parent);
        arrowDownIcon = new ImageView(context, ss, parent);
        updateArrowIcons();
    }

    /**
     * When the button is inactive, the pressed image is the same as the normal one, so a tap shows
     * no feedback; the menu toggle is shown only while the button is active.
     */
    private void updateCloseButton(boolean bool) {
        if (bool == true) {
            closeButton.setImages( ResourceIds.DrawableIds.close_button , ResourceIds.DrawableIds.close_button_pressed);
        } else {
            closeButton.setImages( ResourceIds.DrawableIds.close_button , ResourceIds.DrawableIds.close_button);
        }
        closeButton.applyActive(bool, true);
        menuToggle.setVisible(bool);
    }

    /**
     * Uses the same pattern as updateCloseButton: inactive shows no pressed image, and the sort
     * icon and its background are shown only while the panel is active.
     */
    private void updateSortPanel(boolean bool) {
        if (bool == true) {
            sortPanel.setImages( ResourceIds.DrawableIds.sort_panel , ResourceIds.DrawableIds.sort_panel_pressed);
        } else {
            sortPanel.setImages( ResourceIds.DrawableIds.sort_panel , ResourceIds.DrawableIds.sort_panel);
        }
        sortPanel.applyActive(bool, true);
        sortIcon.setVisible(bool);
        sortBackground.setVisible(bool);
    }

    /**
     * Only 0..5 are accepted, one for each sort icon; 6 or more changes nothing. Example: the sort
     * dialog returns 2, so sortOrder becomes 2, ContentsSortManager stores 2, the icon becomes
     * sort_icon_2, and with cond true the DeskTabGroup parent gets setTabCount(2).
     */
    private void selectSortOrder(int order, boolean cond) {
        if (6 <= order) {
            return;
        }
        sortOrder = order;
        ContentsSortManager.getInstance(context).setSortKey(order);
        sortIcon.setImages( slotRectsA[order] , slotRectsB[order]);
        if (cond == true) {
            ((DeskTabGroup) getParent()).setTabCount(sortOrder);
        }
    }

    /**
     * Sends listener code 9 with no payload.
     */
    private void onTitleClicked() {
        notifyListeners(9, null);
    }

    /**
     * True only for a selectedSlot in 0..3.
     */
    private boolean isSlotSelected() {
        return selectedSlot >= 0 && selectedSlot <= 3;
    }

    /**
     * Icon 0 gets getFirstIconWidth by getIconHeight and the first-badge size; icons 1 to 3 get
     * getIconWidth by getIconHeight, and their badges get getBadgeWidth by getBadgeHeight.
     * onLayoutChanged calls this again, which replaces the click handlers.
     */
    private void layoutIcons() {

        int fitWidth0 = LayoutScale.getInstance().getIconWidth();
        int fitHeight0 = LayoutScale.getInstance().getBadgeWidth();

        int fitWidth1 = LayoutScale.getInstance().getIconHeight();
        int fitHeight1 = LayoutScale.getInstance().getBadgeHeight();

        int fitWidth2 = (int) LayoutScale.getInstance().getFirstIconWidth();
        DisplaySize fitSize2 = LayoutScale.getInstance().getFirstBadgeSize();

        for (int i = 0; i < 4; i++) {
            // When AppConstants.getDefaultFlag() is 1, slot 3 is skipped, so its icon gets no
            // size, no images and no click handler.
            if ((AppConstants.getDefaultFlag() != 1) || (i != 3)) {

                if (i == 0) {
                    iconsAt(i, fitWidth2, fitWidth1, fitSize2);
                } else {
                    iconsAt(i, fitWidth0, fitWidth1, fitHeight0, fitHeight1);
                }

                if (i == 0) {
                    slotIcons[i].setImages( marginTop , marginBottom );
                } else {
                    slotIcons[i].setImages( marginLeft , marginRight );
                }
                slotBadges[i].setImages( iconIds[i] , iconIds[i] );
                slotBadges[i].attachTo(slotIcons[i]);

                final int slot = i;
                slotIcons[i].setOnClick(new Runnable() {
                    @Override
                    public void run() {
                        // Taps are ignored while DeskApp's all-disable flag is set; notifyAppClick
                        // itself sets that flag. Example: directMode false and icon 1 tapped sends
                        // -1; icon 2 sends 2 in either mode.
                        if (!((DeskApp) context).getAllDisable()) {
                            if (directMode) {
                                notifyAppClick(slot);
                            } else if (slot == 1) {
                                notifyAppClick(-1);
                            } else {
                                notifyAppClick(slot);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Size setter for icon 0, whose badge size comes as a DisplaySize.
     */
    private void iconsAt(int i, int w, int h, DisplaySize size) {
        slotIcons[i].setSize(w, h);
        slotBadges[i].setSize(size.getWidth(), size.getHeight());
    }

    /**
     * Size setter for icons 1 to 3: the icon gets width1 by height1, and the badge gets width2 by
     * height2.
     */
    private void iconsAt(int i, int width1, int height1, int width2, int height2) {
        slotIcons[i].setSize(width1, height1);
        slotBadges[i].setSize(width2, height2);
    }

    /**
     * Every panel sits at y = tabHeight - 1, just under the tab strip. The expanded and collapsed
     * images and the menu toggle are centred inside a tab-wide button. Example: tabWidth 120 and
     * button width 80 give an x offset of (120 - 80) / 2 = 20.
     */
    private void layoutPanels() {
        float width0 = (LayoutScale.getInstance().getTabWidth());
        float height0 = (LayoutScale.getInstance().getPanelHeight());
        float width1 = LayoutScale.getInstance().getPanelButtonWidth();
        float width2 = (LayoutScale.getInstance().getSortPanelWidth());
        float width3 = (LayoutScale.getInstance().getSortIconWidth());
        float positionX0 = (LayoutScale.getInstance().getTabX(1));
        // The sort background is a square as wide as the panel height, so subtracting the panel
        // height from tab 3's x makes it end where the close button starts.
        float positionX1 = (LayoutScale.getInstance().getTabX(3)) - (height0);
        float positionX2 =  (LayoutScale.getInstance().getTabX(3));
        float positionY = ((LayoutScale.getInstance().getTabHeight()) - 1);
        mainPanel.setImages( ResourceIds.DrawableIds.main_panel , ResourceIds.DrawableIds.main_panel_pressed);
        mainPanel.setPosition(0.00f , positionY);
        mainPanel.setSize(width0, height0);

        expandedPanel.setImages( ResourceIds.DrawableIds.expanded_panel , ResourceIds.DrawableIds.expanded_panel_pressed);
        expandedPanel.setPosition((0.00f) + (((width0) - (width1)) / 2.00f),  positionY);
        expandedPanel.setSize(width1, height0);
        expandedPanel.attachTo(mainPanel);

        collapsedPanel.setImages( ResourceIds.DrawableIds.collapsed_panel , ResourceIds.DrawableIds.collapsed_panel_pressed);
        collapsedPanel.setPosition((0.00f) + (((width0) - (width1)) / 2.00f), positionY);
        collapsedPanel.setSize(width1, height0);
        collapsedPanel.attachTo(mainPanel);

        sortPanel.setImages( ResourceIds.DrawableIds.sort_panel , ResourceIds.DrawableIds.sort_panel_pressed);
        sortPanel.setPosition(positionX0, positionY);
        sortPanel.setSize(width2, height0);

        sortBackground.setImages( ResourceIds.DrawableIds.sort_background , ResourceIds.DrawableIds.sort_background_pressed);
        sortBackground.setPosition(positionX1, positionY);
        sortBackground.setSize(height0, height0);
        sortBackground.attachTo(sortPanel);

        sortIcon.setPosition((positionX0)
                + (((width2) - (width3)) / 2.00f), positionY);
        sortIcon.setSize(width3, height0);
        sortIcon.attachTo(sortPanel);

        // Closes the dialog first and then applies the chosen index; cond true also passes the
        // index to the tab group.
        final DialogInterface.OnClickListener sortListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                selectSortOrder(which, true);
            }
        };
        // The dialog opens with the current sortOrder so it can show the active choice.
        sortPanel.setOnClick(new Runnable() {

            @Override
            public void run() {
                ((DeskApp) context).showSortDialog(sortOrder, sortListener);
            }
        });

        closeButton.setPosition(positionX2, positionY);
        closeButton.setSize(width0, height0);
        // The close button gets a pressed image only while the menu toggle is visible, in the same
        // way as updateCloseButton.
        if (menuToggle.isVisible() == true) {
            closeButton.setImages( ResourceIds.DrawableIds.close_button , ResourceIds.DrawableIds.close_button_pressed);
        } else {
            closeButton.setImages( ResourceIds.DrawableIds.close_button , ResourceIds.DrawableIds.close_button);
        }

        menuToggle.setImages( ResourceIds.DrawableIds.menu_toggle , ResourceIds.DrawableIds.menu_toggle_pressed);
        menuToggle.setPosition(positionX2 + (((width0) - (width1)) / 2.00f) , positionY);
        menuToggle.setSize(width1, height0);
        menuToggle.attachTo(closeButton);

        // Sends MENU_CODE_COPY (8) to DeskApp.appStart unless all input is disabled.
        closeButton.setOnClick(new Runnable() {

            @Override
            public void run() {
                if (!((DeskApp) context).getAllDisable()) {
                    notifyAppClick(MENU_CODE_COPY);
                }
            }
        });
    }

    // -----------------------------------------------------------------------

    private void initEmpty() {

    }

    /**
     * The scroll indicator starts hidden with the notify size; its position is set later by
     * resetNotifyBounds, setNotifyBounds or onLayoutChanged.
     */
    private void createNotifySprite(Context context, RenderTarget ss, DisplayFrame parent) {
        notifySprite = new ScrollIndicatorView(context, ss, this);
        int width = LayoutScale.getInstance().getNotifyWidth();
        int height = LayoutScale.getInstance().getNotifyHeight();
        notifySprite.setSize(width, height);
        notifySprite.setVisible(false);
    }

    /**
     * Gives headerSizes[0] for the first two textures and headerSizes[1] for the last two, then
     * places the header from LayoutScale.
     */
    private void layoutHeader() {
        float headerX = (LayoutScale.getInstance()
                .getHeaderX());
        float headerY = (LayoutScale.getInstance().getHeaderY());
        float headerWidth = (LayoutScale.getInstance().getHeaderWidth());
        float headerHeight = (LayoutScale.getInstance().getHeaderHeight());
        headerSprite.setTextures(headerSizes[0], headerSizes[0], headerSizes[1], headerSizes[1]);
        headerSprite.setPosition(headerX,  headerY);
        headerSprite.setSize(headerWidth, headerHeight);

    }

    /**
     * Only copies ids and reads strings. The labels are read from resources once here, so later
     * resource changes do not reach itemLabels.
     */
    private void loadLayoutValues() {

        rectLeft[0] = ResourceIds.DrawableIds.tab0_left;
        rectLeft[1] = ResourceIds.DrawableIds.tab1_left;
        rectLeft[2] = ResourceIds.DrawableIds.tab2_left;
        rectLeft[3] = ResourceIds.DrawableIds.tab3_left;

        rectTop[0] = ResourceIds.DrawableIds.tab0_top;
        rectTop[1] = ResourceIds.DrawableIds.tab1_top;
        rectTop[2] = ResourceIds.DrawableIds.tab2_top;
        rectTop[3] = ResourceIds.DrawableIds.tab3_top;

        rectBottom[0] = ResourceIds.DrawableIds.tab0_bottom;
        rectBottom[1] = ResourceIds.DrawableIds.tab1_bottom;
        rectBottom[2] = ResourceIds.DrawableIds.tab2_bottom;
        rectBottom[3] = ResourceIds.DrawableIds.tab3_bottom;

        rectRight[0] = ResourceIds.DrawableIds.tab0_right;
        rectRight[1] = ResourceIds.DrawableIds.tab1_right;
        rectRight[2] = ResourceIds.DrawableIds.tab2_right;
        rectRight[3] = ResourceIds.DrawableIds.tab3_right;

        slotColors[0] = ResourceIds.DrawableIds.tab0_label;
        slotColors[1] = ResourceIds.DrawableIds.tab1_label;
        slotColors[2] = ResourceIds.DrawableIds.tab2_label;
        slotColors[3] = ResourceIds.DrawableIds.tab3_label;

        panelSizes[0] = ResourceIds.DrawableIds.panel_size_0;
        panelSizes[1] = ResourceIds.DrawableIds.panel_size_1;
        panelSizes[2] = ResourceIds.DrawableIds.panel_size_2;

        headerSizes[0] = ResourceIds.DrawableIds.header_0;
        headerSizes[1] = ResourceIds.DrawableIds.header_1;
        headerSizes[2] = ResourceIds.DrawableIds.header_2;

        marginLeft = ResourceIds.DrawableIds.icon_margin_left;
        marginRight = ResourceIds.DrawableIds.icon_margin_right;
        marginTop = ResourceIds.DrawableIds.icon_margin_top;
        marginBottom = ResourceIds.DrawableIds.icon_margin_bottom;

        iconIds[0] = ResourceIds.DrawableIds.app_icon_0;
        iconIds[1] = ResourceIds.DrawableIds.app_icon_1;
        iconIds[2] = ResourceIds.DrawableIds.app_icon_2;
        iconIds[3] = ResourceIds.DrawableIds.app_icon_3;
        iconIds[4] = ResourceIds.DrawableIds.app_icon_4;

        itemIcons[0] = ResourceIds.DrawableIds.menu_icon_0; // MODE_DEFAULT
        itemIcons[1] = ResourceIds.DrawableIds.menu_icon_1; // MODE_ONE
        itemIcons[2] = ResourceIds.DrawableIds.menu_icon_2; // MODE_TWO
        itemIcons[3] = ResourceIds.DrawableIds.menu_icon_3; // MODE_THREE
        itemIcons[4] = ResourceIds.DrawableIds.menu_icon_4; // MODE_FOUR
        itemIcons[5] = ResourceIds.DrawableIds.menu_icon_5; // MODE_FIVE
        itemIcons[6] = ResourceIds.DrawableIds.menu_icon_6; // MODE_SIX
        itemIcons[7] = ResourceIds.DrawableIds.menu_icon_7; // MODE_SEVEN
        itemIcons[8] = ResourceIds.DrawableIds.menu_icon_8; // MODE_EIGHT
        itemIcons[9] = ResourceIds.DrawableIds.menu_icon_9; // MODE_NINE
        itemIcons[10] = ResourceIds.DrawableIds.menu_icon_10; // MODE_TEN
        itemIcons[11] = ResourceIds.DrawableIds.menu_icon_11; // MODE_ELEVEN
        itemIcons[12] = ResourceIds.DrawableIds.menu_icon_12; // MODE_TWELVE

        // ---

        itemLabels[0] = context.getResources().getString( ResourceIds.StringIds.menu_label_0 );
        itemLabels[1] = context.getResources().getString( ResourceIds.StringIds.menu_label_1 );
        itemLabels[2] = context.getResources().getString( ResourceIds.StringIds.menu_label_2 );
        itemLabels[3] = context.getResources().getString( ResourceIds.StringIds.menu_label_3 );
        itemLabels[4] = context.getResources().getString( ResourceIds.StringIds.menu_label_4 );
        itemLabels[5] = context.getResources().getString( ResourceIds.StringIds.menu_label_5 );
        itemLabels[6] = context.getResources().getString( ResourceIds.StringIds.menu_label_6 );
        itemLabels[7] = context.getResources().getString( ResourceIds.StringIds.menu_label_7 );
        itemLabels[8] = context.getResources().getString( ResourceIds.StringIds.menu_label_8 );
        itemLabels[9] = context.getResources().getString( ResourceIds.StringIds.menu_label_9 );
        itemLabels[10] = context.getResources().getString( ResourceIds.StringIds.menu_label_10 );
        itemLabels[11] = context.getResources().getString( ResourceIds.StringIds.menu_label_11 );
        itemLabels[12] = context.getResources().getString( ResourceIds.StringIds.menu_label_12 );

        // ---

        slotRectsA[0] = ResourceIds.DrawableIds.sort_icon_0;
        slotRectsA[1] = ResourceIds.DrawableIds.sort_icon_1;
        slotRectsA[2] = ResourceIds.DrawableIds.sort_icon_2;
        slotRectsA[3] = ResourceIds.DrawableIds.sort_icon_3;
        slotRectsA[4] = ResourceIds.DrawableIds.sort_icon_4;
        slotRectsA[5] = ResourceIds.DrawableIds.sort_icon_5;

        slotRectsB[0] = ResourceIds.DrawableIds.sort_icon_0_pressed;
        slotRectsB[1] = ResourceIds.DrawableIds.sort_icon_1_pressed;
        slotRectsB[2] = ResourceIds.DrawableIds.sort_icon_2_pressed;
        slotRectsB[3] = ResourceIds.DrawableIds.sort_icon_3_pressed;
        slotRectsB[4] = ResourceIds.DrawableIds.sort_icon_4_pressed;
        slotRectsB[5] = ResourceIds.DrawableIds.sort_icon_5_pressed;

    }

    /**
     * cond is passed to setLocked, so true locks every icon. notifyAppClick locks them, and
     * refreshAll unlocks them.
     */
    private void setIconsEnabled(boolean cond) {
        for (int i = 0; i < 4; i++) {
            slotIcons[i].setLocked(cond);
        }
    }

    /**
     * Maps a selection to a listener code: 0 and 8 send 5, 1 sends 8, 2 sends 3, 3 sends 6, 4
     * sends 7, 5 sends 10, 6 sends 11, 9 sends 13 and 10 sends 14. Items 7 and 11 open
     * confirmation dialogs first, and any other index sends nothing.
     */
    private void handleMenuItem(int number) {
        Logger.logInfo(TAG, "number = ", number);
        // Set before the switch so that the menu's hide callback during handling skips menuHide.
        suppressMenu = true;
        switch (number) {
            case MODE_DEFAULT:
            case MODE_EIGHT:
                notifyListeners(5, null);
                break;
            case MODE_ONE:
                notifyListeners(8, null);
                break;
            case MODE_TWO:
                notifyListeners(3, null);
                break;
            case MODE_THREE:
                notifyListeners(6, null);
                break;
            case MODE_FOUR:
                notifyListeners(7, null);
                break;
            case MODE_FIVE:
                notifyListeners(10, null);
                break;
            case MODE_SIX:
                notifyListeners(11, null);
                break;
            case MODE_SEVEN: {
                // With no key, or no content found for the key, nothing is shown and no code is
                // sent.
                if (pendingBookId != null) {

                    ContentItem content = ContentQueries.findContentByKey(context,
                            pendingBookId, null);
                    if (content != null) {
                        String title = context.getResources().getString(
                                ResourceIds.StringIds.menu7_dialog_title);
                        String subtitle = content.getTitle();
                        String messageSuffix;
                        // The message is the content title followed by one of two suffixes, chosen
                        // by whether the content is stored.
                        if (content.isStored()) {
                            messageSuffix = context.getResources().getString(
                                    ResourceIds.StringIds.menu7_message_stored);
                        } else {
                            messageSuffix = context.getResources().getString(
                                    ResourceIds.StringIds.menu7_message);
                        }
                        String message = subtitle + messageSuffix;

                        // The positive button sets confirmed, sends code 1 and closes the dialog.
                        // The negative button does nothing itself and leaves the rest to the
                        // dismiss listener, which sends cancel code 4 unless confirmed was set or
                        // the activity is finishing.
                        showDialog2(title, message,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        confirmed = true;
                                        notifyListeners(1, null);
                                        closeDialog2();
                                    }
                                },
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                    }
                                },
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {

                                        if (((DeskApp) context).isFinishing()) {
                                            return;
                                        }

                                        if (!confirmed) {
                                            notifyListeners(4, null);
                                            closeDialog2();
                                        }
                                        // Cleared after each dismiss so the next dialog starts
                                        // unconfirmed.
                                        confirmed = false;
                                    }
                                });
                    }
                }
                break;
            }
            case MODE_NINE: {

                notifyListeners(13, null);
                break;
            }
            case MODE_TEN: {

                notifyListeners(14, null);
                break;
            }
            case MODE_ELEVEN: {
                // Uses the same dialog pattern as MODE_SEVEN, but the positive button sends code
                // 15 and the message has one fixed suffix.
                ContentItem item = ContentQueries.findContentByKey(context, pendingBookId, null);
                if (item != null) {
                    String title = context.getResources().getString(
                            ResourceIds.StringIds.menu11_dialog_title);
                    String message = item.getTitle()
                            + context.getResources().getString(
                                    ResourceIds.StringIds.menu11_message);
                    showDialog2(title, message,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    confirmed = true;
                                    notifyListeners(15, null);
                                    closeDialog2();
                                }
                            },
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            },
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                    if (((DeskApp) context).isFinishing()) {
                                        return;
                                    }

                                    if (!confirmed) {
                                        notifyListeners(4, null);
                                        closeDialog2();
                                    }
                                    confirmed = false;
                                }
                            });
                }
                break;
            }
            default:
                break;
        }

        // Cleared after every selection, so pendingBookId stays empty until buildOptionMenu sets
        // it again.
        pendingBookId = null;
        // The menu is dismissed 200 ms later by a new Handler on the current thread; the null
        // check covers onDestroy having cleared optionMenu in the meantime.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    if(optionMenu != null)
                    optionMenu.dismiss();
                }
            }
        };
        handler.sendEmptyMessageDelayed(0, 200);
    }

    /**
     * Sends listener code 0 with the slot index boxed as the payload.
     */
    private void sendSlotEvent(int event) {
        notifyListeners(0, new Integer(event));
    }

    /**
     * Checks every id from 0 to STATE_LIST_MAX and removes each one that is present.
     */
    private void removeAllItems(OptionMenu om) {
        for (int i = 0; i <= STATE_LIST_MAX; i++) {
            if (om.findItem(i) != null) {
                om.removeItemById(i);
            }
        }
    }

    /**
     * Both arrows are 50-unit squares at x = screenWidth - 50 - notifyWidth. Up sits at notifyY,
     * plus 25 in landscape; down sits at notifyY + notifyHeight - 75. Example: landscape, notifyY
     * 100 and notifyHeight 400 give up at y 125 and down at y 425.
     */
    private void updateArrowIcons() {
        if ((arrowDownIcon != null) && (arrowUpIcon != null)) {
            arrowUpIcon.setImages( ResourceIds.DrawableIds.arrow_up , ResourceIds.DrawableIds.arrow_up);
            arrowDownIcon.setImages( ResourceIds.DrawableIds.arrow_down , ResourceIds.DrawableIds.arrow_down);

            float deltaY0 = LayoutScale.getInstance().getNotifyY();
            float deltaX0 = 50.00f;
            float deltaX = LayoutScale.getInstance().getScreenWidth() - deltaX0
                    - LayoutScale.getInstance().getNotifyWidth();
            float deltaY;
            float deltaY1;
            if (LayoutScale.getInstance().getScreenWidth() > LayoutScale.getInstance().getScreenHeight()) {
                deltaY0 += 25.00f;
                deltaY1 = ((LayoutScale.getInstance().getNotifyY()) + (LayoutScale.getInstance().getNotifyHeight()));
            } else {
                deltaY1 = ((LayoutScale.getInstance().getNotifyY()) + (LayoutScale.getInstance().getNotifyHeight()));
            }
            deltaY = deltaY1 - 75.00f;
            arrowUpIcon.setPosition(deltaX,  deltaY0);
            arrowUpIcon.setSize(deltaX0,deltaX0);
            arrowUpIcon.setVisible(arrowUpVisible);
            arrowUpIcon.applyActive(true, true);
            arrowDownIcon.setPosition(deltaX,  deltaY);
            arrowDownIcon.setSize(deltaX0, deltaX0);
            arrowDownIcon.setVisible(arrowDownVisible);
            arrowDownIcon.applyActive(true, true);
            Logger.logInfo(TAG, "setArrowIcon -> Up = " + arrowUpVisible + ", Down = "
                    + arrowDownVisible);
        }
    }

    /**
     * Builds a fresh option menu for the tab in state and shows it. menuItems is indexed by the
     * MODE_ constants, so items must be added in MODE order for get(MODE_x) to return the matching
     * entry. state.book may be null; without a book the download check is skipped and those
     * entries are disabled.
     */
    private void buildOptionMenu(TabState state) {
        // A new menu is built each time, so state from the previous menu never carries over.
        optionMenu = null;
        optionMenu = new OptionMenu(
                context,
                ResourceIds.LayoutIds.option_menu,
                ResourceIds.LayoutIds.option_menu_row,
                ResourceIds.LayoutIds.option_menu_item,
                ResourceIds.LayoutIds.option_menu_group,
                ResourceIds.DrawableIds.option_menu_frame,
                ResourceIds.DrawableIds.option_menu_frame_pressed,
                ResourceIds.StyleIds.option_menu_style,
                ResourceIds.DrawableIds.option_menu_divider,
                ResourceIds.DrawableIds.option_menu_item_background);
        optionMenu.setBackgroundColor(Integer.MIN_VALUE);

        menuItems = new ArrayList<OptionMenuItem>();

        OptionMenuItem item;
        item = optionMenu.createItem(itemLabels[0], itemIcons[0]);
        menuItems.add(MODE_DEFAULT, item);

        DataItem data = state.book;
        // A highlighted book shows label and icon 12 in the MODE_ONE position instead of entry 1.
        if ((data != null) && (state.book.highlighted == true)) {
            item = optionMenu.createItem(itemLabels[12], itemIcons[12]);
        } else {
            item = optionMenu.createItem(itemLabels[1], itemIcons[1]);
        }
        menuItems.add(MODE_ONE, item);

        item = optionMenu.createItem(itemLabels[2], itemIcons[2]);
        menuItems.add(MODE_TWO, item);

        item = optionMenu.createItem(itemLabels[3], itemIcons[3]);
        menuItems.add(MODE_THREE, item);

        item = optionMenu.createItem(itemLabels[4], itemIcons[4]);
        menuItems.add(MODE_FOUR, item);

        item = optionMenu.createItem(itemLabels[5], itemIcons[5]);
        menuItems.add(MODE_FIVE, item);

        item = optionMenu.createItem(itemLabels[6], itemIcons[6]);
        menuItems.add(MODE_SIX, item);

        item = optionMenu.createItem(itemLabels[7], itemIcons[7]);
        menuItems.add(MODE_SEVEN, item);

        item = optionMenu.createItem(itemLabels[8], itemIcons[8]);
        menuItems.add(MODE_EIGHT, item);

        item = optionMenu.createItem(itemLabels[9], itemIcons[9]);
        menuItems.add(MODE_NINE, item);

        item = optionMenu.createItem(itemLabels[10], itemIcons[10]);
        menuItems.add(MODE_TEN, item);

        item = optionMenu.createItem(itemLabels[11], itemIcons[11]);
        menuItems.add(MODE_ELEVEN, item);

        optionMenu.setItemSelectListener(itemListener);
        optionMenu.setVisibilityListener(menuListener);

        // -------------------------------------------------------------------

        suppressMenu = false;

        this.removeAllItems(optionMenu);

        // The first five items get MODE_DEFAULT as their second argument and the last three get
        // MODE_ONE; the fourth argument counts up 0 to 4 and 1 to 3 within those two sets.
        optionMenu.addItem(menuItems.get(MODE_DEFAULT), MODE_DEFAULT,
                MODE_DEFAULT, MODE_DEFAULT);

        optionMenu.addItem(menuItems.get(MODE_TEN), MODE_DEFAULT,
                MODE_TEN, MODE_ONE);
        optionMenu.addItem(menuItems.get(MODE_THREE), MODE_DEFAULT,
                MODE_THREE, MODE_TWO);
        optionMenu.addItem(menuItems.get(MODE_FIVE),
                MODE_DEFAULT, MODE_FIVE, MODE_THREE);
        optionMenu.addItem(menuItems.get(MODE_SEVEN),
                MODE_DEFAULT, MODE_SEVEN, MODE_FOUR);

        optionMenu.addItem(menuItems.get(MODE_ONE), MODE_ONE,
                MODE_ONE, MODE_ONE);
        optionMenu.addItem(menuItems.get(MODE_TWO), MODE_ONE,
                MODE_TWO, MODE_TWO);
        optionMenu.addItem(menuItems.get(MODE_ELEVEN), MODE_ONE,
                MODE_ELEVEN, MODE_THREE);

        // Exactly one of MODE_THREE and MODE_FOUR takes position MODE_TWO: MODE_FOUR for a
        // favourite, MODE_THREE otherwise. tabFlag records which one.
        tabFlag = true;
        boolean favorite = state.isFavorite;
        optionMenu.removeItemById(MODE_THREE);
        if (favorite) {
            optionMenu.addItem(menuItems.get(MODE_FOUR),
                    MODE_DEFAULT, MODE_FOUR, MODE_TWO);
            tabFlag = false;
        } else {
            optionMenu.addItem(menuItems.get(MODE_THREE),
                    MODE_DEFAULT, MODE_THREE, MODE_TWO);
            tabFlag = true;
        }
        // The menu was just built without id 6, so a marked tab always has MODE_FIVE replaced by
        // the MODE_SIX entry. The unmarked branch acts only when MODE_FIVE is missing, which
        // cannot happen on a freshly built menu.
        if (state.isMarked) {
            if (optionMenu.findItem(MENU_CODE_LOGIN) == null) {
                optionMenu.removeItemById(MODE_FIVE);
                optionMenu.addItem(menuItems.get(MENU_CODE_LOGIN),
                        MODE_DEFAULT, MODE_SIX, MODE_THREE);
            }
        } else if (optionMenu.findItem(MODE_FIVE) == null) {
            optionMenu.removeItemById(MENU_CODE_LOGIN);
            optionMenu.addItem(menuItems.get(MODE_FIVE),
                    MODE_DEFAULT, MODE_FIVE, MODE_THREE);
        }

        // With no book, or with a book that DeskAppUtil reports as not downloadable, the MOVE and
        // DELETE ids are disabled.
        if ((data != null) && DeskAppUtil.isBookDownloadable(getContext(), state.book.bookKey)) {
            optionMenu.setItemEnabled(MENU_CODE_MOVE, true);
            optionMenu.setItemEnabled(MENU_CODE_DELETE, true);
        } else {
            optionMenu.setItemEnabled(MENU_CODE_MOVE, false);
            optionMenu.setItemEnabled(MENU_CODE_DELETE, false);
        }

        // Content types 4 and 8 disable the RENAME id; every other type, and the no-book case,
        // enable it.
        if (data != null) {
            int contentType = state.book.contentType;
            if ((contentType == 4)
                    || (contentType == 8)) {
                optionMenu.setItemEnabled(MENU_CODE_RENAME,
                        false);
            } else {
                optionMenu.setItemEnabled(MENU_CODE_RENAME, true);
            }
        } else {
            optionMenu.setItemEnabled(MENU_CODE_RENAME, true);
        }

        // Enable rules by content count. Example: count 0 on a recommended tab disables MODE_TWO,
        // the favourite item and MODE_FIVE, and enables MODE_DEFAULT and MODE_SEVEN. Case 2
        // enables MODE_FOUR whatever tabFlag is, and counts outside 0..4 leave every item as it
        // was built.
        int length = state.contentCount;
        switch (length) {
            case 0:
                if (state.isRecommended) {
                    optionMenu.setItemEnabled(
                            MODE_DEFAULT, true);
                    optionMenu.setItemEnabled(MODE_TWO, false);
                    if (tabFlag) {
                        optionMenu.setItemEnabled(MODE_THREE,
                                false);
                    } else {
                        optionMenu.setItemEnabled(MODE_FOUR,
                                false);
                    }
                    optionMenu.setItemEnabled(
                            MODE_FIVE, false);
                    optionMenu.setItemEnabled(
                            MODE_SEVEN, true);
                } else {
                    optionMenu.setItemEnabled(
                            MODE_DEFAULT, true);
                    optionMenu.setItemEnabled(MODE_TWO, false);
                    if (tabFlag) {
                        optionMenu.setItemEnabled(MODE_THREE,
                                true);
                    } else {
                        optionMenu.setItemEnabled(MODE_FOUR,
                                true);
                    }
                    optionMenu.setItemEnabled(
                            MODE_FIVE, true);
                    optionMenu
                            .setItemEnabled(MODE_SEVEN, true);
                }
                break;
            case 1:
                optionMenu.setItemEnabled(MODE_DEFAULT,
                        true);
                optionMenu.setItemEnabled(MODE_TWO, false);
                if (tabFlag) {
                    optionMenu.setItemEnabled(MODE_THREE, true);
                } else {
                    optionMenu.setItemEnabled(MODE_FOUR, true);
                }
                optionMenu
                        .setItemEnabled(MODE_FIVE, true);
                optionMenu.setItemEnabled(MODE_SEVEN,
                        true);
                break;
            case 2:
                optionMenu.setItemEnabled(MODE_DEFAULT,
                        true);
                optionMenu.setItemEnabled(MODE_TWO, true);
                optionMenu.setItemEnabled(MODE_FOUR, true);
                optionMenu
                        .setItemEnabled(MODE_FIVE, true);
                optionMenu.setItemEnabled(MODE_SEVEN,
                        true);
                break;
            case 3:
            case 4:
                optionMenu.setItemEnabled(MODE_DEFAULT,
                        true);
                optionMenu.setItemEnabled(MODE_TWO, false);
                if (tabFlag) {
                    optionMenu.setItemEnabled(MODE_THREE, true);
                } else {
                    optionMenu.setItemEnabled(MODE_FOUR, true);
                }
                optionMenu
                        .setItemEnabled(MODE_FIVE, true);
                optionMenu.setItemEnabled(MODE_SEVEN,
                        true);
                break;
            default:
                break;
        }

        // These checks can only disable items, so they take priority over the count rules above. A
        // locked record disables SEVEN and ELEVEN, an expired date disables only SEVEN, and status
        // 1 or 2 disables both.
        if (data != null) {
            if (state.book.getRecord().isLocked()) {
                optionMenu.setItemEnabled(MODE_SEVEN,
                        false);
                optionMenu.setItemEnabled(MODE_ELEVEN, false);
            } else {
                if (DeskAppUtil.isDateExpired(getContext(), state.book.getRecord().getExpiryDate()) == true) {
                    optionMenu.setItemEnabled(MODE_SEVEN,
                            false);
                }
            }
            int status = state.book.status;
            if ((status == 0x2) || (status == 0x1)) {
                optionMenu.setItemEnabled(MODE_SEVEN,
                        false);
                optionMenu.setItemEnabled(MODE_ELEVEN, false);
            }
        }

        // The book key, or the tab label when there is no book, is kept for handleMenuItem. It is
        // set after restoreSheet(), so a selection delivered while it opens would still see the previous
        // value.
        optionMenu.restoreSheet();

        if (state.book != null) {
            pendingBookId = state.book.bookKey;
        } else {
            pendingBookId = state.label;
        }
    }

    // -----------------------------------------------------------------------

    public void activate() {
        // setScale(1) shows the overlay and resets the idle timer before the state changes.
        setScale(1);
        switchState(1, null);
    }

    /**
     * Places the indicator from LayoutScale's notify bounds, not from values passed in.
     */
    public void resetNotifyBounds() {
        int width = LayoutScale.getInstance().getNotifyWidth();
        int height = LayoutScale.getInstance().getNotifyHeight();
        int x = LayoutScale.getInstance().getNotifyX();
        int y = LayoutScale.getInstance().getNotifyY();
        notifySprite.setPosition(x, y);
        notifySprite.setSize(width, height);
    }

    /**
     * Does nothing while DeskApp reports its login notify dialog as shown.
     */
    public void setNotifyVisible(boolean visible) {
        if(((DeskApp) context).isLoginNotifyDialogShow())
            return;
        notifySprite.setVisible(visible);
    }

    // -----------------------------------------------------------------------
    // Interactive
    // -----------------------------------------------------------------------

    @Override
    public boolean onTouchAt(float x, float y) {
        // Returning false leaves every touch unhandled by this view itself.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getDeviceId();
        return false;
    }

    /**
     * Places the indicator at bounds given by the caller.
     */
    public void setNotifyBounds(int x, int y, int width, int height) {
        notifySprite.setPosition(x, y);
        notifySprite.setSize(width, height);
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    @Override
    public void onDraw(RenderTarget ss, GL11 gl) {
        // This view draws nothing of its own; it only sets the animated alpha on the render
        // target.
        ss.setAlpha(currentScale);
    }

    // -----------------------------------------------------------------------
    // Public members
    // -----------------------------------------------------------------------

    public void switchState(int newState, Object value) {
        // A repeated state returns here, so it causes no redraw, no menu rebuild and no log.
        if (state == newState) {
            return;
        }

        // State 0 enables everything and closes the menu and dialog. State 1 disables input and
        // builds the menu from value, which must be a TabState. State 2 shows the help button and
        // title bar. State 3 hides the icons and the indicator. State 4 turns off touch only. Any
        // other value just stores the state.
        switch (newState) {
            case 0:
                for (int i = 0; i < 4; i++) {
                    slotSprites[i].setVisible(true);
                    slotSprites[i].setEnabledState(true);
                    slotLabels[i].setVisible(true);
                    slotLabels[i].setEnabled(true);
                }

                for (int i = 0; i < 4; i++) {
                    slotIcons[i].setVisible(true);
                    slotIcons[i].setEnabled(true);
                    slotBadges[i].setVisible(true);
                    slotBadges[i].setEnabled(true);
                }

                if (optionMenu != null) {
                    optionMenu.dismiss();
                }

                helpButton.setVisible(false);
                helpButton.setEnabled(false);
                titleBar.setEnabled(false);
                titleBar.setVisible(false);
                notifySprite.setActive(false);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                headerSprite.setEnabledState(true);
                // The panels get their active look back from the saved flags instead of simply
                // being enabled.
                closeButton.applyActive(closeEnabled, true);
                menuToggle.applyActive(closeEnabled, true);
                sortPanel.applyActive(sortEnabled, true);
                sortIcon.applyActive(sortEnabled, true);
                sortBackground.applyActive(sortEnabled, true);
                mainPanel.applyActive(expanded, true);
                expandedPanel.applyActive(expanded, true);
                collapsedPanel.applyActive(collapsed, true);
                // Applies the main panel's click handler again for the current expanded value.
                setExpanded(expanded);
                break;
            case 1:
                for (int i = 0; i < 4; i++) {
                    slotSprites[i].setVisible(true);
                    slotSprites[i].setEnabledState(false);
                    slotLabels[i].setVisible(true);
                    slotLabels[i].setEnabled(false);
                }

                for (int i = 0; i < 4; i++) {
                    slotIcons[i].setVisible(true);
                    slotIcons[i].setEnabled(false);
                    slotBadges[i].setVisible(true);
                    slotBadges[i].setEnabled(false);
                }

                this.buildOptionMenu((TabState) value);

                helpButton.setVisible(false);
                helpButton.setEnabled(false);
                titleBar.setEnabled(false);
                titleBar.setVisible(false);
                notifySprite.setActive(false);

                headerSprite.setEnabledState(false);
                closeButton.setEnabled(false);
                menuToggle.setEnabled(false);
                sortPanel.setEnabled(false);
                sortIcon.setEnabled(false);
                sortBackground.setEnabled(false);
                mainPanel.setEnabled(false);
                expandedPanel.setEnabled(false);
                collapsedPanel.applyActive(collapsed, false);
                break;
            case 2:
                for (int i = 0; i < 4; i++) {
                    slotSprites[i].setVisible(true);
                    slotSprites[i].setEnabledState(false);
                    slotLabels[i].setVisible(true);
                    slotLabels[i].setEnabled(false);
                }

                for (int i = 0; i < 4; i++) {
                    slotIcons[i].setVisible(true);
                    slotIcons[i].setEnabled(false);
                    slotBadges[i].setVisible(true);
                    slotBadges[i].setEnabled(false);
                }

                if (optionMenu != null) {
                    optionMenu.dismiss();
                }

                headerSprite.setEnabledState(false);
                helpButton.setVisible(true);
                helpButton.setEnabled(true);
                titleBar.setEnabled(true);
                titleBar.setVisible(true);
                break;
            case 3:
                for (int i = 0; i < 4; i++) {
                    slotSprites[i].setVisible(true);
                    slotSprites[i].setEnabledState(false);
                    slotLabels[i].setVisible(true);
                    slotLabels[i].setEnabled(false);
                }

                for (int i = 0; i < 4; i++) {
                    slotIcons[i].setVisible(false);
                    slotIcons[i].setEnabled(false);
                    slotBadges[i].setVisible(false);
                    slotBadges[i].setEnabled(false);
                }

                if (optionMenu != null) {
                    optionMenu.dismiss();
                }

                helpButton.setVisible(false);
                helpButton.setEnabled(false);
                titleBar.setEnabled(false);
                titleBar.setVisible(false);
                notifySprite.setVisible(false);
                break;
            // This state uses setInputEnabled and setTouchEnabled instead of the enabled flags, so
            // each view's enabled look stays as it was.
            case STATE_MENU:
                for (int i = 0; i < 4; i++) {
                    slotSprites[i].setVisible(true);
                    slotSprites[i].setInputEnabled(false);
                    slotLabels[i].setVisible(true);
                    slotLabels[i].setTouchEnabled(false);
                }

                for (int i = 0; i < 4; i++) {
                    slotIcons[i].setVisible(true);
                    slotIcons[i].setTouchEnabled(false);
                    slotBadges[i].setVisible(true);
                    slotBadges[i].setTouchEnabled(false);
                }

                if (optionMenu != null) {
                    optionMenu.dismiss();
                }

                helpButton.setVisible(false);
                helpButton.setEnabled(false);
                titleBar.setEnabled(false);
                titleBar.setVisible(false);
                notifySprite.setVisible(false);
                break;
            default:
                break;
        }

        requestRedraw();

        // The state is stored only after the switch, so code run during the switch still sees the
        // old state from getState.
        state = newState;

        Logger.logInfo(TAG, "Overlay switch to State:",
                newState);
    }

    public void refreshSlot(int slot) {
        // Slots of 4 or more are ignored.
        if (slot >= 4) {
            return;
        }
        slotSprites[slot].requestRedraw();
    }

    /**
     * Forwards to DeskApp.showDialog unchanged.
     */
    public void showDialog2(String title, String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnDismissListener dismissListener) {
        ((DeskApp) context).showDialog(title, message, positiveListener, negativeListener, dismissListener);
    }

    /**
     * True only after switchState(2) has shown the help button, until a later switchState to 0, 1,
     * 3 or 4 hides it.
     */
    public boolean isWidgetShown() {
        if (helpButton != null) {
            return helpButton.isVisible();
        }
        return false;
    }

    /**
     * A slot of 0 or more is stored and only that tab is pressed; SLOT_INVALID clears sort and
     * expansion; other negative values are ignored. Example: selectSlot(1, true) enables sort and
     * expands the panel, while selectSlot(2, true) expands it with sort off.
     */
    public void selectSlot(int slot, boolean propagate) {
        if (slot >= 0) {
            selectedSlot = slot;
        } else if (slot == SLOT_INVALID) {

            sortEnabled = false;
            expanded = false;
            updateSortPanel(false);

            setExpanded(expanded);
            return;
        } else {
            return;
        }

        for (int i = 0; i < 4; i++) {
            slotSprites[i].setPressed(i == slot, false);
        }

        // Without propagate only the pressed looks change, and the panels stay as they were.
        if (!propagate) {
            return;
        }

        expanded = true;
        if (slot == SLOT_FIRST) {
            sortEnabled = true;
        } else {
            sortEnabled = false;
        }

        updateSortPanel(sortEnabled);

        setExpanded(expanded);
    }

    /**
     * Dismisses and drops the menu and the handler reference, so a pending rebuild or delayed
     * dismiss finds nothing to act on.
     */
    public void onDestroy() {
        Logger.logInfo(TAG, "onDestroy");
        if (optionMenu != null) {
            optionMenu.dismiss();
            optionMenu = null;
        }
        mainHandler = null;
    }

    /**
     * Slot 2's badge uses iconIds[4] when an update download is pending or when unassigned info
     * exists. A check that throws is logged and adds nothing. Example: the download check throws
     * and the count is 3, so the badge is still shown.
     */
    public void updateBadges() {
        SoftwareUpdateStore softUpdateManager = new SoftwareUpdateStore(context);
        boolean showBadge = false;
        try {
            showBadge = softUpdateManager.hasPendingDownload();
        } catch (Exception e) {
            Logger.logError(TAG, "failed to check whether has change icon : ", e);
        }

        try {
            int unreadCount = InfoDao.countUnassigned(context);
            if (unreadCount > 0) {
                showBadge = true;
            }
        } catch (Exception e) {
            Logger.logError(TAG, "failed to get unread count : ", e);
        }

        if (showBadge) {
            slotBadges[2].setImages( iconIds[4], iconIds[4]);
            slotBadges[2].reloadImages();
        } else {
            slotBadges[2].setImages( iconIds[2], iconIds[2]);
            slotBadges[2].reloadImages();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events are never consumed here.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onResume() {

        // Reloads icon images and refreshes tab textures, skipping entries not yet created.
        for (int i = 0; i < slotIcons.length; i++) {
            if (slotIcons[i] != null) {
                slotIcons[i].reloadImages();
            }
        }
        for (int i = 0; i < 4; i++) {
            if (slotSprites[i] != null) {
                slotSprites[i].refreshTexture();
            }
        }
    }

    /**
     * The all-disable flag is set and the icons are locked before the message is posted, so other
     * taps that check the flag are ignored until it is cleared elsewhere; refreshAll unlocks the
     * icons. arg1 carries the code to DeskApp.appStart.
     */
    protected void notifyAppClick(final int event) {
        Logger.logInfo(TAG, "app onclick mIsAllDisable is ture!");
        ((DeskApp) context).setAllDisable(true);
        setIconsEnabled(true);
        Message msg = new Message();
        msg.arg1 = event;
        uiHandler.sendMessage(msg);
    }

    public void setFocused(boolean hasFocus) {
        // Only gates the idle hide in onUpdate.
        active = hasFocus;
    }

    public void resetState() {
        // Goes back to state 0, which re-enables the slots and closes the menu and dialog.
        switchState(0, null);
    }

    public void setTransitionFlag(boolean cond) {
        // The flag is stored so that switchState(0) can apply it again later.
        closeEnabled = cond;
        updateCloseButton(cond);
    }

    /**
     * Forwards to DeskApp.closeDialog.
     */
    public void closeDialog2() {
        ((DeskApp) context).closeDialog();
    }

    public float getScale() {
        // Returns the target, so the value changes at once, even while the fade is still running.
        return targetScale;
    }

    @Override
    public boolean onUpdate(RenderTarget ss, float deltaTime) {
        float targetScale = this.targetScale;
        // Fading in runs four times faster than fading out.
        float speed = targetScale == 1.00f ? 4.00f : 1.00f;
        this.currentScale = (AnimationUtils2.interpolateFrame(currentScale, targetScale, deltaTime
                * speed));
        // Records whether the timer was at 0 before this frame, so the first idle frame alone does
        // not keep updates going.
        boolean cond0 = (this.elapsedTime == 0.00f);
        // hide the overlay once it has stayed idle for 5 seconds
        if (active
                && (this.targetScale == 1)
                && state != 1
                && (this.elapsedTime += deltaTime) > (5.00f)) {
            this.setScale(0.00f);
        }

        // Requests another update while the fade is still running, or while the idle timer is
        // counting below 5 s.
        return currentScale != this.targetScale
                || elapsedTime < (5.00f) && !cond0;
    }

    public ScrollIndicatorView getNotifySprite() {
        return notifySprite;
    }

    public int getState() {
        return state;
    }

    public void resetSlot(int slot) {
        // Stores the slot and sets directMode, so icon 1 sends its own index.
        directMode = true;
        selectedSlot = slot;
    }

    public void setSlotFromApp(int slot) {
        // Stores the slot and clears directMode, so icon 1 then sends -1.
        selectedSlot = slot;
        directMode = false;
    }

    @Override
    public void registerTo(RenderTarget target,
            RenderTarget.DisplayEvent queue) {
        // This view goes on both lists first, then each child is added in turn. The engine
        // reference saved at the end lets setScale request a render.
        queue.drawList.add(this);
        queue.updateList.add(this);

        headerSprite.registerTo(target, queue);
        closeButton.registerTo(target, queue);
        menuToggle.registerTo(target, queue);
        mainPanel.registerTo(target, queue);
        expandedPanel.registerTo(target, queue);
        collapsedPanel.registerTo(target, queue);
        arrowUpIcon.registerTo(target, queue);
        arrowDownIcon.registerTo(target, queue);
        sortPanel.registerTo(target, queue);
        sortIcon.registerTo(target, queue);
        sortBackground.registerTo(target, queue);
        for (int i = 0; i < 4; i++) {
            slotSprites[i].registerTo(target, queue);
            slotLabels[i].registerTo(target, queue);
        }

        for (int i = 0; i < 4; i++) {
            slotIcons[i].registerTo(target, queue);
            slotBadges[i].registerTo(target, queue);
        }

        titleBar.registerTo(target, queue);
        helpButton.registerTo(target, queue);
        notifySprite.registerTo(target, queue);
        engine = target;
    }

    public void refreshAll() {
        // Applies the sort key stored in ContentsSortManager again when it has changed, passing it
        // on to the tab group.
        if ( sortOrder != ContentsSortManager.getInstance(context).getSortKey() ) {
            selectSortOrder(ContentsSortManager.getInstance(context).getSortKey(), true);
        }
        // Undoes notifyAppClick's lock, clears icon highlights and reloads the badges, the header
        // and the close button.
        for (int i = 0; i < 4; i++) {
            slotIcons[i].setVisible(true);
            slotIcons[i].setEnabled(true);
            slotIcons[i].setLocked(false);
            slotIcons[i].clearHighlight();
            slotBadges[i].reloadImages();
            headerSprite.refreshTexture();
            closeButton.reloadImages();
        }
    }

    @Override
    protected void onLayoutChanged() {
        if (optionMenu != null) {
            // The rebuild is posted to mainHandler instead of being run inline, so it runs on that
            // handler's thread.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    optionMenu.rebuild();
                }
            });
        }

        LayoutScale pcl = LayoutScale.getInstance();
        // Both calls run again so that sizes and click handlers use the new LayoutScale values.
        layoutPanels();
        layoutIcons();

        int width1 = LayoutScale.getInstance().getTabWidth();
        int height1 = LayoutScale.getInstance().getTabHeight();
        DisplaySize size = LayoutScale.getInstance().getTabLabelSize();
        for (int i = 0; i < 4; i++) {
            slotSprites[i].setPosition(pcl.getTabX(i) , pcl.getTabY(i));
            // Labels are centred on their tab with integer division. Example: tabX 240, tabWidth
            // 120 and label width 80 give x 260, and tabHeight 60 with label height 40 gives y 10.
            int x = (pcl.getTabX(i))
                    + (((pcl.getTabWidth()) - ((int) size.getWidth())) / 2);
            slotLabels[i].setPosition(x,
                    (((height1) - ((int) size.getHeight())) / 2));
            slotSprites[i].setSize(width1, height1);
            slotLabels[i].setSize(size.getWidth(), size.getHeight());
            slotSprites[i].setTextures(rectLeft[i], rectBottom[i], rectTop[i], rectRight[i]);
            slotLabels[i]
                    .setImages( slotColors[i] , slotColors[i] );
        }

        int fitWidth0 = LayoutScale.getInstance().getIconWidth();
        int fitHeight0 = LayoutScale.getInstance().getBadgeWidth();

        for (int i = 0; i < 4; i++) {
            // Icon 0 sits at x 0, with its badge centred vertically: iconY + (iconHeight -
            // badgeHeight) / 2.
            if (i == 0) {
                slotIcons[i].setPosition(i + 0.00f,  pcl.getIconY(i));
                int fitWidth1 = LayoutScale.getInstance().getIconHeight();
                DisplaySize fitSize2 = LayoutScale.getInstance().getFirstBadgeSize();
                slotBadges[i]
                        .setPosition(i + 0.00f,  pcl.getIconY(i)
                                + ((((fitWidth1) - (fitSize2.getHeight())) / 2.00f))
                         );
            } else if ((i > 3) && (AppConstants.getDefaultFlag() == 1)) {
                int iconX = pcl.getIconX(i - 1);
                slotIcons[i].setPosition(iconX,  pcl.getIconY(i - 1));
                slotBadges[i]
                        .setPosition(iconX + (((fitWidth0) - (fitHeight0)) / 2),  pcl
                                .getBadgeY(i - 1));
            } else {
                // Badges of icons 1 to 3 are centred horizontally: iconX + (iconWidth -
                // badgeWidth) / 2, at getBadgeY.
                int x = pcl.getIconX(i);
                slotIcons[i].setPosition(pcl.getIconX(i),  pcl.getIconY(i));
                slotBadges[i].setPosition(x + (((fitWidth0) - (fitHeight0)) / 2), pcl
                        .getBadgeY(i));
            }
        }

        notifySprite.setPosition(pcl.getNotifyX(),  pcl.getNotifyY());

        helpButton.setSize(LayoutScale.getInstance().getHelpWidth(), LayoutScale.getInstance().getTitleHeight());
        titleBar.setSize(LayoutScale.getInstance().getScreenWidth(), LayoutScale.getInstance().getTitleHeight());
        helpButton.setPosition(pcl.getHelpX() , pcl.getTitleY());
        titleBar.setPosition(0.00f, pcl.getTitleY());

        // Applies the main panel's click handler and images again for the current mode.
        setExpanded(expanded ? true : false);
        updateArrowIcons();
    }

    // -----------------------------------------------------------------------
    // Public members
    // -----------------------------------------------------------------------

    public void setScale(float scale) {
        // A render is requested only when the target changes and after registerTo has set engine.
        // Every setScale(1) resets the idle timer, so calling it again keeps the overlay shown.
        float prev = targetScale;
        targetScale = scale;

        if (prev != targetScale && engine != null) {
            engine.requestRender();
        }

        if (targetScale == 1) {
            elapsedTime = 0;
        }
    }

    /**
     * Example: setArrowIcons(0, 5) hides the up arrow and shows the down arrow, and
     * setArrowIcons(-1, 0) leaves up unchanged and hides down.
     */
    public void setArrowIcons(int up, int down) {
        if (up != ARROW_NONE) {
            if (up == ARROW_OFF) {
                arrowUpIcon.setVisible(false);
                arrowUpVisible = false;
            } else {
                arrowUpIcon.setVisible(true);
                arrowUpVisible = true;
            }
        }
        if (down != ARROW_NONE) {
            if (down == ARROW_OFF) {
                arrowDownIcon.setVisible(false);
                arrowDownVisible = false;
            } else {
                arrowDownIcon.setVisible(true);
                arrowDownVisible = true;
            }
        }

        requestRedraw();
        Logger.logInfo(TAG, "setArrowIcon -> Up = "
                + arrowUpVisible + ", Down = "
                + arrowDownVisible);
    }

    public void setOverlayFlag2(boolean cond) {
        overlayFlags[2] = cond;
    }

    /**
     * When expanded, a main-panel tap sends MENU_CODE_SHARE (7) unless all input is disabled. When
     * collapsed, a tap calls goBack on DeskApp's render view. The main panel is made active in
     * both branches.
     */
    public void setExpanded(boolean cond) {
        if (cond == true) {
            mainPanel.setImages( ResourceIds.DrawableIds.main_panel , ResourceIds.DrawableIds.main_panel_pressed);
            mainPanel.applyActive(cond, true);
            mainPanel.setOnClick(new Runnable() {

                @Override
                public void run() {
                    if (!((DeskApp) context).getAllDisable()) {
                        notifyAppClick(MENU_CODE_SHARE);
                    }
                }
            });
            expandedPanel.setVisible(true);
            collapsedPanel.setVisible(false);
            expanded = true;
            collapsed = false;
        } else {
            collapsedPanel.setImages( ResourceIds.DrawableIds.collapsed_panel , ResourceIds.DrawableIds.collapsed_panel_pressed);
            mainPanel.applyActive(cond ? false : true, true);
            mainPanel.setOnClick(new Runnable() {

                @Override
                public void run() {
                    ((DeskApp) context).mRenderView.goBack();
                }
            });
            expandedPanel.setVisible(false);
            collapsedPanel.setVisible(true);
            expanded = false;
            collapsed = true;
        }
    }

    public void setOverlayFlag3(boolean cond) {
        overlayFlags[3] = cond;
    }

    public void setOverlayFlag0(boolean cond) {
        overlayFlags[0] = cond;
    }

    /**
     * Returns the same indicator as getNotifySprite.
     */
    public ScrollIndicatorView getScrollIndicator() {
        return notifySprite;
    }

    /**
     * This method and the ones below only forward to other members under different names.
     */
    public void setMenuVisible(boolean visible) {
        setNotifyVisible(visible);
    }

    public void setScrollIndicators(int up, int down) {
        setArrowIcons(up, down);
    }

    public void setViewSize(float width, float height) {
        setSize(width, height);
    }

    public void panTo(float width, float height) {
        setSize(width, height);
    }

    public void setDirty(boolean hasFocus) {
        setFocused(hasFocus);
    }

    /**
     * setMargins and setPadding both set the scroll indicator's bounds, not any spacing.
     */
    public void setMargins(int x, int y, int width, int height) {
        setNotifyBounds(x, y, width, height);
    }

    public void setPadding(int x, int y, int width, int height) {
        setNotifyBounds(x, y, width, height);
    }
}
