/*
 * Shows a paged option menu that slides up from the bottom of an activity in its own window, with
 * a row of page dots and previous and next arrows. The outer class keeps the model: slotOccupied
 * flags and the items map, both keyed by the flat index sheet * ITEMS_PER_SHEET + slot, plus the
 * selected, restore and pending sheet indices. OptionMenuView turns that model into sheets of item
 * views inside an OptionMenuScrollView. DecorView is the window that is added to and removed from
 * the WindowManager; it handles keys and touches, dismisses on gestures and passes touches in
 * registered areas on to the activity. Callers build items with createItem, place them with
 * addItem, then show with openSheet, showMiddleSheet or restoreSheet.
 */
package jp.co.welrirel.uiparts.optionmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.DeviceDisplayUtil;

public class OptionMenu
{
    private static final String TAG = "OptionMenu";
    /**
     * state starts as STATE_HIDDEN, showSheet moves it to STATE_SHOWN and DecorView.dismiss moves
     * it back; show, dismiss, restore and touch interception all branch on it.
     */
    private static final int STATE_SHOWN = 1;
    private static final int STATE_HIDDEN = 2;
    /**
     * Together MAX_SHEETS and ITEMS_PER_SHEET size slotOccupied to 50 flags, which also caps what
     * countSheets can report at 10 sheets.
     */
    private static final int MAX_SHEETS = 10;
    private static final int ITEMS_PER_SHEET = 5;
    /**
     * addItem rejects any slot above this value.
     */
    private static final int MAX_ORDER = 5;
    /**
     * DecorView.dispatchTouchEvent picks BAR_HEIGHT_TALL when its own height is exactly
     * TALL_HEIGHT pixels and BAR_HEIGHT_DEFAULT otherwise, storing the choice in bottomBarHeight.
     */
    private static final int TALL_HEIGHT = 203;
    private static final int BAR_HEIGHT_DEFAULT = 28;
    private static final int BAR_HEIGHT_TALL = 38;

    private Context context = null;
    private OptionMenuView menuView = null;
    private int animStyle = 0;
    private OnItemSelectListener itemSelectListener = null;
    private OnVisibilityChangeListener visibilityListener = null;
    private DecorView decorView = null;

    /**
     * Sheet currently shown or last scrolled to, -1 before anything is shown; the scroll listener,
     * showSheet and removeItemById all write it.
     */
    private int selectedIndex = -1;
    /**
     * Sheet that restoreSheet reopens; DecorView.dismiss copies selectedIndex here unless
     * skipRestore is set, and -1 means open the middle sheet instead.
     */
    private int restoreIndex = -1;
    /**
     * Set only by setPendingSheet; when not -1 it replaces the computed middle sheet in
     * getMiddleSheet.
     */
    private int pendingSheet = -1;
    /**
     * Cached result of countSheets, -1 until first computed; arrow and dot code read this cache
     * instead of recounting, so it must be refreshed before they run.
     */
    private int sheetCount = -1;

    private LayoutInflater inflater = null;

    /**
     * One flag per flat index, 1 when an item is placed there. The same array is handed to every
     * MenuSheet through init, so sheets and menu share it.
     */
    private int[] slotOccupied = new int[ITEMS_PER_SHEET * MAX_SHEETS];
    /**
     * Keyed by the same flat index, e.g. sheet 2 slot 3 is key 13. HashMap iteration order is not
     * key order, which is why the setters search by item id.
     */
    private HashMap<Integer, OptionMenuItem> items = new HashMap<Integer, OptionMenuItem>();
    private int state = STATE_HIDDEN;
    /**
     * Set by resetRestoreSheet while shown so that the next dismiss leaves the cleared
     * restoreIndex alone; dismiss sets it back to false.
     */
    private boolean skipRestore = false;
    private boolean enabled = true;
    /**
     * While true, DecorView.onInterceptTouchEvent claims every touch, so the menu's children
     * receive none.
     */
    private boolean locked = false;
    /**
     * Written by updateIndicator: true when there are one or fewer sheets. It selects the
     * single-sheet background and widens the touch-forwarding and interception rules in DecorView.
     */
    private boolean singleSheet = false;
    private int bottomBarHeight = BAR_HEIGHT_DEFAULT;
    /**
     * Rectangles in the activity window's coordinates; a touch that starts inside one is forwarded
     * to the activity. Null turns forwarding off.
     */
    private Rect[] touchAreas = null;

    private int itemStyle;
    private int dotLayoutId;
    private int menuLayoutId;
    private int sheetLayoutId;
    private int dotSelectedRes;
    private int dotNormalRes;
    private int backgroundRes;
    private int singleBackgroundRes;
    /**
     * Orientation at the last height measurement; showSheet compares it with the current one and
     * rebuilds on a change.
     */
    private int orientation;
    /**
     * Usable window height in pixels, used by DecorView to convert its touch coordinates into
     * activity coordinates.
     */
    private int availableHeight;

    /**
     * Uses the default background drawables from ResourceIds for both the multi-sheet and
     * single-sheet look.
     */
    public OptionMenu(Context context, int itemStyle, int dotLayout, int menuLayout, int sheetLayout,
            int dotSelected, int dotNormal, int animStyleId)
    {
        this(context, itemStyle, dotLayout, menuLayout, sheetLayout, dotSelected, dotNormal, animStyleId,
                ResourceIds.DrawableIds.optionMenuBackground, ResourceIds.DrawableIds.optionMenuSingleBackground);
    }

    public OptionMenu(Context context, int itemStyle, int dotLayout, int menuLayout, int sheetLayout,
            int dotSelected, int dotNormal, int animStyleId,
            int backgroundDrawable, int singleBackgroundDrawable)
    {
        this.itemStyle = itemStyle;
        this.dotLayoutId = dotLayout;
        this.menuLayoutId = menuLayout;
        this.sheetLayoutId = sheetLayout;
        this.dotSelectedRes = dotSelected;
        this.dotNormalRes = dotNormal;
        this.animStyle = animStyleId;
        this.backgroundRes = backgroundDrawable;
        this.singleBackgroundRes = singleBackgroundDrawable;
        this.context = context;
        // The view is built only after the layout and drawable ids are stored, because the
        // OptionMenuView constructor inflates menuLayoutId.
        menuView = new OptionMenuView(this.context);
        orientation = this.context.getResources().getConfiguration().orientation;
        if (context instanceof Activity)
        {
            // Below API 35 the height comes from the activity window's visible display frame; from
            // 35 on it is the decor view's height minus its top and bottom padding, which is 0
            // before that view has been laid out.
            if (Build.VERSION.SDK_INT < 35)
            {
                Rect windowFrame = new Rect();
                ((Activity) this.context).getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(windowFrame);
                availableHeight = windowFrame.bottom - windowFrame.top;
            }
            else
            {
                View decor = ((Activity) context).getWindow().getDecorView();
                availableHeight = decor.getHeight() - decor.getPaddingTop() - decor.getPaddingBottom();
            }
        }
        else
        {
            // A non-activity context falls back to the full display height.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            availableHeight = metrics.heightPixels;
        }
    }

    /**
     * Returns pendingSheet when set; otherwise counts the sheets, refreshing sheetCount, and picks
     * the middle, rounding down for an even count. Example: 4 sheets gives (4 - 1) / 2 = 1, 5
     * sheets gives 5 / 2 = 2, and 0 sheets gives (0 - 1) / 2 = 0 through integer division.
     */
    private int getMiddleSheet()
    {
        int result = pendingSheet;
        if (result == -1)
        {
            sheetCount = countSheets();
            if (sheetCount % 2 == 0)
            {
                result = (sheetCount - 1) / 2;
            }
            else
            {
                result = sheetCount / 2;
            }
        }
        return result;
    }

    /**
     * Scans from the last flag downward, so the highest occupied index alone fixes the count and
     * gaps are ignored: a single item at sheet 3 slot 0 (index 15) gives 15 / 5 + 1 = 4 sheets.
     * Returns 0 when nothing is placed.
     */
    private int countSheets()
    {
        int sheets = 0;
        for (int i = slotOccupied.length - 1; i >= 0; i--)
        {
            if (slotOccupied[i] == 1)
            {
                sheets = i / ITEMS_PER_SHEET + 1;
                break;
            }
        }
        return sheets;
    }

    /**
     * Reads the secure setting navigation_mode, treating a missing value as 0, and reports true
     * only for the value 2.
     */
    private boolean isGestureNavigation()
    {
        int navigationMode = Settings.Secure.getInt(
            context.getContentResolver(),
            "navigation_mode", 0);
        return navigationMode == 2;
    }

    /**
     * Shared path behind openSheet, showMiddleSheet, restoreSheet and the arrows. It rebuilds
     * after a rotation, then quietly ignores the call when there are no items or the index is
     * outside 0 to sheetCount - 1. When hidden it jumps the scroll view without animation and adds
     * the window; when shown it scrolls with snapToScreen. The animate argument reaches
     * updateIndicator as its updateArrows flag.
     */
    private void showSheet(int sheetIndex, boolean animate)
    {
        if (context.getResources().getConfiguration().orientation != orientation)
        {
            rebuild();
            orientation = context.getResources().getConfiguration().orientation;
        }
        sheetCount = countSheets();
        if (sheetCount < 1)
            return;
        if (sheetIndex < 0 || sheetIndex > sheetCount - 1)
            return;

        // Recorded before the window appears, so a dismiss that follows stores this sheet as
        // restoreIndex.
        selectedIndex = sheetIndex;
        if (state == STATE_HIDDEN)
        {
            state = STATE_SHOWN;
            menuView.scrollView.setCurrentScreen(sheetIndex);
            // The DecorView is created at most once and reused; setVolumeStream or
            // setBackgroundColor may already have created it.
            if (decorView == null)
            {
                decorView = new DecorView(context);
                decorView.addView(menuView);
            }
            decorView.show();
        }
        else if (state == STATE_SHOWN)
        {
            menuView.scrollView.snapToScreen(sheetIndex);
        }
        menuView.updateIndicator(sheetIndex, animate);
    }

    /**
     * Places item at the given sheet and slot under id. It throws IllegalArgumentException for a
     * sheet outside 0 to MAX_SHEETS - 1, a slot outside 0 to MAX_ORDER, an occupied slot or an id
     * already in use; by then setItemId has already run on the item. Example: sheet 1 slot 2 is
     * flat index 7.
     */
    public OptionMenuItem addItem(OptionMenuItem item, int sheet, int id, int slot)
    {
        item.setItemId(id);
        int flatIndex = sheet * ITEMS_PER_SHEET + slot;
        if (sheet < 0 || sheet > MAX_SHEETS - 1)
        {
            throw new IllegalArgumentException("sheet id is less than 0 or more than max value.");
        }
        if (slot < 0 || slot > MAX_ORDER)
        {
            throw new IllegalArgumentException("order id is less than 0 or more than max value.");
        }
        if (slotOccupied[flatIndex] == 1)
        {
            throw new IllegalArgumentException(
                "item is already exist at sheet " + sheet + ", order " + slot);
        }

        // Ids must be unique across the whole menu, not only within a sheet; this is a linear scan
        // over all placed items.
        for (Map.Entry<Integer, OptionMenuItem> e : items.entrySet())
        {
            OptionMenuItem existing = e.getValue();
            if (existing != null && existing.getItemId() == id)
            {
                throw new IllegalArgumentException("the same item id has exist.");
            }
        }

        // The flag and map entry are written before menuView.addItem, because that call counts
        // sheets from slotOccupied and reads the item back from items.
        slotOccupied[flatIndex] = 1;
        items.put(flatIndex, item);
        item.setSheet(sheet);
        item.setSlot(slot);
        // Passes the current listener field, which is still null if setItemSelectListener has not
        // been called yet.
        menuView.addItem(itemSelectListener, item);
        return item;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Linear scan by id; returns null when no placed item has that id.
     */
    public OptionMenuItem findItem(int id)
    {
        for (Map.Entry<Integer, OptionMenuItem> entry : items.entrySet())
        {
            OptionMenuItem item = entry.getValue();
            if (item != null && item.getItemId() == id)
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Does nothing while hidden; otherwise DecorView.dismiss removes the window and records the
     * restore sheet.
     */
    public void dismiss()
    {
        if (state == STATE_HIDDEN)
            return;
        if (decorView == null)
        {
            decorView = new DecorView(context);
            decorView.addView(menuView);
        }
        decorView.dismiss();
    }

    protected boolean isLocked()
    {
        return locked;
    }

    /**
     * The item is linked back to this menu but not placed; it appears only after addItem.
     */
    public OptionMenuItem createItem(String text, int value)
    {
        OptionMenuItem item = new OptionMenuItem(context, itemStyle);
        item.setValue(value);
        item.setText(text);
        item.setOptionMenu(this);
        return item;
    }

    /**
     * Rebuilds every view, for example after a rotation. It measures the height again, saves the
     * four indices and skipRestore, copies the items out, clears the flags, puts a new
     * OptionMenuView into the same DecorView, and re-adds a fresh item for each old one with the
     * same sheet, id, slot, text, value and checked state. The saved values are needed because
     * removeItemById and addItem move selectedIndex and sheetCount while re-adding.
     */
    public void rebuild()
    {
        orientation = context.getResources().getConfiguration().orientation;
        if (context instanceof Activity)
        {
            if (Build.VERSION.SDK_INT < 35)
            {
                Rect windowFrame = new Rect();
                ((Activity) context).getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(windowFrame);
                availableHeight = windowFrame.bottom - windowFrame.top;
            }
            else
            {
                View decor = ((Activity) context).getWindow().getDecorView();
                availableHeight = decor.getHeight() - decor.getPaddingTop() - decor.getPaddingBottom();
            }
        }
        else
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            availableHeight = metrics.heightPixels;
        }

        int savedSelected = selectedIndex;
        int savedRestore = restoreIndex;
        int savedPending = pendingSheet;
        int savedSheetCount = sheetCount;
        boolean savedSkip = skipRestore;

        // Items are copied to a list first because the loop below removes from and adds to the
        // map, which cannot happen while iterating over it.
        Iterator<Map.Entry<Integer, OptionMenuItem>> iter = items.entrySet().iterator();
        ArrayList<OptionMenuItem> itemList = new ArrayList<OptionMenuItem>();
        while (iter.hasNext())
        {
            Map.Entry<Integer, OptionMenuItem> entry = iter.next();
            OptionMenuItem item = entry.getValue();
            itemList.add(item);
        }

        // Clearing the flags lets addItem accept each item again at its old slot; the old map
        // entries stay until removeItemById drops them one by one.
        for (int i = 0; i < slotOccupied.length; i++)
        {
            slotOccupied[i] = 0;
        }

        if (decorView == null)
        {
            decorView = new DecorView(context);
        }
        // Only the content is swapped; if the DecorView is attached, it stays attached and now
        // shows the new menuView.
        decorView.removeAllViews();
        menuView = new OptionMenuView(context);
        decorView.addView(menuView);

        for (int i = 0; i < itemList.size(); i++)
        {
            OptionMenuItem item = itemList.get(i);
            int sheet = item.getSheet();
            int id = item.getItemId();
            int slot = item.getSlot();
            String title = item.getText();
            int value = item.getValue();
            boolean checked = item.isChecked();
            OptionMenuItem newItem = createItem(title, value);
            newItem.setChecked(checked);
            // The old entry must go first, because addItem throws when the id is still present in
            // items.
            removeItemById(id);
            addItem(newItem, sheet, id, slot);
        }

        menuView.scrollView.setCurrentScreen(savedSelected);
        menuView.select(savedSelected);

        selectedIndex = savedSelected;
        restoreIndex = savedRestore;
        pendingSheet = savedPending;
        sheetCount = savedSheetCount;

        // If the saved restore sheet is past the last sheet of the restored count, fall back to
        // getMiddleSheet, which returns pendingSheet if one is set.
        if (savedRestore > sheetCount - 1)
        {
            restoreIndex = getMiddleSheet();
        }

        skipRestore = savedSkip;
    }

    /**
     * Clears the item's flag and entry, then updates the views. If the sheet count drops, trailing
     * sheets are removed: with items only on sheets 0 and 3, removing the sheet 3 item takes the
     * count from 4 to 1 and removes 3 sheets. Otherwise the slot gets a blank placeholder. The
     * selection moves to sheet 0 when it now points past the last sheet. An unknown id changes
     * nothing.
     */
    public void removeItemById(int id)
    {
        for (Map.Entry<Integer, OptionMenuItem> entry : items.entrySet())
        {
            OptionMenuItem item = entry.getValue();
            if (item.getItemId() == id)
            {
                int key = entry.getKey();
                int oldSheetCount = countSheets();
                slotOccupied[key] = 0;
                items.remove(entry.getKey());
                sheetCount = countSheets();

                if (oldSheetCount - sheetCount > 0)
                {
                    menuView.removeSheets(oldSheetCount - sheetCount);
                }
                else
                {
                    menuView.replaceSlot(item.getSheet(), item.getSlot());
                }

                if (selectedIndex > sheetCount - 1)
                {
                    selectedIndex = 0;
                    menuView.scrollView.setCurrentScreen(selectedIndex);
                }
                menuView.select(selectedIndex);
                // The loop stops right after the map was changed, so the iterator is never
                // advanced afterwards.
                break;
            }
        }
    }

    /**
     * Makes the next restoreSheet open the middle sheet. While the menu is shown, skipRestore also
     * stops the coming dismiss from copying selectedIndex back into restoreIndex.
     */
    public void resetRestoreSheet()
    {
        restoreIndex = -1;
        if (state == STATE_SHOWN)
        {
            skipRestore = true;
        }
    }

    /**
     * Used by the arrow buttons; it passes false, so this call leaves arrow visibility unchanged.
     */
    protected void scrollToSheet(int sheet)
    {
        showSheet(sheet, false);
    }

    /**
     * Accepts only an existing sheet, so items must be placed first; with no items the upper bound
     * is -1 and every value throws. Nothing in this class clears the value again.
     */
    public void setPendingSheet(int sheet)
    {
        int maxSheet = countSheets() - 1;
        if (sheet < 0 || sheet > maxSheet)
        {
            throw new IllegalArgumentException(
                "sheet id is less than 0 or more than max value.");
        }
        pendingSheet = sheet;
    }

    protected void setLocked(boolean lock)
    {
        locked = lock;
    }

    /**
     * Like the setters that follow, this changes the first item found with the id and silently
     * ignores an unknown id.
     */
    public void setItemChecked(int id, boolean checked)
    {
        for (Map.Entry<Integer, OptionMenuItem> entry : items.entrySet())
        {
            OptionMenuItem item = entry.getValue();
            if (item != null && item.getItemId() == id)
            {
                item.setChecked(checked);
                break;
            }
        }
    }

    public void setItemValue(int id, int value)
    {
        for (Map.Entry<Integer, OptionMenuItem> entry : items.entrySet())
        {
            OptionMenuItem item = entry.getValue();
            if (item != null && item.getItemId() == id)
            {
                item.updateValue(value);
                break;
            }
        }
    }

    public void setItemSecondary(int id, int subValue)
    {
        for (Map.Entry<Integer, OptionMenuItem> entry : items.entrySet())
        {
            OptionMenuItem item = entry.getValue();
            if (item != null && item.getItemId() == id)
            {
                item.setSecondary(subValue);
                break;
            }
        }
    }

    /** A disabled item stays in its slot, greyed, and reports no tap. */
    public void setItemEnabled(int id, boolean enabled)
    {
        OptionMenuItem item = findItem(id);
        if (item != null)
        {
            item.setEnabled(enabled);
        }
    }

    /** A hidden item keeps its slot empty, so the other items keep their places. */
    public void setItemVisible(int id, boolean visible)
    {
        OptionMenuItem item = findItem(id);
        if (item != null)
        {
            item.setVisible(visible);
        }
    }

    public void setItemTitle(int id, String title)
    {
        for (Map.Entry<Integer, OptionMenuItem> entry : items.entrySet())
        {
            OptionMenuItem item = entry.getValue();
            if (item != null && item.getItemId() == id)
            {
                item.setTitle(title);
                break;
            }
        }
    }

    /**
     * Stored for items added later and also pushed to every item already placed, so the order of
     * this call and addItem does not matter.
     */
    public void setItemSelectListener(OnItemSelectListener l)
    {
        itemSelectListener = l;
        if (items != null && items.size() >= 1)
        {
            for (Map.Entry<Integer, OptionMenuItem> entry : items.entrySet())
            {
                entry.getValue().setOnItemSelectListener(l);
            }
        }
    }

    /**
     * onShow runs after the window is added and onHide after it is removed.
     */
    public void setVisibilityListener(OnVisibilityChangeListener l)
    {
        visibilityListener = l;
    }

    /**
     * The array is kept as passed; DecorView tests touches against it on every event.
     */
    public void setTouchAreas(Rect[] areas)
    {
        touchAreas = areas;
    }

    /**
     * Creates the DecorView if needed, so the setting is in place before the first show.
     */
    public final void setVolumeStream(int streamType)
    {
        if (decorView == null)
        {
            decorView = new DecorView(context);
            decorView.addView(menuView);
        }
        decorView.setVolumeControlStream(streamType);
    }

    /**
     * Opens pendingSheet if set, otherwise the middle sheet, with arrows updated.
     */
    public void showMiddleSheet()
    {
        selectedIndex = getMiddleSheet();
        openSheet(selectedIndex);
    }

    public void openSheet(int sheet)
    {
        showSheet(sheet, true);
    }

    /**
     * Ignored while shown. Reopens the sheet recorded at the last dismiss, or the middle sheet
     * when none is recorded or resetRestoreSheet cleared it.
     */
    public void restoreSheet()
    {
        if (state == STATE_SHOWN)
            return;
        if (restoreIndex == -1)
        {
            showMiddleSheet();
        }
        else
        {
            openSheet(restoreIndex);
            selectedIndex = restoreIndex;
        }
    }

    /**
     * Receives the id that was given to addItem for the chosen item.
     */
    public static interface OnItemSelectListener
    {
        void onItemSelected(int itemId);
    }

    public static interface OnVisibilityChangeListener
    {
        void onShow();
        void onHide();
    }

    /** The select listener as the screens name it. */
    public static interface ItemSelectListener extends OnItemSelectListener
    {
    }

    /** The visibility listener as the screens name it. */
    public static interface VisibilityListener extends OnVisibilityChangeListener
    {
    }

    /**
     * Inflates menuLayoutId into itself and finds its parts by child position, so the layout must
     * keep this shape: under the root's first child, index 0 is the dot row, 1 a container whose
     * first child is the scroll view, and 2 and 3 the arrow containers, each holding a label at 0
     * and the arrow image at 1.
     */
    protected class OptionMenuView extends LinearLayout
    {
        private OptionMenuScrollView scrollView = null;
        private LinearLayout dotRow = null;
        private ImageView prevArrow = null;
        private ImageView nextArrow = null;

        public OptionMenuView(final Context context)
        {
            super(context);
            // This sets the outer class's inflater, which addItem, updateIndicator and the other
            // view methods use afterwards.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View inflatedRoot = inflater.inflate(menuLayoutId, (ViewGroup) this);
            ViewGroup layout = (ViewGroup) ((ViewGroup) inflatedRoot).getChildAt(0);

            ViewGroup textLayout = (ViewGroup) layout.getChildAt(1);
            scrollView = (OptionMenuScrollView) textLayout.getChildAt(0);
            dotRow = (LinearLayout) layout.getChildAt(0);
            prevArrow = (ImageView) ((ViewGroup) layout.getChildAt(2)).getChildAt(1);
            nextArrow = (ImageView) ((ViewGroup) layout.getChildAt(3)).getChildAt(1);

            // the labels beside the arrows swallow touches
            ((TextView) ((ViewGroup) layout.getChildAt(2)).getChildAt(0))
                .setOnTouchListener(new OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
            ((TextView) ((ViewGroup) layout.getChildAt(3)).getChildAt(0))
                .setOnTouchListener(new OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });

            // When a scroll settles, the sheet it landed on becomes selectedIndex and the dots
            // follow; when a scroll starts, the arrows are set for its target sheet.
            scrollView.setOnScrollFinishListener(new OptionMenuScrollView.OnScrollFinishListener()
            {
                public void onScrollFinish(int sheet)
                {
                    selectedIndex = sheet;
                    menuView.updateIndicator(selectedIndex, false);
                }

                public void onScrollStart(int sheet)
                {
                    setArrowVisable(sheet);
                }
            });

            // Taps during a running scroll are ignored, so a quick second tap does not act on a
            // stale selectedIndex. A target before sheet 0 or past the last sheet is dropped by
            // showSheet.
            prevArrow.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (scrollView.isScrollFinished())
                    {
                        scrollToSheet(selectedIndex - 1);
                    }
                }
            });

            nextArrow.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (scrollView.isScrollFinished())
                    {
                        scrollToSheet(selectedIndex + 1);
                    }
                }
            });
        }

        /**
         * Hides both arrows when there are one or fewer sheets; otherwise prev shows from sheet 1
         * on and next up to the second-to-last sheet. With 3 sheets on sheet 2, prev is visible
         * and next hidden. INVISIBLE keeps the arrows' space in the layout.
         */
        private void setArrowVisable(int sheet)
        {
            if (sheetCount <= 1)
            {
                prevArrow.setVisibility(View.INVISIBLE);
                nextArrow.setVisibility(View.INVISIBLE);
            }
            else
            {
                if (sheet > 0)
                {
                    prevArrow.setVisibility(View.VISIBLE);
                }
                else
                {
                    prevArrow.setVisibility(View.INVISIBLE);
                }
                if (sheet < sheetCount - 1)
                {
                    nextArrow.setVisibility(View.VISIBLE);
                }
                else
                {
                    nextArrow.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Runs after the model already holds the item. If the item's sheet does not exist yet,
         * empty sheets are appended up to it, each initialised with its index and the shared flags
         * and map, and the dots are refreshed: with one sheet and an item on sheet 2, sheets 1 and
         * 2 are appended. Otherwise the view at that slot is replaced by the item's own view.
         */
        public void addItem(OnItemSelectListener listener, OptionMenuItem newItem)
        {
            sheetCount = countSheets();
            if (sheetCount < 1)
                return;

            // Fallback when no scroll view was found: a detached copy of the menu layout is
            // inflated just to get one.
            if (scrollView == null)
            {
                View root = inflater.inflate(menuLayoutId, null);
                scrollView = (OptionMenuScrollView) ((ViewGroup) ((ViewGroup) root).getChildAt(1))
                    .getChildAt(0);
            }

            int targetSheet = newItem.getSheet();
            int targetSlot = newItem.getSlot();
            int currentSheets = scrollView.getChildCount();

            if (newItem.getSheet() > currentSheets - 1)
            {
                for (int i = 0; i < newItem.getSheet() - currentSheets + 1; i++)
                {
                    MenuSheet sheetView = (MenuSheet) inflater.inflate(sheetLayoutId, null);
                    sheetView.init(scrollView.getChildCount(),
                        listener, slotOccupied, items, itemStyle);
                    scrollView.addView(sheetView);
                }

                if (selectedIndex == -1)
                {
                    menuView.select(0);
                }
                else if (selectedIndex > -1)
                {
                    menuView.select(selectedIndex);
                }
            }
            else
            {
                MenuSheet sheetView = (MenuSheet) scrollView.getChildAt(targetSheet);
                sheetView.removeViewAt(targetSlot);

                // Reads the entry that the outer addItem has just written for this flat index.
                OptionMenuItem existing = items.get(targetSheet * ITEMS_PER_SHEET + targetSlot);
                if (itemSelectListener != null)
                {
                    existing.setOnItemSelectListener(itemSelectListener);
                }

                View itemView = existing.view;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                itemView.setLayoutParams(params);
                sheetView.addView(itemView, targetSlot);
            }
        }

        /**
         * Puts a blank placeholder with id -1, no listener, no text and no check mark into the
         * slot, so the other items keep their positions. A sheet or slot outside the current
         * children is ignored.
         */
        public void replaceSlot(int sheet, int slot)
        {
            if (scrollView == null)
            {
                View root = inflater.inflate(menuLayoutId, null);
                scrollView = (OptionMenuScrollView) ((ViewGroup) ((ViewGroup) root).getChildAt(1))
                    .getChildAt(0);
            }

            if (sheet >= 0 && sheet <= scrollView.getChildCount() - 1
                && slot >= 0 && slot <= 4)
            {
                MenuSheet sheetView = (MenuSheet) scrollView.getChildAt(sheet);
                if (sheetView == null)
                    return;
                if (slot > sheetView.getChildCount() - 1)
                    return;

                sheetView.removeViewAt(slot);
                OptionMenuItem placeholder = new OptionMenuItem(context, itemStyle);
                placeholder.setItemId(-1);
                placeholder.setOnItemSelectListener(null);
                placeholder.setText("");
                placeholder.setChecked(false);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
                placeholder.view.setLayoutParams(params);
                sheetView.addView(placeholder.view, slot);
            }
        }

        /**
         * Removes count sheets from the end, clearing each sheet's children before removing the
         * sheet itself.
         */
        public void removeSheets(int count)
        {
            if (scrollView == null)
            {
                View root = inflater.inflate(menuLayoutId, null);
                scrollView = (OptionMenuScrollView) ((ViewGroup) ((ViewGroup) root).getChildAt(1))
                    .getChildAt(0);
            }

            for (int i = 0; i < count; i++)
            {
                int childCount = scrollView.getChildCount();
                MenuSheet sheetView = (MenuSheet) scrollView.getChildAt(childCount - 1);
                if (sheetView != null)
                {
                    sheetView.removeAllViews();
                }
                scrollView.removeViewAt(childCount - 1);
            }
        }

        public void select(int sheet)
        {
            updateIndicator(sheet, true);
        }

        /**
         * Adds or trims dots at the end until there is one per sheet in sheetCount, then marks the
         * dot at sheet. When sheet matches no dot, e.g. -1, dot 0 is marked instead. It then sets
         * the arrows if asked, and switches dot visibility, singleSheet and the background between
         * the single-sheet and multi-sheet drawables.
         */
        protected void updateIndicator(int sheet, boolean updateArrows)
        {
            if (dotRow == null)
            {
                View root = inflater.inflate(menuLayoutId, null);
                dotRow = (LinearLayout) ((ViewGroup) root).getChildAt(0);
            }

            int dotCount = dotRow.getChildCount();
            if (dotCount < sheetCount)
            {
                for (int i = 0; i < sheetCount - dotCount; i++)
                {
                    ImageView dot = (ImageView) inflater.inflate(dotLayoutId, null);
                    dotRow.addView(dot);
                }
            }
            else if (dotCount > sheetCount)
            {
                for (int i = dotCount - 1; i > sheetCount - 1; i--)
                {
                    dotRow.removeViewAt(i);
                }
            }

            int totalDots = dotRow.getChildCount();
            boolean found = false;

            for (int i = 0; i < totalDots; i++)
            {
                if (sheet == i)
                {
                    ((ImageView) dotRow.getChildAt(i)).setImageResource(dotSelectedRes);
                    found = true;
                }
                else
                {
                    ((ImageView) dotRow.getChildAt(i)).setImageResource(dotNormalRes);
                }
            }

            if (!found && totalDots > 0)
            {
                ((ImageView) dotRow.getChildAt(0)).setImageResource(dotSelectedRes);
            }

            if (updateArrows)
            {
                setArrowVisable(sheet);
            }

            if (sheetCount <= 1)
            {
                dotRow.setVisibility(View.INVISIBLE);
                singleSheet = true;
                menuView.getChildAt(0).setBackgroundResource(singleBackgroundRes);
            }
            else
            {
                dotRow.setVisibility(View.VISIBLE);
                singleSheet = false;
                menuView.getChildAt(0).setBackgroundResource(backgroundRes);
            }

            DeviceDisplayUtil.applySoftwareLayer(menuView.getChildAt(0));
        }
    }

    /**
     * Root of the menu window. outsideTouch marks a gesture that began outside the content, and
     * forwarding marks a gesture being passed on to the activity.
     */
    protected class DecorView extends BaseDecorView
    {
        boolean outsideTouch = false;
        boolean forwarding = false;
        private GestureDetector gestureDetector = null;
        boolean pendingDismiss = false;

        public DecorView(android.content.Context context)
        {
            super(context);
            gestureDetector = new GestureDetector(context, new DismissGestureListener());
        }

        /**
         * True when the point lies more than 5 pixels beyond the view's bounds on any side.
         */
        private boolean isOutside(int x, int y)
        {
            int margin = 5;
            if (x < -margin || y < -margin || x > getWidth() + margin || y > getHeight() + margin)
            {
                return true;
            }
            return false;
        }

        /**
         * state is set first, so a second call returns at once. getContext must be an Activity for
         * the cast. skipRestore is reset afterwards so it affects only this one dismiss.
         */
        public void dismiss()
        {
            if (state == STATE_HIDDEN)
                return;
            state = STATE_HIDDEN;
            ((Activity) getContext()).getWindowManager().removeView(this);
            if (visibilityListener != null)
            {
                visibilityListener.onHide();
            }
            if (!skipRestore)
            {
                restoreIndex = selectedIndex;
            }
            skipRestore = false;
        }

        /**
         * Adds this view as an attached-dialog window the width of the screen and as tall as its
         * content, pinned to the bottom, with animStyle as its animation and a transparent pixel
         * format.
         */
        public void show()
        {
            int flags = 135168;

            // with gesture navigation on API 35+, FLAG_TRANSLUCENT_NAVIGATION is added
            if (Build.VERSION.SDK_INT >= 35 && isGestureNavigation())
            {
                flags = 134352896;
            }

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                flags,
                PixelFormat.TRANSPARENT);

            params.gravity = Gravity.BOTTOM;
            params.windowAnimations = animStyle;
            params.packageName = getContext().getPackageName();

            ((Activity) getContext()).getWindowManager().addView(this, params);
            if (visibilityListener != null)
            {
                visibilityListener.onShow();
            }
        }

        /**
         * Back or Menu, when released without repeat, dismisses the menu; the event still goes on
         * to normal dispatch.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event)
        {
            if (event.getAction() == KeyEvent.ACTION_UP
                && event.getRepeatCount() == 0
                && (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == KeyEvent.KEYCODE_MENU))
            {
                dismiss();
            }
            return super.dispatchKeyEvent(event);
        }

        /**
         * Moves each touch from this window's coordinates into the activity's by offsetX and
         * offsetY. Below API 35, offsetY = availableHeight - getHeight(): with 1800 and 400, a
         * touch at y 50 maps to 1450. maxY is the menu's top in those coordinates, so only touches
         * above the menu are forwarded. With a single sheet, maxY becomes offsetY +
         * bottomBarHeight, so the top strip of the menu forwards as well.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event)
        {
            float offsetX = 0;
            float offsetY = 0;

            if (Build.VERSION.SDK_INT < 35)
            {
                Rect windowFrame = new Rect();
                ((Activity) context).getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(windowFrame);

                // The left offset is applied only when the first touch area starts right of the
                // visible frame's left edge.
                if (touchAreas != null && touchAreas.length > 0)
                {
                    if (touchAreas[0].left > windowFrame.left)
                    {
                        offsetX = windowFrame.left;
                    }
                }
                offsetY = availableHeight - getHeight();
            }
            else
            {
                View decor = ((Activity) context).getWindow().getDecorView();
                offsetX = decor.getPaddingLeft();
                offsetY = availableHeight - getHeight() + decor.getPaddingTop();
            }

            float maxY = availableHeight - getHeight();

            if (getHeight() == TALL_HEIGHT)
            {
                bottomBarHeight = BAR_HEIGHT_TALL;
            }
            else
            {
                bottomBarHeight = BAR_HEIGHT_DEFAULT;
            }

            if (singleSheet)
            {
                maxY = bottomBarHeight + offsetY;
            }

            // touches starting inside a registered area are passed on to the activity
            if (touchAreas != null)
            {
                boolean inArea = false;
                float touchX = event.getX() + offsetX;
                float touchY = event.getY() + offsetY;

                for (Rect area : touchAreas)
                {
                    inArea = area.left < area.right
                        && area.top < area.bottom
                        && touchX >= area.left
                        && touchX < area.right
                        && touchY >= area.top
                        && touchY < area.bottom
                        && touchY < maxY;
                    if (inArea)
                        break;
                }

                // Only a DOWN inside an area starts forwarding; the shifted copy goes to the
                // activity and this window consumes the event.
                if (inArea && event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    MotionEvent translated = MotionEvent.obtain(event);
                    translated.offsetLocation(offsetX, offsetY);
                    forwarding = true;
                    ((Activity) context).dispatchTouchEvent(translated);
                    return true;
                }
            }

            // After a forwarded DOWN, every later event of the gesture goes to the activity
            // wherever it lands, until UP or CANCEL ends forwarding.
            if (forwarding)
            {
                MotionEvent translated = MotionEvent.obtain(event);
                translated.offsetLocation(offsetX, offsetY);
                ((Activity) context).dispatchTouchEvent(translated);
                if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    forwarding = false;
                }
                return true;
            }

            return super.dispatchTouchEvent(event);
        }

        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            // Takes focus when attached, so Back and Menu key events reach dispatchKeyEvent.
            requestFocus();
        }

        /**
         * When hidden or locked every touch is intercepted, so the children see none. With a
         * single sheet, touches in the top strip from 0 to bottomBarHeight are intercepted too.
         * Intercepted events go to onTouchEvent.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event)
        {
            if (state == STATE_HIDDEN)
                return true;
            if (locked)
                return true;

            if (singleSheet && event.getY() > 0 && event.getY() < bottomBarHeight)
            {
                return true;
            }
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // A touch below, right or left of the view, or above it by at least availableHeight -
            // getHeight(), counts as outside: with 1800 and 400, y must be -1400 or less. A DOWN
            // there marks the whole gesture to be ignored.
            if (event.getY() >= getHeight()
                || event.getX() >= getWidth()
                || event.getX() < 0
                || (event.getY() < 0 && event.getY() <= getHeight() - availableHeight))
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    outsideTouch = true;
                }
                return false;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                outsideTouch = false;
            }

            if (outsideTouch)
                return false;

            // Touches inside go to the gesture detector, whose listener dismisses the menu.
            return gestureDetector.onTouchEvent(event);
        }

        /**
         * Double tap, fling, long press, scroll and confirmed single tap on the window's own area
         * each dismiss the menu.
         */
        class DismissGestureListener extends GestureDetector.SimpleOnGestureListener
        {
            public boolean onDoubleTap(MotionEvent e)
            {
                dismiss();
                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY)
            {
                dismiss();
                return true;
            }

            public void onLongPress(MotionEvent e)
            {
                dismiss();
                super.onLongPress(e);
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY)
            {
                dismiss();
                return true;
            }

            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                dismiss();
                return true;
            }
        }
    }

    /**
     * Colours the full-screen layer behind the menu. Like setVolumeStream, this creates the
     * DecorView early if needed, so the colour can be set before the first show.
     */
    public void setBackgroundColor(int color)
    {
        if (decorView == null)
        {
            decorView = new DecorView(context);
            decorView.addView(menuView);
        }
        decorView.setBackgroundColor(color);
    }
}
