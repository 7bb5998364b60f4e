package jp.co.welrirel.exapps.deskapp;

import static jp.co.welrirel.exapps.deskapp.DeskLaunch.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.exapps.deskapp.engine.common.ObjectStack;
import jp.co.welrirel.lib.display.BlankGL;
import jp.co.welrirel.lib.display.RenderTarget;
import jp.co.welrirel.lib.display.Vector3;

/**
 * The recent shelf of a catalogue longer than one page (120 books): a drag up past its end turns
 * to the next page, which lists the books the first page left out.
 * Run: mvn -q test -Dtest=DeskPagingTest -Dtest.forks=1
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h984dp-mdpi")
public class DeskPagingTest {

    /** A pool popped once past empty still keeps what is pushed back into it. */
    @Test
    public void aDrainedPoolKeepsWhatIsPushedBack() {
        ObjectStack<Vector3> pool = new ObjectStack<>(new Vector3[] {new Vector3()});
        pool.pop();
        pool.pop();
        Vector3 back = new Vector3();
        pool.push(back);
        assertSame(back, pool.pop());
    }

    @Test
    public void theRecentShelfsNextPageListsTheRestOfTheBooks() throws Exception {
        DeskLaunch.mountStorage(DeskLaunch.createExternal("deskpaging-external"));
        for (int i = 0; i < 130; i++) {
            DeskLaunch.addBook(String.format("bk%03d", i), String.format("Book %03d", i), null);
        }
        GL11 gl = BlankGL.create();
        DeskApp desk = DeskLaunch.launch();
        DeskLaunch.putOffLogin();
        RenderTarget engine = DeskLaunch.surfaceCreated(desk, gl);
        engine.onSurfaceChanged(gl, LayoutScale.screenWidth, LayoutScale.screenHeight);
        DataSet recent = ((DataLoader) field(DeskLaunch.tabSprite(desk), "bookData")).getDataSet(DataLoader.SET_RECENTLY);
        for (int i = 0; i < 200 && recent.getItemCount() < 120; i++) {
            DeskLaunch.frames(engine, gl, 1);
        }
        DeskLaunch.tapTabIcon(desk, 1);
        DeskLaunch.frames(engine, gl, 30);
        int x = LayoutScale.screenWidth / 2;
        int y = LayoutScale.screenHeight * 3 / 4;
        long down = SystemClock.uptimeMillis();
        DeskLaunch.touch(desk, MotionEvent.ACTION_DOWN, down, x, y);
        for (int step = 1; step <= 5; step++) {
            DeskLaunch.touch(desk, MotionEvent.ACTION_MOVE, down, x, y - step * y / 7);
            DeskLaunch.frames(engine, gl, 1);
        }
        DeskLaunch.touch(desk, MotionEvent.ACTION_UP, down, x, y - 5 * y / 7);
        DeskLaunch.frames(engine, gl, 30);
        // Titles Z to A: Book 009 to Book 000, then the app's manual.
        assertEquals(11, recent.getItemCount());
        assertEquals("bk000", recent.getItem(9).getRecord().getContentId());
    }
}
