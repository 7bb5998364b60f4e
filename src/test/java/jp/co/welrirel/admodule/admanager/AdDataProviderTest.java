/*
 * Robolectric tests of the ad content provider, driven only through the application's
 * ContentResolver. addAd inserts a row, and adFor asks for the ad of one media through a query
 * whose selection is the word getAdData. Together the tests check four things: only ads inside
 * their period and of the asked media come back; a media with no ad gives a null cursor; an ad
 * with no campaign or period is the fallback; and ordinary _id selections update and delete rows.
 */
package jp.co.welrirel.admodule.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.admodule.admanager.util.AdUtil;

/** The ad provider answers from its own database, as the ad views ask it. */
@RunWith(RobolectricTestRunner.class)
public class AdDataProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds one ad row and returns the Uri the provider gives back, whose last segment the tests
     * read as the row id. Null campaign, from or to are stored as nulls, which is how the fallback
     * tests make a plain ad. The creative is always prefixed with AdUtil.creativeBasePath, so
     * expected paths below are built the same way.
     */
    private Uri addAd(String campaign, Long from, Long to, int weight, String media, String creative) {
        ContentValues cv = new ContentValues();
        cv.put("COL2", campaign);
        cv.put("COL3", from);
        cv.put("COL4", to);
        cv.put("COL5", 0);
        cv.put("COL10", weight);
        cv.put("COL12", AdUtil.creativeBasePath + "/" + creative);
        cv.put("COL16", media);
        return resolver.insert(AdUtil.contentUri, cv);
    }

    private Cursor adFor(String media) {
        // The tests pass the word getAdData as the selection and the media as the only selection
        // argument, with no projection or sort order.
        return resolver.query(AdUtil.contentUri, null, "getAdData", new String[] { media }, null);
    }

    @Test
    public void givesOneValidAdOfTheAskedMedia() {
        long now = System.currentTimeMillis();
        // Window from one minute before now to one minute after, so the ad is current; the
        // inserted Uri must end in a numeric id.
        assertTrue(addAd("camp", now - 60000, now + 60000, 1, "book", "a.png").getLastPathSegment().matches("\\d+"));
        // Period ended a minute ago, so this book ad must not be chosen.
        addAd("camp", now - 120000, now - 60000, 1, "book", "old.png");
        // Current, but for video, so a book query must skip it.
        addAd("camp", now - 60000, now + 60000, 1, "video", "v.png");

        Cursor ad = adFor("book");
        // Of the three rows only a.png is both current and for book, so exactly one row comes
        // back.
        assertEquals(1, ad.getCount());
        ad.moveToFirst();
        assertEquals(AdUtil.creativeBasePath + "/a.png", ad.getString(ad.getColumnIndex("COL12")));
        ad.close();

        // A media with no ad at all gives a null cursor, not an empty one.
        assertNull(adFor("radio"));
    }

    @Test
    public void fallsBackToAnAdWithoutCampaignOrPeriod() {
        addAd(null, null, null, 1, "book", "plain.png");
        Cursor ad = adFor("book");
        ad.moveToFirst();
        assertEquals(AdUtil.creativeBasePath + "/plain.png", ad.getString(ad.getColumnIndex("COL12")));
        ad.close();
    }

    @Test
    public void aCampaignWhoseAdsAllWeighZeroFallsBackToThePlainAd() {
        long now = System.currentTimeMillis();
        // Current campaign ad, but weight 0.
        addAd("camp", now - 60000, now + 60000, 0, "book", "zero.png");
        // Plain ad with no campaign or period; the assertion below expects this one over the
        // zero-weight campaign ad.
        addAd(null, null, null, 1, "book", "plain.png");
        Cursor ad = adFor("book");
        ad.moveToFirst();
        assertEquals(AdUtil.creativeBasePath + "/plain.png", ad.getString(ad.getColumnIndex("COL12")));
        ad.close();
    }

    @Test
    public void plainRowsAreQueriedUpdatedAndDeleted() {
        // Has a campaign but no period; this test only exercises ordinary CRUD, not ad selection.
        Uri row = addAd("c1", null, null, 2, "book", "x.png");
        String id = row.getLastPathSegment();
        ContentValues cv = new ContentValues();
        cv.put("COL10", 7);
        // Plain SQL-style selection by _id; exactly one row changed.
        assertEquals(1, resolver.update(AdUtil.contentUri, cv, "_id=?", new String[] { id }));
        Cursor c = resolver.query(AdUtil.contentUri, new String[] { "COL10" }, "_id=?", new String[] { id }, null);
        c.moveToFirst();
        // Projection asked only for COL10, so it is column 0 and must hold the updated 7.
        assertEquals(7, c.getInt(0));
        c.close();
        assertEquals(1, resolver.delete(AdUtil.contentUri, "_id=?", new String[] { id }));
    }
}
