/*
 * Extends ListView so that adapter rows 0 and count-1 act as edge rows the list springs back from.
 * Touch release, focus loss and over-scroll can call checkBounce, which starts a Scroller that
 * scrollHandler advances one message at a time, repositioning the list until the scroll ends. Key
 * and trackball input stop at rows 1 and count-2, and the scroll bar math treats rows 1..count-2
 * as the content. The caller must set scrollOffset, scrollSpeed and itemHeight, and
 * ScrollStopListener hears whenever the list settles.
 */
package jp.co.welrirel.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Scroller;

public class EBookListView extends ListView {
    private static final String TAG = "EBookListView";
    
    public static final int SCROLL_DURATION_BASE = 10;
    /**
     * Set by checkBounce and cleared when the bounce ends; while true, touches are refused and
     * each handler step goes on.
     */
    private volatile boolean bouncing = false;
    public boolean trimScrollRange;
    /**
     * 0 means no edge drag and 1 means this drag pulled an edge row into view; 2 is never assigned
     * here, but when set it makes over-scroll and release bounce and makes focus loss skip the
     * superclass.
     */
    public int overscrollState = 0;
    public boolean resetSelection = true;
    public boolean listenerNotified = true;
    Scroller scroller;
    public int scrollSpeed;
    /**
     * Divides the bounce distance in startBounceScroll and offsets row 0 while bouncing to the
     * top.
     */
    public int scrollOffset;
    /**
     * Uniform row height in pixels; the scroll bar extent divides by it and the bottom bounce
     * limit multiplies it.
     */
    public int itemHeight;
    Context context;
    
    private ScrollStopListener scrollStopListener;
    public interface ScrollStopListener {
        public void onScrollStop();
    }
    /**
     * Linear 2.5t up to t = 0.33 (value 0.825), then log10(t)/3 + 1, which starts near 0.84 and
     * reaches 1 at t = 1, so the bounce starts fast and eases out.
     */
    class ScrollInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float t) {
            //linear start, then a logarithmic curve
            return (float) ((t < 0.33f) ? (2.5f * t) : (Math.log10(t) / 3 + 1));
        }
    }
    /**
     * One message per bounce step: arg1 is the total signed distance (negative toward the top),
     * and the handler re-sends itself until the Scroller ends, the bottom limit is hit, touch mode
     * is left or bouncing is cleared.
     */
    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(getAdapter() == null) return;
            if(!bouncing) return;
            // Drops the animation but still notifies the listener, via resetHandler for upward
            // bounces so row 1 is selected first.
            if(!isInTouchMode()){
                //Left touch mode during bounce
                setSelection(-1);
                ((BaseAdapter)getAdapter()).notifyDataSetChanged();
                if(msg.arg1 < 0 ){
                    //if scrolling to TOP, resetHandler selects the first item and calls the listener
                    resetHandler.sendEmptyMessage(0);
                }else{
                    if(scrollStopListener != null)
                        scrollStopListener.onScrollStop();
                }
                overscrollState = 0;
                bouncing = false;
                return;	
            }
            Scroller localScroller = scroller;
            boolean more = localScroller.computeScrollOffset();
            int position = localScroller.getCurrY();
            if(!more) { // reach end scroll offset
                overscrollState = 0;
                resetSelection = true;
                bouncing = false;
                if(msg.arg1 > 0){
                    ((BaseAdapter)getAdapter()).notifyDataSetChanged();
                    setSelection(-1);
                }else{
                    ((BaseAdapter)getAdapter()).notifyDataSetChanged();
                    setSelection(1);
                }
                if(scrollStopListener != null)
                    scrollStopListener.onScrollStop();
                return;
            }
            else if(msg.arg1 < 0) { // scroll to top
                // position runs from 0 to arg1; with arg1 -60 and scrollOffset 120, row 0's top
                // moves from -60 to -120, so a 120-pixel row 0 ends just above the list.
                setSelectionFromTop(0, position - msg.arg1 - scrollOffset);
            }
            else { // scroll to bottom
                // The last row's top starts where it was (getHeight() - arg1) and ends at
                // getHeight(), below the visible area.
                int scrollBottom = position - msg.arg1 + getHeight();
                int adapterLastCount = getAdapter().getCount();
                // Caps at the bottom of rows 1..count-2: count 5, itemHeight 100, height 400 and
                // arg1 50 give scrollBottom 350 >= 300, so the list pins at 300 on the first step.
                if (scrollBottom >= (adapterLastCount - 2) * itemHeight) { // reached the bottom limit
                    setSelectionFromTop(adapterLastCount - 1, (adapterLastCount - 2) * itemHeight);
                    resetSelection = true;
                    bouncing = false;
                    ((BaseAdapter)getAdapter()).notifyDataSetChanged();
                    if(scrollStopListener != null)
                        scrollStopListener.onScrollStop();
                    setSelection(-1);
                    return;
                }
                setSelectionFromTop(adapterLastCount - 1, scrollBottom);
            }
            awakenScrollBars();
            Message m = scrollHandler.obtainMessage();
            m.arg1 = msg.arg1;
            scrollHandler.sendMessage(m);
        }
    };
    Handler resetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setSelection(1);
            if(scrollStopListener != null)
                scrollStopListener.onScrollStop();
        }
    };
    public boolean customScrollBar = true;
    public EBookListView(Context context) {
        super(context);
        this.context = context;
    }
    public EBookListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    public EBookListView(Context context, AttributeSet attrs, int defStyle) {
        super(context);
        this.context = context;
    }

    /**
     * Duration grows with distance: scrollY -60, scrollOffset 120 and scrollSpeed 200 give 0.5 *
     * 200 + 10 = 110 ms; the Scroller runs from y 0 to scrollY and the first message starts the
     * handler loop.
     */
    private void startBounceScroll(int scrollY){
        scroller = new Scroller(context, new ScrollInterpolator());
        int duration = (int) (1.0f * Math.abs(scrollY)/scrollOffset * scrollSpeed) + SCROLL_DURATION_BASE;
        scroller.startScroll(0, 0, 0, scrollY, duration);
        Message m = scrollHandler.obtainMessage();
        m.arg1 = scrollY;
        scrollHandler.sendMessage(m);
    }
    
    /**
     * Thumb size is the range times (rows that fit + 2) over the row count: range 1000, height
     * 400, itemHeight 100 and 20 rows give 300; it shrinks to the hidden share of row 0 when that
     * row shows, and is rescaled by the last row's top over its height plus one when the last row
     * shows.
     */
    @Override
    protected int computeVerticalScrollExtent() {
        if(!customScrollBar)
            return super.computeVerticalScrollExtent();
        
        final int count = getChildCount();
        int itemCount = getCount();
        if (count > 0 && itemCount > 0) {
            int extent = computeVerticalScrollRange() * ((getHeight() / itemHeight) + 2) / itemCount;
            if (getFirstVisiblePosition() == 0) {
                // Adjust to remove the contribution of a scrolled first child
                View firstChild = getChildAt(0);
                final int top = firstChild.getBottom();
                final int height = firstChild.getHeight()+1;
                if (top > 0) {
                    extent = (int) ((height - top) * 1.0 / height * extent);
                }
            }
            final int lastPos = --itemCount;
            if(getLastVisiblePosition() == lastPos){
                View lastVisibleItem = getChildAt(count-1);
                final int bottom = lastVisibleItem.getTop();
                final int height = lastVisibleItem.getHeight()+1;
                if(bottom < getHeight()){
                    extent = (int)(bottom * 1.0 / height * extent);
                }
            }
            return extent;
        }
        return 0;
    }
    /**
     * Returns 0 while row 0 or a top-aligned row 1 leads, the full range once the last row's top
     * is on screen, and otherwise the pixels scrolled past row 1 mapped onto the range: first
     * visible 5, row height 100, top -40, 22 rows, height 400 and range 700 give 440 / 1600 * 700
     * + 1 = 193.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        if(!customScrollBar)
            return super.computeVerticalScrollOffset();
        
        int fvi = getFirstVisiblePosition();
        int lvi = getLastVisiblePosition();
        int count = getChildCount();
        int adapter_count = getCount();
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent() + 1;
        int h = getHeight();
        if (fvi < 0 || count <= 0) {
            return 0;
        } else {
            View child = getChildAt(0);
            int top = child.getTop();
            final int bottom = child.getBottom();
            int height = child.getHeight();
            
            View lastChild = getChildAt(count - 1);
            final int lastTop = lastChild.getTop();
            if (height > 0) {
                if(fvi == 0 && bottom >= 0 || fvi == 1 && top >= 0){
                    return 0;
                }
                boolean scroll_to_last = lvi == adapter_count - 1 && lastTop <= h;
                if(scroll_to_last)
                    return range;
                if(fvi == 0 && bottom < 0){
                    fvi++;
                    child = getChildAt(1);
                    height = child.getHeight();
                    top = child.getTop();
                }
                return Math.max((int)(((fvi - 1) * height - top) * 1.0 / ((adapter_count - 2) * height - h) * range) + 1, 0);
            } else {
                return 0;
            }
        }
    }
    /**
     * Unless trimScrollRange is set, two view heights are taken off the default range.
     */
    @Override
    protected int computeVerticalScrollRange() {
        if(!trimScrollRange)
            return super.computeVerticalScrollRange() - 2 * getHeight();
        else
            return super.computeVerticalScrollRange();
    }
    
    /**
     * Refuses trackball moves from row 1 upward or from row count-2 downward, and refreshes the
     * adapter with resetSelection set while an edge row taller than one pixel shows.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if(event.getY() < 0 && getSelectedItemPosition() == 1)
            return true;
        if(event.getY() > 0 && getSelectedItemPosition() == getAdapter().getCount() - 2)
            return true;
        
        if(getChildCount() > 0 && 
                ((getChildAt(0).getHeight() > 1 && getFirstVisiblePosition() == 0) ||
                (getChildAt(getChildCount() - 1).getHeight() > 1 && getLastVisiblePosition() == getAdapter().getCount() - 1))){
            resetSelection = true;
            ((BaseAdapter)getAdapter()).notifyDataSetChanged();
        }
        return super.dispatchTrackballEvent(event);
    }

    /**
     * Messages from obtainMessage() and sendEmptyMessage(0) all have what = 0, so this clears
     * every queued bounce step and reset.
     */
    public void cancelPendingMessages(){

        if(scrollHandler != null)
            scrollHandler.removeMessages(0);

        if(resetHandler != null)
            resetHandler.removeMessages(0);
    }

    /**
     * Bounces up by the gap between row 0's bottom and the top padding when row 0 leads, or down
     * by the gap above the bottom padding when the last row shows; otherwise the list counts as
     * settled. Does nothing without children.
     */
    public void checkBounce(){
        int listViewChildCount = getChildCount();
        int top = 0, bottom = 0;
        if(listViewChildCount == 0){
            return;
        }else{
            bouncing = true;
        }
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        View child = getChildAt(0);
        top = child.getBottom();
        child = getChildAt(listViewChildCount - 1);
        bottom = child.getTop();
        int from_top = top - paddingTop;
        int from_bottom = getHeight() - paddingBottom - bottom;
        
        if( from_top > 0 && getFirstVisiblePosition() == 0){
            app.log.Logger.logDebug(TAG, "bounce to top");
            startBounceScroll(-from_top);
        }
        else if(from_bottom > 0 && getLastVisiblePosition() == getAdapter().getCount() - 1){
            app.log.Logger.logDebug(TAG, "bounce to bottom");
            startBounceScroll(from_bottom);
        }
        else{
            if(scrollStopListener != null)
                scrollStopListener.onScrollStop();

            resetSelection = true;
            ((BaseAdapter)getAdapter()).notifyDataSetChanged();
            bouncing = false;
        }
    }
    
    public void showScrollBars(){
        awakenScrollBars();
    }

    /**
     * As with the trackball, D-pad moves out of rows 1 and count-2 toward the edges are consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && getSelectedItemPosition() == 1)
            return true;
        else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && getSelectedItemPosition() == getAdapter().getCount() - 2)
            return true;
        // Hands key-down events to onKeyDown of the superclass.
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Cleared on each touch down and set by onOverScrolled, so a release knows whether this
     * gesture over-scrolled.
     */
    private boolean overScrolled;
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        overScrolled = true;
        if(overscrollState == 2)
            checkBounce();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(bouncing)
            return false;
        boolean to_return = super.onTouchEvent(ev);
        // Edge handling needs a content row besides rows 0 and count-1; smaller lists just notify
        // the listener on every event.
        if(getCount() > 2 && getChildCount() > 0){ 
            if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                overScrolled = false;
                int pos = pointToPosition((int)ev.getX(), (int)ev.getY());
                if(pos == -1){
                    return to_return;
                }
                overscrollState = 0;
                resetSelection = false;
                listenerNotified = false;
            }
            
            if(ev.getAction() == MotionEvent.ACTION_MOVE){
                if(overscrollState != 1){
                    // Row 0 straddling the top edge, or the last row straddling the bottom while
                    // the list isn't at its top, marks an edge pull.
                    boolean topOverscrolled = getChildAt(0).getBottom() > 0 && getChildAt(0).getTop() < 0 && getFirstVisiblePosition() == 0;
                    
                    int children_count = getChildCount();
                    int adapter_count = getCount();
                    int listview_height = getHeight();
                    int bottomchild_visibility = getChildAt(children_count - 1).getBottom() > listview_height && getChildAt(children_count - 1).getTop() < listview_height && getLastVisiblePosition() == adapter_count - 1 ? 1 : 0;
                    if(topOverscrolled || 
                            bottomchild_visibility != 0 && 
                            (getChildAt(0).getTop() != 0 || getFirstVisiblePosition() > 1 ))
                    {
                        overscrollState = 1;
                    }
                }
            }
            
            if(ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP){
                // When listenerNotified is true the listener is told directly; the checks below
                // run only when it is false.
                if(listenerNotified && scrollStopListener != null)
                    scrollStopListener.onScrollStop();
                if(overscrollState == 1 && !listenerNotified){
                    //conscious overscroll, bounce on
                    checkBounce();
                }
                if(overscrollState == 0 && !listenerNotified){
                    //refresh listeners when scroll stops inside a page
                    int pos = pointToPosition((int)ev.getX(), (int)ev.getY());
                    // Releasing over a content row settles in place; over an edge row or over no
                    // row (-1) it bounces.
                    if(pos > 0 && pos < getCount() - 1){
                        resetSelection = true;
                        if(scrollStopListener != null)
                            scrollStopListener.onScrollStop();
                    }
                    else
                        checkBounce();
                }
                if(overScrolled && overscrollState == 2){
                    checkBounce();
                }
            }
        } else {
            if(scrollStopListener != null)
                scrollStopListener.onScrollStop();
        }
        return to_return;
    }
    
    /**
     * Focus loss in state 2 skips the superclass; during an edge drag (state 1) it runs the
     * superclass and then bounces.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if(!hasWindowFocus && overscrollState == 2)
            return;
        super.onWindowFocusChanged(hasWindowFocus);
        if(!hasWindowFocus && overscrollState == 1)
            checkBounce();
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // awakenScrollBars returns false when it starts no fade, so invalidate redraws instead.
        if(visibility == VISIBLE && !awakenScrollBars()){
            invalidate();
        }
    }
    
    public void setOnScrollStopListener(ScrollStopListener listener) {
        scrollStopListener = listener;
    }
}
