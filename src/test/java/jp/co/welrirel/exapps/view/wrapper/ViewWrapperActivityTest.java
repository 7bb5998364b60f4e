package jp.co.welrirel.exapps.view.wrapper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewWrapperActivityTest {

    @Test
    public void aContentIdTheCatalogueDoesNotHoldClosesTheWrapperWithoutOpeningAViewer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewWrapperActivity.class)
                .putExtra("ContentID", "no-such-content");
        ViewWrapperActivity activity = Robolectric.buildActivity(ViewWrapperActivity.class, intent)
                .create().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
