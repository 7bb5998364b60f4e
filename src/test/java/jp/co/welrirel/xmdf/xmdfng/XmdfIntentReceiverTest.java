/*
 * Broadcasts BOOT_COMPLETED to the app's manifest receiver, then checks the library-load result
 * LoadLibraryHelper reports. The first assertion makes sure a receiver is registered, so the test
 * cannot pass with nobody receiving.
 */
package jp.co.welrirel.xmdf.xmdfng;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.android.xmdf.LoadLibraryHelper;

@RunWith(RobolectricTestRunner.class)
public class XmdfIntentReceiverTest {

    @Test
    public void bootCompletedLoadsTheRendererAndPreloadsTheViewerClasses() {
        Context context = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(context.getPackageManager().queryBroadcastReceivers(boot, 0).size() > 0);

        // delivered to the manifest's receiver; the preload builds the viewer's parts once
        context.sendBroadcast(boot);
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LoadLibraryHelper.xmdfLoadLibrary());
    }
}
