/*
 * Page-move callbacks: start, each page reached, and end.
 */
package app.viewer.callback;

public interface PageMoveListener {
	public abstract void onPageMove(int page);
	public abstract void onMoveEnd();
	public abstract void onMoveStart();
}
