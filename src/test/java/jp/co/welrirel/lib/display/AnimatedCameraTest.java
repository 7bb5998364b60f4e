package jp.co.welrirel.lib.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.lib.animation.AnimationValue;
import jp.co.welrirel.lib.animation.QuadraticEaseOut;

@RunWith(RobolectricTestRunner.class)
public class AnimatedCameraTest {

    private static final long T0 = 10_000L;

    @Test
    public void animatedTargetMovesTheCameraOverTheDurationAndStops() {
        AnimatedCamera camera = new AnimatedCamera(480, 800, 480, 800);
        camera.setTargetAnimated(0f, 10f, 0f, 1000L, null);

        camera.update(T0);
        camera.update(T0 + 500);
        assertEquals(5f, camera.targetY, 0.001f);
        assertEquals(AnimatedCamera.eyeDistance, camera.eyeZ, 0.001f);
        assertTrue(camera.isRunning());

        camera.update(T0 + 1000);
        assertEquals(10f, camera.targetY, 0.001f);
        assertFalse(camera.isRunning());
    }

    @Test
    public void interpolatorShapesTheMoveAndAPlainSetTargetJumps() {
        AnimatedCamera camera = new AnimatedCamera(480, 800, 480, 800);
        camera.setTargetAnimated(0f, 10f, 0f, 1000L, new QuadraticEaseOut());
        camera.update(T0);
        camera.update(T0 + 500);
        assertEquals(7.5f, camera.targetY, 0.001f);

        camera.setTarget(4f, 2f, 0f);
        camera.update(T0 + 600);
        assertEquals(4f, camera.targetX, 0.001f);
        assertEquals(2f, camera.targetY, 0.001f);
    }

    @Test
    public void restartContinuesFromTheValueReached() {
        AnimationValue value = new AnimationValue();
        value.setStart(2f, 0L);
        value.restart(0.5f, 10);
        assertEquals(12f, value.valueAt(10L), 0.001f);
        assertEquals(17f, value.valueAt(20L), 0.001f);
    }
}
