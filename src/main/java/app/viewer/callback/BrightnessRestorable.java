/*
 * Every step is an empty default, so an implementer overrides only the steps its view needs.
 * restore() runs them in a fixed order: brightness first, listeners cleared last. It never calls
 * close().
 */
package app.viewer.callback;

/**
 * A view on the viewer's palette layer that is wound up when the viewer closes its sub views:
 * restore() puts the window brightness back, dismisses or recycles the view and drops its
 * listeners, through whichever of those steps the view overrides. close() is a palette's own
 * closing; restore leaves it to the palette's detaching from the window.
 */
public interface BrightnessRestorable {

    default void restore() {
        restoreBrightness();
        dismiss();
        recycle();
        clearHideAnimationListener();
    }

    default void restoreBrightness() {
    }

    default void close() {
    }

    default void dismiss() {
    }

    default void recycle() {
    }

    default void clearHideAnimationListener() {
    }
}
