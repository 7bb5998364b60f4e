/*
 * Select palette control: start and end, enabling, visibility, an animation listener, text, reset
 * and a palette-type int; the flag of setVisiblePalette is named isTextPaletViewer.
 */
package app.viewer.callback;

import android.view.animation.Animation;

public interface SelectPaletListener {
		public abstract void onSelectStart();
		public abstract void onSelectEnd();
		public abstract void setSelectEnabled(boolean enable);
		public abstract void setSelectVisible(boolean visible);
		public abstract void setSelectAnimation(Animation.AnimationListener listener);
		public abstract int getPalleteType();
		public abstract void setSelectText(String str);
		public abstract void resetSelect();
		public abstract void setVisiblePalette(boolean isTextPaletViewer);
}
