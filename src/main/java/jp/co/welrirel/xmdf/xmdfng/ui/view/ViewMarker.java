/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

public final class ViewMarker {
}
