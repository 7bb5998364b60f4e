package app.viewer.callback;

/**
 * A view on the viewer's palette layer that is wound up when the viewer closes its sub views:
 * restore() puts the window brightness back, closes, dismisses or recycles the view and drops its
 * listeners, through whichever of the steps below the view overrides.
 */
public interface BrightnessRestorable {

    default void restore() {
        restoreBrightness();
        close();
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
