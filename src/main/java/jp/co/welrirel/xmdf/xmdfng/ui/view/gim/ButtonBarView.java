/*
 * Builds a bar of two bookmark buttons inside a given container and turns a click on either button
 * into a jump to that bookmark's page. addItem fills the first button and then the second. Because
 * addItem hides the container, callers show the bar afterwards with setEnabled or applyVisibility.
 * Each button's listener parses its link once, when the item is added. It reads the bookmark
 * handler, error listener and bookmark target only when clicked, so setting those later also
 * affects buttons already added.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view.gim;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.viewer.callback.ContentEventListener;
import app.viewer.callback.PageViewController;
import app.viewer.error.ViewerException;
import jp.co.welrirel.xmdf.xmdfng.RecentItemStack;
import jp.co.welrirel.xmdf.xmdfng.menu.MenuListeners;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkControl;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;
import jp.co.welrirel.xmdf.xmdfng.util.ViewerUtils;

@SuppressWarnings("deprecation")
public class ButtonBarView {

    private static final int BUTTON_HEIGHT_PORTRAIT = 66;

    private static final int BUTTON_HEIGHT_LANDSCAPE = 66;

    private static final int BUTTON_PADDING = 13;

    private static final int BUTTON_WIDTH_PORTRAIT = 55;

    private static final int BUTTON_WIDTH_LANDSCAPE = 55;

    private static final int BAR_HEIGHT_PORTRAIT = 88;

    private static final int BAR_HEIGHT_LANDSCAPE = 88;

    private static final int BAR_PADDING = 12;

    private static final int BAR_WIDTH_PORTRAIT = 84;

    private static final int BAR_WIDTH_LANDSCAPE = 84;

    private LinearLayout container;

    private Button firstButton;

    private Button secondButton;

    private int buttonCount;

    private PageViewController bookmarkHandler;

    private BookmarkInfo bookmarkTarget;

    private ContentEventListener errorListener;
    
    private boolean enabled = true;

    public ButtonBarView(LinearLayout container, Context context, PageViewController bookmarkHandler) {
        this.container = container;
        this.bookmarkHandler = bookmarkHandler;
        LayoutInflater inflater = LayoutInflater.from(context);
        View bookmarkButtonView = inflater.inflate(jp.co.welrirel.util.ResourceIds.LayoutIds.bookmarkButtonBar, null);
        firstButton = (Button) bookmarkButtonView.findViewById(jp.co.welrirel.util.ResourceIds.ViewIds.bookmarkFirstButton);
        secondButton = (Button) bookmarkButtonView.findViewById(jp.co.welrirel.util.ResourceIds.ViewIds.bookmarkSecondButton);
        // The inflated bar fills the container, and both buttons stay hidden until addItem gives
        // them a link.
        this.container.addView(bookmarkButtonView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        firstButton.setVisibility(View.INVISIBLE);
        secondButton.setVisibility(View.INVISIBLE);
    }

    private void setButtonItem(int id, String bookmarkUri) {
        Button button;
        // The first call fills firstButton. The second call, and any later one, reuses
        // secondButton and replaces its listener, until reset sets the count back to zero.
        if (buttonCount == 0) {
            button = firstButton;
        } else {
            button = secondButton;
        }
        // A null or empty link hides the slot but still counts it, so the next item still lands on
        // secondButton.
        if (bookmarkUri != null && bookmarkUri.length() > 0) {
            button.setOnClickListener(new MenuListeners.ClickGuardListener(new BookmarkClickListener(id, bookmarkUri)));
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
        }
        buttonCount++;
    }

    public void addItem(int id, String bookmarkUri) {
        setButtonItem(id, bookmarkUri);
        // Hiding the container after every add keeps the bar out of sight until setEnabled(true)
        // or applyVisibility shows it.
        hide();
    }

    public boolean hasItems() {
        return buttonCount > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Listeners already attached stay on the buttons, and the container's visibility is left as it
     * was; only the slot count and the button visibility change.
     */
    public void reset() {
        firstButton.setVisibility(View.INVISIBLE);
        secondButton.setVisibility(View.INVISIBLE);
        buttonCount = 0;
    }

    public void relayout() {
        container.requestLayout();
    }

    public void setErrorListener(ContentEventListener listener) {
        errorListener = listener;
    }

    public void setBookmarkTarget(BookmarkInfo bookmarkTarget) {
        this.bookmarkTarget = bookmarkTarget;
    }

    public void setBookmarkHandler(PageViewController bookmarkHandler) {
        this.bookmarkHandler = bookmarkHandler;
    }

    public void setEnabled(boolean enabled) {
        this.container.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        this.enabled = enabled;
    }
    
    /**
     * Reapplies the last value passed to setEnabled, for example after hide has made the container
     * invisible.
     */
    public void applyVisibility() {
        this.container.setVisibility(this.enabled ? View.VISIBLE : View.INVISIBLE);
    }
    
    public void hide() {
        container.setVisibility(View.INVISIBLE);
    }

    class BookmarkClickListener implements View.OnClickListener {

        private BookmarkInfo bookmark;

        public BookmarkClickListener(int id, String bookmarkUri) {
            // The id and link are combined into a viewer URL and parsed here, so this listener's
            // target never changes.
            this.bookmark = ViewerUtils.parseViewLink(ViewerUtils.buildKjViewerUrl(id, bookmarkUri));
        }

        @Override
        public void onClick(View view) {
            if (bookmarkHandler == null) {
                return;
            }
            // When the handler rejects the page, error 74015 goes to the error listener with a
            // dialog callback that does nothing, and no move happens. Without an error listener
            // the click is dropped silently.
            if (!bookmarkHandler.isPageValid(bookmark.getViewId())) {
                if (errorListener != null) {
                    ViewerException e = new ViewerException(74015, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nop
                        }
                    });
                    errorListener.onViewerException(e);
                }
                return;
            }
            // Before moving, the shared bookmark icon is hidden and bookmarkTarget (null if never
            // set) is pushed onto the recent-item stack. The handler then moves to the bookmark's
            // view with the argument 2.
            BookmarkControl.getInstance(container.getContext()).hideIcon();
            RecentItemStack.getInstance().push(bookmarkTarget);
            bookmarkHandler.moveToPosition(bookmark.getViewId(), bookmark, 2);
        }
    }
}
