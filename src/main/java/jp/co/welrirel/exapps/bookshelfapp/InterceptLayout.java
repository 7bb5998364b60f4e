/*
 * Provides a LinearLayout that decides, from the BookShelfApp search field state and a list of
 * registered hit areas, whether to take touch events from its children. On a touch down outside
 * every hit area, it hides the soft keyboard and makes a focused search field unfocusable. It also
 * passes size changes on to an optional listener.
 */
package jp.co.welrirel.exapps.bookshelfapp;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class InterceptLayout extends LinearLayout {

	private Handler handler;
	private List<List<Integer>> hitPaths = new ArrayList<List<Integer>>();
	private OnViewSizeChangedListener sizeChangedListener = null;
	private BookShelfApp shelfApp;
	/**
	 * This field initializer runs after the superclass constructor, so getContext() already
	 * returns the constructor's context here.
	 */
	private InputMethodManager inputMethodManager
	 = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

	public InterceptLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// When the layout lives in any other context, shelfApp stays null, every shelfApp check is
		// skipped, and only the hit-area test and keyboard hiding remain.
		if (getContext() instanceof BookShelfApp) {
			shelfApp = (BookShelfApp) getContext();
		}
	}

	/**
	 * ids is a chain of nested view ids, each one looked up inside the previous view. Each level
	 * offsets the inner rect by its parent's left and top, and vertically by the parent's scroll.
	 * For example, an outer top of 100 scrolled by 40 with an inner top of 20 gives 80.
	 */
	private Rect computeHitRect(View view, List<Integer> ids) {
		View v = view.findViewById(ids.get(0));
		Rect vRect = new Rect();
		v.getHitRect(vRect);
		if (ids.size() == 1) {
			return vRect;
		} else {
			Rect viRect = computeHitRect(v, ids.subList(1, ids.size()));
			Rect result = new Rect();
			result.bottom = vRect.top + viRect.bottom - v.getScrollY();
			result.top = vRect.top + viRect.top - v.getScrollY();
			result.left = vRect.left + viRect.left;
			result.right = vRect.left + viRect.right;
			return result;
		}
	}

	public void addHitPath(List<Integer> ids) {
		hitPaths.add(ids);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		//検索欄がない場合はインターセプトしない
		if (shelfApp != null && shelfApp.mSearchText == null) {
			return false;
		}

		//検索欄がフォーカス不可の場合
		if (shelfApp != null && !shelfApp.mSearchText.isFocusable()) {
			// In keyboard state 1, touches are intercepted while the search field cannot take
			// focus; any other state hides the fake list and lets the touch through.
			if (shelfApp.mSoftKeyBoardState == 1) {
				return true;
			}
			shelfApp.hideFakeList();
			return false;
		}

		if (shelfApp != null && shelfApp.mSoftKeyBoardState == 17) {
			shelfApp.hideFakeList();
			return false;
		}

		float ex = ev.getX();
		float ey = ev.getY();
		// The scroll offset is added so the touch point uses the same content coordinates as
		// computeHitRect.
		int dx = (int) (ex + getScrollX());
		int dy = (int) (ey + getScrollY());

		for (List<Integer> hitPath : hitPaths) {
			// A touch inside any registered area is always left to the children.
			if (computeHitRect(this, hitPath).contains(dx, dy)) {
				return false;
			}
		}

		//アクションダウンでソフトキーを隠し、検索欄のフォーカスを外す
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			//毎回閉じる
			inputMethodManager.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
			if (shelfApp != null && shelfApp.mSearchText.isFocused()) {
				//フォーカスはずす
				shelfApp.mSearchText.setFocusable(false);
			}
			if (shelfApp != null && shelfApp.mSoftKeyBoardState == 1) {
				return true;
			}
		} else {
			// Only ACTION_DOWN is ever handled here; moves, ups and cancels always pass through.
			return false;
		}

		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The listener is called before the superclass handles the size change.
		if (sizeChangedListener != null) {
			sizeChangedListener.onViewSizeChanged(w, h, oldw, oldh);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setOnViewSizeChangedListener(OnViewSizeChangedListener l) {
		this.sizeChangedListener = l;
	}

	public interface OnViewSizeChangedListener {
		public void onViewSizeChanged(int w, int h, int oldw, int oldh);
	}
}
