/*
 * Lays its children, the menu sheets, side by side at the view's full width and pages between them
 * by scrolling horizontally. A touch that moves past the touch slop is intercepted and scrolls the
 * content directly; on release a fling faster than SNAP_VELOCITY moves one sheet, otherwise the
 * nearest sheet is chosen. snapToScreen animates there through the Scroller, and computeScroll
 * drives that animation frame by frame and, once it ends, commits targetScreen to currentScreen
 * and tells the listener.
 */
package jp.co.welrirel.uiparts.optionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager of the option menu's sheets: one sheet fills the width, a drag or fling moves
 * to the next one, and {@link #snapToScreen} scrolls there with animation.
 */
public class OptionMenuScrollView extends ViewGroup
{
    /**
     * Fling threshold in pixels per second, matching computeCurrentVelocity(1000) below; it is
     * compared as it is, not scaled for screen density.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller scroller;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private OnScrollFinishListener scrollFinishListener;
    private int currentScreen = 0;
    /**
     * -1 means no snap is pending; computeScroll uses it to report each snap's finish only once.
     */
    private int targetScreen = -1;
    private float lastMotionX;
    private boolean dragging = false;

    public interface OnScrollFinishListener
    {
        void onScrollFinish(int sheet);

        void onScrollStart(int sheet);
    }

    public OptionMenuScrollView(Context context)
    {
        this(context, null);
    }

    public OptionMenuScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollFinishListener(OnScrollFinishListener l)
    {
        scrollFinishListener = l;
    }

    public boolean isScrollFinished()
    {
        return scroller.isFinished();
    }

    /** Jumps to the sheet without animation. */
    public void setCurrentScreen(int screen)
    {
        // A running snap is stopped so its later frames cannot scroll away from this sheet, and
        // its target is dropped, so no finish is reported for it.
        if (!scroller.isFinished())
        {
            scroller.abortAnimation();
        }
        currentScreen = clamp(screen);
        targetScreen = -1;
        // Before the first layout getWidth() is 0 and this scrolls to 0; onLayout then scrolls to
        // currentScreen at the real width.
        scrollTo(currentScreen * getWidth(), 0);
    }

    /** Scrolls to the sheet; the listener hears of the start and, at the end, of the new sheet. */
    public void snapToScreen(int screen)
    {
        int whichScreen = clamp(screen);
        targetScreen = whichScreen;
        if (scrollFinishListener != null)
        {
            scrollFinishListener.onScrollStart(whichScreen);
        }
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration is twice the distance in ms, capped at 600: a 200 px move takes 400 ms, and
        // a 720 px sheet takes 600 ms.
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
        invalidate();
        // With zero distance the duration is also 0, and computeScroll is run at once instead of
        // only on the next draw.
        if (delta == 0)
        {
            computeScroll();
        }
    }

    private int clamp(int screen)
    {
        // Keeps the index within 0 to childCount - 1; with no children the only value is 0.
        return Math.max(0, Math.min(screen, Math.max(0, getChildCount() - 1)));
    }

    @Override
    public void computeScroll()
    {
        // While the Scroller runs, each frame scrolls to its current position and asks for another
        // draw; the first call after it finishes takes the else branch.
        if (scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
        else if (targetScreen != -1)
        {
            currentScreen = targetScreen;
            targetScreen = -1;
            if (scrollFinishListener != null)
            {
                scrollFinishListener.onScrollFinish(currentScreen);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Each sheet is exactly the view's width, and its height comes from MATCH_PARENT against
        // this view's height spec.
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.MATCH_PARENT);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        // An exact height keeps what super.onMeasure set; otherwise the height is the tallest
        // sheet's.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
        {
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // Children sit in a row at x = i * width; pages are reached by scrolling, never by
            // moving the children.
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // Only while no snap is animating, so a layout pass mid-scroll does not jump; after a size
        // change the current sheet stays in view at the new width.
        if (scroller.isFinished())
        {
            scrollTo(currentScreen * (r - l), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            lastMotionX = ev.getX();
            // A touch that lands during a snap is taken at once, so the moving pages can be
            // caught.
            dragging = !scroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - lastMotionX) > touchSlop)
            {
                dragging = true;
                // lastMotionX is reset where the slop is crossed, so scrolling starts from there
                // instead of jumping by the slop distance.
                lastMotionX = ev.getX();
            }
            break;
        default:
            // Up and cancel end any drag, so the next gesture goes to the children until it moves
            // past the slop.
            dragging = false;
            break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (velocityTracker == null)
        {
            // The tracker lasts one gesture: obtained on its first event and recycled on up or
            // cancel.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            if (!scroller.isFinished())
            {
                scroller.abortAnimation();
            }
            lastMotionX = ev.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            // A finger moving left gives a positive delta and scrolls right, toward later sheets;
            // the result is held between the first and the last sheet.
            int deltaX = (int) (lastMotionX - ev.getX());
            lastMotionX = ev.getX();
            int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
            scrollTo(Math.max(0, Math.min(maxX, getScrollX() + deltaX)), 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            velocityTracker.computeCurrentVelocity(1000);
            int velocityX = (int) velocityTracker.getXVelocity();
            // At least 1, so the division below never divides by zero when the view has no width
            // yet.
            int width = Math.max(1, getWidth());
            // A positive velocity is a rightward fling and goes back one sheet; at either end a
            // fling falls through to the nearest-sheet case.
            if (velocityX > SNAP_VELOCITY && currentScreen > 0)
            {
                snapToScreen(currentScreen - 1);
            }
            else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1)
            {
                snapToScreen(currentScreen + 1);
            }
            else
            {
                // Rounds to the nearest sheet: with width 720, scrollX 1000 gives (1000 + 360) /
                // 720 = 1 and scrollX 1100 gives 2.
                snapToScreen((getScrollX() + width / 2) / width);
            }
            velocityTracker.recycle();
            velocityTracker = null;
            dragging = false;
            break;
        default:
            break;
        }
        return true;
    }
}
