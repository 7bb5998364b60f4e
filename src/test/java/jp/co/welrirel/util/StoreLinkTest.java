package jp.co.welrirel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    private Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Robolectric.buildActivity(StoreLink.class, view).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void webLinkOfTheStoreOpensItsDevicePageInTheStoreScreen() {
        Intent started = open("http://bookstore.example/web/i?c=123");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("jump://storeapp/?url=https://bookstore.example/device/i?c=123", started.getDataString());
    }

    @Test
    public void otherStorePathsGoWholeAndOtherHostsNowhere() {
        assertEquals("jump://storeapp/?url=http://bookstore.example/top",
                open("http://bookstore.example/top").getDataString());
        assertNull(open("http://elsewhere.example/web/i?c=1"));
    }
}
