/*
 * Keeps one static list of DisplayFrame listeners shared by the whole process, and forwards
 * render-target events to them. Each dispatch method walks the list in registration order and
 * skips null entries. A frame registered twice gets each event twice, and unregister removes only
 * one of the copies.
 */
package jp.co.welrirel.lib.display;

import android.hardware.SensorEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

class ListenerHub {
	/**
	 * The same list is used by every caller because it is static. A listener that registers or
	 * unregisters from inside a callback changes this list during a for-each loop over it, and the
	 * ArrayList iterator then throws ConcurrentModificationException.
	 */
	private static final ArrayList<DisplayFrame> listeners = new ArrayList<DisplayFrame>(
			10);

	public static void clear() {
		listeners.clear();
	}

	/**
	 * Calls onDispose on every frame but leaves them registered; only clear() empties the list.
	 */
	public static void dispatchRelease() {
		for (final DisplayFrame displayFrame : listeners) {
			if (displayFrame != null) {
				displayFrame.onDispose();
			}
		}
	}

	public static void dispatchSensorEvent(final RenderTarget target,
			final SensorEvent event) {
		for (final DisplayFrame displayFrame : listeners) {
			if (displayFrame != null) {
				displayFrame.onSensorChanged(target, event);
			}
		}
	}

	public static void dispatchSizeChanged(final RenderTarget target,
			final int width, final int height) {
		for (final DisplayFrame displayFrame : listeners) {
			if (displayFrame != null) {
				displayFrame.onSurfaceChanged(target, width, height);
			}
		}
	}

	public static void dispatchSurfaceCreated(final RenderTarget target, final GL11 gl) {
		for (final DisplayFrame displayFrame : listeners) {
			if (displayFrame != null) {
				displayFrame.onSurfaceCreated(target, gl);
			}
		}
	}

	public static void register(final DisplayFrame frame) {
		listeners.add(frame);
	}

	public static void unregister(final DisplayFrame frame) {
		// ArrayList.remove(Object) drops only the first equal entry and does nothing if the frame
		// is absent.
		listeners.remove(frame);
	}

}
