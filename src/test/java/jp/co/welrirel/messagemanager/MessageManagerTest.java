package jp.co.welrirel.messagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.util.ResourceIds.StringIds;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** As the store and download screens ask: the error code is the selection string. */
    private Cursor ask(String code) {
        ContentResolver resolver = context.getContentResolver();
        return resolver.query(Uri.parse("content://jp.co.welrirel.messagemanager.MessageManager/"),
                null, code, null, null);
    }

    private String withCode(int messageId, String code) {
        return context.getString(messageId) + context.getString(StringIds.code_prefix) + code
                + context.getString(StringIds.code_suffix);
    }

    @Test
    public void answersACodeWithItsTitleAndMessage() {
        Cursor cursor = ask("20005");
        assertTrue(cursor.moveToNext());
        assertEquals(context.getString(StringIds.title_20001_20010), cursor.getString(0));
        assertEquals(withCode(StringIds.message_20003_20010, "20005"), cursor.getString(1));
        cursor.close();
    }

    @Test
    public void unknownCodeGetsTheDefaultTextAndCode80001NoRow() {
        Cursor unknown = ask("12345");
        assertTrue(unknown.moveToNext());
        assertEquals(context.getString(StringIds.default_title), unknown.getString(0));
        assertEquals(withCode(StringIds.default_message, "12345"), unknown.getString(1));
        unknown.close();

        Cursor none = ask("80001");
        assertFalse(none.moveToNext());
        none.close();

        // 50012 lies inside the 50001-50018 range but has its own message.
        Cursor special = ask("50012");
        assertTrue(special.moveToNext());
        assertEquals(withCode(StringIds.message_50012, "50012"), special.getString(1));
        special.close();
    }
}
