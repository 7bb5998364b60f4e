package jp.co.welrirel.lib.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderTargetTest {

    private final List<String> calls = new ArrayList<String>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final RenderTarget target = new RenderTarget(new GLSurfaceView(context) {
        @Override
        public void requestRender() {
            calls.add("render");
        }
    });

    /** A GL that does nothing: these tests look at what the target asks of its frames. */
    private final GL11 gl = BlankGL.create();

    private class Frame extends DisplayFrame {
        final String name;
        final boolean takesTouch;

        Frame(String name, boolean takesTouch) {
            super(RuntimeEnvironment.getApplication(), target, null);
            this.name = name;
            this.takesTouch = takesTouch;
        }

        @Override
        public void onDraw(RenderTarget renderer, GL11 gl) {
            calls.add("draw " + name);
        }

        @Override
        public void onUpdate() {
            calls.add("update " + name);
        }

        @Override
        public boolean onMotionEvent(MotionEvent event) {
            calls.add("touch " + name);
            return takesTouch;
        }

        @Override
        public void onDispose() {
        }

        @Override
        public void onSensorChanged(RenderTarget renderer, SensorEvent event) {
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return false;
        }
    }

    @After
    public void tearDown() {
        ListenerHub.clear();
    }

    @Test
    public void frameDrawsWhatTheRootListsAndTouchesGoTopFirstThenToTheRoot() {
        final Frame back = new Frame("back", true);
        final Frame front = new Frame("front", false);
        final Frame hidden = new Frame("hidden", true);
        hidden.setVisible(false);
        target.setRootSprite(new Frame("root", false) {
            @Override
            public void dispatchCommand(RenderTarget sender, RenderTarget.DisplayEvent event) {
                event.drawList.add(back);
                event.drawList.add(front);
                event.drawList.add(hidden);
                event.updateList.add(front);
                event.touchList.add(back);
                event.touchList.add(front);
                event.touchList.add(hidden);
            }
        });

        target.onSurfaceCreated(gl, null);
        target.onSurfaceChanged(gl, 480, 800);
        target.onDrawFrame(gl);
        assertEquals("[update front, draw back, draw front]", calls.toString());

        calls.clear();
        MotionEvent down = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0);
        assertTrue(target.onTouchEvent(down));
        assertEquals("[touch front, touch back, render]", calls.toString());

        calls.clear();
        back.setInputEnabled(false);
        assertFalse(target.onTouchEvent(down));
        assertEquals("[touch front, touch root]", calls.toString());
    }
}
