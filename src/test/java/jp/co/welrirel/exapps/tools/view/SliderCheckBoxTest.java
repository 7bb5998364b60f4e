package jp.co.welrirel.exapps.tools.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.util.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class SliderCheckBoxTest {

    @Test
    public void inflatesItsSliderLayoutAndFlipsWhenDraggedPastTheMiddle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SliderCheckBox box = new SliderCheckBox(activity, Robolectric.buildAttributeSet().build());
        final List<Boolean> changes = new ArrayList<Boolean>();
        box.setOnSeekBarChangeListener(new SliderCheckBox.StateChangeListener() {
            @Override
            public void onStateChanged(boolean on) {
                changes.add(on);
            }
        });

        SeekBar bar = (SeekBar) box.findViewById(ResourceIds.ViewIds.seekBar);
        View overlay = box.findViewById(ResourceIds.ViewIds.disabledOverlay);
        box.setChecked(true);
        assertEquals(75, bar.getProgress());
        assertTrue(box.isChecked());

        // A drag released left of the middle turns it off and tells the listener once.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(40);
        drag.onStopTrackingTouch(bar);
        assertFalse(box.isChecked());
        assertEquals(25, bar.getProgress());
        assertEquals(1, changes.size());
        assertFalse(changes.get(0));

        box.setEnabled(false);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(bar.isEnabled());
    }
}
