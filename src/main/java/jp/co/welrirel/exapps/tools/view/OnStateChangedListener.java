package jp.co.welrirel.exapps.tools.view;

/**
 * Listener of a {@link SliderCheckBox} switch: told the new state when the user flips it.
 */
public interface OnStateChangedListener extends SliderCheckBox.StateChangeListener {
}
