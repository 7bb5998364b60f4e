/*
 * Builds an OptionMenu on a bare activity and records every callback into one event list, so each
 * test checks which events fired and in what order as a single string. The first test shows that a
 * disabled item's click reports nothing while an enabled one reports its id. The second shows that
 * positions and ids are each unique until an item is removed.
 */
package jp.co.welrirel.uiparts.optionmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.util.ResourceIds.LayoutIds;

@RunWith(RobolectricTestRunner.class)
public class OptionMenuTest {

    /**
     * Shared by both listeners; ArrayList.toString gives the "[a, b]" form the assertion compares.
     */
    private final List<String> events = new ArrayList<String>();
    private OptionMenu menu;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As the bookmark list builds it: item, dot, panel and sheet layouts, then the drawables.
        menu = new OptionMenu(activity, LayoutIds.option_menu, LayoutIds.option_menu_row,
                LayoutIds.option_menu_item, LayoutIds.option_menu_separator,
                android.R.drawable.radiobutton_on_background, android.R.drawable.radiobutton_off_background, 0,
                android.R.drawable.dialog_frame, android.R.drawable.dialog_frame);
        menu.setItemSelectListener(new OptionMenu.ItemSelectListener() {
            @Override
            public void onItemSelected(int itemId) {
                events.add("selected " + itemId);
            }
        });
        menu.setVisibilityListener(new OptionMenu.VisibilityListener() {
            @Override
            public void onShow() {
                events.add("show");
            }

            @Override
            public void onHide() {
                events.add("hide");
            }
        });
    }

    @Test
    public void shownMenuReportsTheTappedItemAndItsClosing() {
        OptionMenuItem info = menu.createItem("Info", android.R.drawable.ic_menu_info_details);
        OptionMenuItem delete = menu.createItem("Delete", android.R.drawable.ic_menu_delete);
        menu.addItem(info, 0, 0, 0);
        // The third argument is the id reported to the listener, so Delete reports 3; the second
        // and fourth place the item, as the duplicate test below shows.
        menu.addItem(delete, 1, 3, 0);

        // Disables Info, whose id and position are both 0, before showing, so its click below adds
        // no event.
        menu.setItemEnabled(0, false);
        menu.showMiddleSheet();
        // Clicks go straight to each item's view; only Delete's is reported, giving the single
        // "selected 3" between show and hide.
        info.view.performClick();
        delete.view.performClick();
        menu.dismiss();

        assertEquals("[show, selected 3, hide]", events.toString());
        assertEquals(0, menu.getSelectedIndex());
        assertEquals("Delete", menu.findItem(3).getText());
    }

    @Test
    public void aSlotAndAnIdCanBeUsedOnlyOnce() {
        menu.addItem(menu.createItem("Info", android.R.drawable.ic_menu_info_details), 0, 1, 0);
        try {
            // Position (0, 0) is Info's, so a different id still throws.
            menu.addItem(menu.createItem("Share", android.R.drawable.ic_menu_share), 0, 2, 0);
            fail("same slot");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Id 1 is taken, so this throws although the last argument gives a different position.
            menu.addItem(menu.createItem("Share", android.R.drawable.ic_menu_share), 0, 1, 1);
            fail("same id");
        } catch (IllegalArgumentException expected) {
        }
        // A removed item leaves its slot free for another.
        menu.removeItemById(1);
        // Share goes into position (0, 0), which threw above.
        menu.addItem(menu.createItem("Share", android.R.drawable.ic_menu_share), 0, 2, 0);
        assertTrue(menu.findItem(1) == null && menu.findItem(2) != null);
    }
}
