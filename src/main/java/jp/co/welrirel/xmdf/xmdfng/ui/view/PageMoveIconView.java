/*
 * Builds one white label on a dark translucent backing at the top centre. Each showIcons call
 * fills it with one line per flag that is set, in the fixed order bookmark, jump, first, last.
 * Each call cancels any pending hide before showing, so the label stays up for SHOW_MS after the
 * latest call rather than the first. clearIcons hides the label and drops the pending hide, and
 * the posted Runnable goes through that same clearIcons.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.welrirel.util.R;

/**
 * A notice over the page after a move: whether the first or the last page is reached, and
 * whether the move came from a bookmark or a link. It goes away by itself after SHOW_MS.
 */
public class PageMoveIconView extends FrameLayout {

    /**
     * Milliseconds from the latest showIcons call until the label is hidden.
     */
    public static final long SHOW_MS = 1500L;

    private final TextView label;

    /**
     * One instance for the life of the view, so removeCallbacks can find and cancel a post made by
     * an earlier call.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            clearIcons();
        }
    };

    public PageMoveIconView(Context context) {
        super(context);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        // ARGB with alpha 0xC0 over black: a mostly opaque dark backing behind the white text.
        label.setBackgroundColor(0xC0000000);
        label.setPadding(24, 12, 24, 12);
        label.setVisibility(View.GONE);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    /** Shows the notices that apply; nothing when none does. */
    public void showIcons(boolean first, boolean last, boolean fromBookmark, boolean fromJump) {
        StringBuilder text = new StringBuilder();
        append(text, fromBookmark, R.string.page_move_bookmark);
        append(text, fromJump, R.string.page_move_jump);
        append(text, first, R.string.page_move_first);
        append(text, last, R.string.page_move_last);
        // Cancelled before either branch, so an older timer cannot hide new text early. For
        // example, calls at 0 ms and 1000 ms hide the label at 2500 ms, not at 1500 ms.
        removeCallbacks(hideRunnable);
        if (text.length() == 0) {
            clearIcons();
            return;
        }
        label.setText(text);
        label.setVisibility(View.VISIBLE);
        postDelayed(hideRunnable, SHOW_MS);
    }

    /**
     * Adds the string of resId as its own line when shown is true. The newline goes only between
     * entries, so bookmark plus last gives two lines with no trailing break.
     */
    private void append(StringBuilder text, boolean shown, int resId) {
        if (shown) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(getContext().getString(resId));
        }
    }

    public void clearIcons() {
        removeCallbacks(hideRunnable);
        label.setVisibility(View.GONE);
    }
}
