/*
 * Builds one page of the option menu by moving the items' views into five equal-width slots; a
 * position that is empty or has no item gets a blank placeholder that reports no taps. The caller
 * passes the whole menu's slot table, with items keyed by flat index, and init picks out this
 * sheet's five entries.
 */
package jp.co.welrirel.uiparts.optionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Map;

/**
 * One page of the option menu: a row of five slots. A slot shows its item's view, or a blank
 * placeholder item when nothing is placed there.
 */
public class MenuSheet extends LinearLayout
{
    /**
     * Slots per sheet, and also the stride of the flat index: sheet 2 covers indexes 10 to 14.
     */
    private static final int SLOTS = 5;

    public MenuSheet(Context context)
    {
        super(context);
    }

    public MenuSheet(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Fills the sheet from the menu's slot table: flat index sheet * 5 + slot.
     */
    public void init(int sheet, OptionMenu.OnItemSelectListener listener, int[] slotOccupied,
            Map<Integer, OptionMenuItem> items, int itemLayout)
    {
        // The previous fill is cleared first, so init can be called again to rebuild the sheet.
        removeAllViews();
        for (int slot = 0; slot < SLOTS; slot++)
        {
            int index = sheet * SLOTS + slot;
            OptionMenuItem item = null;
            OptionMenu.OnItemSelectListener itemListener = listener;
            // An index past the table's end, or one not marked 1, counts as empty even when the
            // map holds an item for it.
            if (index < slotOccupied.length && slotOccupied[index] == 1)
            {
                item = items.get(index);
            }
            if (item == null)
            {
                // Id -1 and a null listener both keep OptionMenuItem's click handler from
                // reporting a tap on the placeholder.
                item = new OptionMenuItem(getContext(), itemLayout);
                item.setItemId(-1);
                item.setText("");
                itemListener = null;
            }
            item.setOnItemSelectListener(itemListener);
            View view = item.view;
            // A view can have only one parent, so an item still attached from an earlier fill of
            // this or another sheet is detached first; addView throws IllegalStateException for a
            // view that has a parent.
            if (view.getParent() != null)
            {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view);
        }
    }

    /**
     * Each slot takes a fifth of the sheet, whatever size the menu gives its item view, so that
     * five items fit a narrow screen and each label has its slot's width.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // The other addView overloads of ViewGroup end in this one, so the equal weight also
        // applies to the views that init adds.
        super.addView(child, index, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }
}
