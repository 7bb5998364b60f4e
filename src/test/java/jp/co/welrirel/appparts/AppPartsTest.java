/*
 * Robolectric tests of reusable UI parts, hosted in a freshly set-up Activity. The first test
 * checks that BottomToolBar routes each button click to the matching listener callback, that
 * button 2 starts disabled, that showProgress shows the progress bar, and the left-to-right order
 * of the buttons after layout. showCover puts a ThumbnailDisplayView with one 120x90 cover into
 * the activity's content, and the other tests read the inner ThumbnailMergeView's size and bitmap.
 */
package jp.co.welrirel.appparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.appparts.bottomtoolbar.BottomToolBar;
import jp.co.welrirel.appparts.thumbnaildisplayview.ThumbnailDisplayView;
import jp.co.welrirel.appparts.thumbnailmerge.ThumbnailMergeView;
import jp.co.welrirel.util.Screens;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own created, started and
     * resumed Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void bottomToolBarReportsTheTappedButton() {
        final List<String> taps = new ArrayList<String>();
        BottomToolBar bar = new BottomToolBar(activity);
        // Each callback appends its own number, so the list records which callbacks fired and in
        // what order.
        bar.setOnBottomToolBarClickListener(new BottomToolBar.BottomToolBarListener() {
            public void onButton1Click(View v) { taps.add("1"); }
            public void onButton2Click(View v) { taps.add("2"); }
            public void onButton3Click(View v) { taps.add("3"); }
            public void onButton4Click(View v) { taps.add("4"); }
            public void onButton5Click(View v) { taps.add("5"); }
            public void onButton6Click(View v) { taps.add("6"); }
        });

        // Button 2 starts disabled until the screen enables it.
        assertFalse(bar.findViewById(BottomToolBar.BUTTON_ID_2).isEnabled());
        // Enabled here so that the tap on button 2 shows up in the list below.
        bar.setButtonEnabled(BottomToolBar.BUTTON_ID_2, true);
        bar.findViewById(BottomToolBar.BUTTON_ID_1).performClick();
        bar.findViewById(BottomToolBar.BUTTON_ID_2).performClick();
        bar.findViewById(BottomToolBar.BUTTON_ID_6).performClick();
        // Only buttons 1, 2 and 6 were clicked, in that order, so no other callback fired.
        assertEquals("[1, 2, 6]", taps.toString());

        bar.showProgress();
        assertEquals(View.VISIBLE, bar.findViewById(BottomToolBar.PROGRESS_BAR_ID).getVisibility());

        // The buttons form one row from the right: each sits left of the one before it.
        Screens.draw(bar, 800, 80);
        // Listed in the left-to-right order the loop asserts: 6 comes before 5, so button 1 is
        // leftmost and button 5 is rightmost.
        int[] order = { BottomToolBar.BUTTON_ID_1, BottomToolBar.BUTTON_ID_2, BottomToolBar.BUTTON_ID_3,
                BottomToolBar.BUTTON_ID_4, BottomToolBar.BUTTON_ID_6, BottomToolBar.BUTTON_ID_5 };
        for (int i = 1; i < order.length; i++) {
            // Each earlier button's right edge must not pass the next one's left edge; touching
            // edges are allowed.
            assertTrue(bar.findViewById(order[i - 1]).getRight() <= bar.findViewById(order[i]).getLeft());
        }
    }

    /** As the download list shows a book's cover icon (120x90), with imageInfo laid over it. */
    private ThumbnailDisplayView showCover(ThumbnailMergeView.ThumbnailItem imageInfo) {
        // Starts from a default DisplayLayout and wrap_content size, so any fixed size seen later
        // comes from the merged cover.
        ThumbnailDisplayView view = new ThumbnailDisplayView(activity, new ThumbnailDisplayView.DisplayLayout());
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout root = new FrameLayout(activity);
        root.addView(view);
        // Becomes the activity's whole content, so the view is attached to a window before it is
        // drawn.
        activity.setContentView(root);

        Bitmap cover = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        ThumbnailDisplayView.MergeItem item = new ThumbnailDisplayView.MergeItem();
        // Cover bitmap of 120x90; both other arguments are -1, as given.
        item.mergeInfo = new ThumbnailMergeView.Settings2(cover, -1, -1);
        item.imageInfo = imageInfo;
        // A one-element array: the single cover, with imageInfo laid over it.
        view.setMergeLayout(new ThumbnailDisplayView.MergeItem[] { item });
        // Drawn at 480x800 so measure and layout have run before the tests read sizes.
        Screens.draw(root, 480, 800);
        return view;
    }

    @Test
    public void thumbnailViewShowsTheMergedCoverAtItsSize() {
        ThumbnailDisplayView view = showCover(new ThumbnailMergeView.ThumbnailItem());

        // The layout params, set to wrap_content above, now hold the cover's 120x90.
        assertEquals(120, view.getLayoutParams().width);
        assertEquals(90, view.getLayoutParams().height);
        ThumbnailMergeView thumbnail = Screens.find(view, ThumbnailMergeView.class);
        BitmapDrawable shown = (BitmapDrawable) thumbnail.getDrawable();
        assertEquals(120, shown.getBitmap().getWidth());
        assertEquals(90, shown.getBitmap().getHeight());
        // The laid-out size matches the bitmap, not the 480x800 root.
        assertTrue(thumbnail.getWidth() == 120 && thumbnail.getHeight() == 90);
    }

    @Test
    public void aCaptionFittedOverTheCoverIsLaidOutWithIt() {
        ThumbnailMergeView.ThumbnailItem caption = new ThumbnailMergeView.ThumbnailItem();
        caption.text = "New";
        // With POSITION_FIT the caption must leave the shown bitmap at the cover's 120x90, checked
        // below.
        caption.position = ThumbnailMergeView.POSITION_FIT;
        ThumbnailMergeView thumbnail = Screens.find(showCover(caption), ThumbnailMergeView.class);

        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals("120x90", shown.getWidth() + "x" + shown.getHeight());
    }
}
