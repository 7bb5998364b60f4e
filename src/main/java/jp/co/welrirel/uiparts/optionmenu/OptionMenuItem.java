/*
 * Wraps an inflated item layout as one option-menu entry, finding the first ImageView and TextView
 * in it by a depth-first search, and keeps the item's id, its sheet and slot, its icon value and
 * its label. An item is available only while enabled and checked are both true: only then does its
 * view show active and a click reach the listener, and a locked menu blocks clicks as well. The
 * icon on screen is the secondary one while that is set, otherwise the value's; setIconRes shows
 * an icon without storing it.
 */
package jp.co.welrirel.uiparts.optionmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One entry of an {@link OptionMenu}: an icon and a label inflated from the menu's item layout.
 * The value is the icon's drawable id. A click reports the item id to the menu's select listener.
 * Checked means available: the viewer's menu unchecks every item before each prepare and checks
 * what applies; an unchecked or disabled item shows greyed and reports no tap. Menus that never
 * check keep their items as created, checked.
 */
public class OptionMenuItem
{
    /** The item's view, placed into a slot of a {@link MenuSheet}. */
    public final View view;

    /**
     * Either may be null when the layout has no view of that type, and every use checks for that.
     */
    private final ImageView iconView;
    private final TextView textView;
    private OptionMenu optionMenu = null;
    private OptionMenu.OnItemSelectListener listener = null;
    /**
     * -1 means no item, as on a MenuSheet placeholder; the click handler ignores it.
     */
    private int itemId = -1;
    private int sheet = -1;
    private int slot = -1;
    private int value = 0;
    private int secondary = 0;
    private boolean checked = true;
    private boolean enabled = true;
    private String text = "";

    public OptionMenuItem(Context context, int itemLayout)
    {
        // Inflated without a parent, so the root's layout attributes are not applied; MenuSheet
        // gives each item view its own layout params.
        view = LayoutInflater.from(context).inflate(itemLayout, null);
        iconView = find(view, ImageView.class);
        textView = find(view, TextView.class);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Every gate is read at click time, so a later change to the listener, id, flags
                // or lock takes effect on the next tap without rebinding.
                if (listener != null && itemId != -1 && enabled && checked
                    && (optionMenu == null || !optionMenu.isLocked()))
                {
                    listener.onItemSelected(itemId);
                }
            }
        });
    }

    private static <T extends View> T find(View view, Class<T> type)
    {
        // Pre-order search: the view itself is tested before its children, and the first match in
        // child order wins.
        if (type.isInstance(view))
        {
            return type.cast(view);
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                T found = find(group.getChildAt(i), type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    private void showIcon(int resId)
    {
        if (iconView != null)
        {
            // A zero id clears the image.
            if (resId == 0)
            {
                iconView.setImageDrawable(null);
            }
            else
            {
                iconView.setImageResource(resId);
            }
        }
        else if (textView != null)
        {
            // With no ImageView the icon is drawn above the label as the TextView's top compound
            // drawable; id 0 there removes it.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
        }
    }

    public void setOptionMenu(OptionMenu menu)
    {
        optionMenu = menu;
    }

    public void setOnItemSelectListener(OptionMenu.OnItemSelectListener l)
    {
        listener = l;
    }

    public int getItemId()
    {
        return itemId;
    }

    public void setItemId(int id)
    {
        itemId = id;
    }

    public int getSheet()
    {
        return sheet;
    }

    public void setSheet(int sheet)
    {
        this.sheet = sheet;
    }

    public int getSlot()
    {
        return slot;
    }

    public void setSlot(int slot)
    {
        this.slot = slot;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        // Null is stored as an empty string, so getText never returns null.
        this.text = text == null ? "" : text;
        if (textView != null)
        {
            textView.setText(this.text);
        }
    }

    /** Changes the label of an item already in the menu. */
    public void setTitle(String title)
    {
        setText(title);
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
        // While a secondary icon is set it stays on screen; the new value shows only after
        // setSecondary(0).
        showIcon(secondary != 0 ? secondary : value);
    }

    /** Changes the icon of an item already in the menu. */
    public void updateValue(int value)
    {
        setValue(value);
    }

    /** Shows another icon without changing the item's value; 0 shows the value's icon again. */
    public void setSecondary(int subValue)
    {
        secondary = subValue;
        // Example: with value A, setSecondary(B) shows B and setSecondary(0) shows A again.
        showIcon(subValue != 0 ? subValue : value);
    }

    /** Shows another icon; the value, which a rebuild restores, is kept. */
    public void setIconRes(int resId)
    {
        showIcon(resId);
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        showAvailable();
    }

    private void showAvailable()
    {
        // The local hides the field: the view counts as enabled only when both enabled and checked
        // are true.
        boolean enabled = this.enabled && checked;
        view.setEnabled(enabled);
        if (iconView != null)
        {
            iconView.setEnabled(enabled);
            // An unavailable icon is dimmed to alpha 96 of 255, not hidden.
            iconView.setImageAlpha(enabled ? 255 : 96);
        }
        if (textView != null)
        {
            textView.setEnabled(enabled);
        }
    }

    public void setVisible(boolean visible)
    {
        // INVISIBLE rather than GONE, so a hidden item still takes its slot's width and the other
        // items keep their places.
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
        // Activated follows checked so the layout's state drawables can style it; showAvailable
        // then brings the enabled state into line.
        view.setActivated(checked);
        showAvailable();
    }
}
