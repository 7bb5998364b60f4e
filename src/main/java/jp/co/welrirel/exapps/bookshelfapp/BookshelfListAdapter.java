/*
 * Supplies the rows of a bookshelf-style ListView from an array of mixed entries (books, shelves,
 * authors and folder keys), and pads the list with a blank spacer row above and below whose height
 * follows the list's bounce distance. getView wraps a reusable ViewHolder of three stacked
 * layouts. The bind methods pick one layout per entry type, and then loadItemImage fills in the
 * images, some of them taken from a thumbnail cache keyed by content id. Two animations share the
 * busy and isBouncing flags with the owning screen. One is an in-animation that plays on each
 * bound row while busy is set and clears busy when the bottom-most visible row finishes. The other
 * is a BounceAnimator: bounceToPosition computes its offsets, getView applies it to every row it
 * returns, and it disables the owner's buttons until it ends. A separate single-row mode shows
 * only a header view when hasHeader is set and headerView is present.
 */
package jp.co.welrirel.exapps.bookshelfapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import jp.co.welrirel.bsfw.cmc.dbaccess.Author;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.exapps.bookshelfapp.BookShelfApp.BookEntry;
import jp.co.welrirel.exapps.bookshelfapp.BookShelfApp.ContentsKeyPair;
import jp.co.welrirel.exapps.bookshelfapp.animation.RotateXAnimation;
import jp.co.welrirel.exapps.bookshelfapp.tab.AbsTabState;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

// Custom ListAdapter class for bookshelf books
public class BookshelfListAdapter extends AbsTabState.TabAdapter{
    private static final String TAG = "BookshelfListAdapter";
    
    /**
     * Backing rows, which are BookEntry, InfoEntry, Author or ContentsKeyPair objects. Outside
     * header mode they appear at positions 1 to items.length, with blank spacer rows at 0 and
     * items.length + 1. Null means no rows at all, and getCount returns 0.
     */
    public Object[] items;
    /**
     * Owning screens. Whichever is non-null has its buttons disabled and re-enabled around
     * bounces, in-animations and bookmark taps. Where code picks a list view, markerList's wins
     * when both are set.
     */
    public BookShelfApp bookShelf;
    public MarkerListApp markerList;

    /**
     * Upper bound on how many thumbnails preloadBitmaps decodes ahead of binding.
     */
    public int preloadCount;
    /**
     * Row height in pixels for newly created row wrappers; 0 or less falls back to MATCH_PARENT.
     * Together with itemWidth it also sets the pivot of the in-animation.
     */
    public int itemHeight;
    public int itemWidth;
    /**
     * Duration of the in-animation played on each bound row while busy is set. scrollAnimDuration
     * is the duration of every bounce translation.
     */
    public int animDuration;
    public int scrollAnimDuration;
    public float density;
    public boolean isScrolling;
    public boolean isRefreshing;
    /**
     * Set by BounceAnimator.startBounce and cleared by finishBounce or by the early exits in
     * startBounce. While it is true, getView hands every row it returns to animateItem.
     */
    public volatile boolean isBouncing;
    public boolean pendingLoad;
    
    private Context context;
    private LayoutInflater inflater;
    
    private static final int TEXT_WIDTH_SMALL = 30;
    private static final int COVER_SIZE = 60;
    private static final int AUTHOR_WIDTH = 100;

    /**
     * Thumbnails keyed by content id. Only preloadBitmaps fills it; getCachedBitmap reads it but
     * does not store what it loads. Entries leave only through removeCachedBitmap or
     * clearBitmapCache.
     */
    private HashMap<String, Bitmap> bitmapCache;
    /**
     * When hasHeader is set and headerView is non-null, the adapter switches to a one-row mode
     * that shows only this view and ignores items in getCount and getView.
     */
    public LinearLayout headerView;
    public boolean hasHeader;
    /**
     * Created on the first bounceToPosition call and reused for later bounces, so its counters are
     * reset at the start of each bounce.
     */
    private BounceAnimator scrollAnimator;
    /**
     * Built by setItems; bindShelfItem formats InfoEntry titles with it.
     */
    private DateFormat dateFormat;
    
    /**
     * Receives a Message whose arg1 is the row position when a bookmark icon is tapped.
     */
    private Handler handler = null;    
    
    public BookshelfListAdapter(final Context context, final LayoutInflater inflater, final Handler handler) {
        bitmapCache = new HashMap<String, Bitmap>();
        this.inflater = inflater;
        this.context = context; 
        this.handler = handler;
    }

    /**
     * Holds one row's three alternative layouts, stacked full-size in an ItemContainer, plus their
     * child views. Binders pick a layout by making it VISIBLE, hiding the other two and bringing
     * it to the front. getView stores the holder as the tag of the FrameLayout it returns, so
     * recycled rows keep their holder.
     */
    public class ViewHolder {
        LinearLayout topLayout;
        LinearLayout middleLayout;
        LinearLayout bottomLayout;
        ItemContainer container;

        /**
         * The object currently shown. getView reassigns it from getItem before every bind.
         */
        public Object item;

        ImageView statusIcon;
        ImageView lockIcon;
        ImageView coverImage;
        ImageView shelfLock;
        ImageView shelfCover;
        
        ImageView shelfIcon;
        ImageView bookmarkIcon;
        View badge;
        ImageView shelfBadge;
        
        TextView shelfInfo;
        TextView shelfTitle;
        TextView shelfSubtitle;
        TextView titleView;
        TextView subtitleView;
        TextView infoLine1;
        TextView infoLine2;
        TextView infoLine3;
        
        private View getContainer() {
            return container;
        }
        
        public void setContainerVisibility(int visibility) {
            container.setVisibility(visibility);
        }
        
        /**
         * Called from createViewHolder with the normal, info and folder layouts in that order. The
         * container starts INVISIBLE and is made visible only in bindItem, so a holder is never
         * drawn before it has been bound.
         */
        private ViewHolder(final LinearLayout top,
                final LinearLayout middle, final LinearLayout bottom) {
            topLayout = top;
            middleLayout = middle;
            bottomLayout = bottom;

            container = new ItemContainer(context);
            container.setBackgroundResource(ResourceIds.DrawableIds.list_item_background);
            android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            container.addView(top, params);
            container.addView(middle, params);
            container.addView(bottom, params);

            if (topLayout != null) {
                coverImage = (ImageView) topLayout.findViewById(ResourceIds.ViewIds.cover_image);
                badge = topLayout.findViewById(ResourceIds.ViewIds.badge);
                titleView = (TextView) topLayout.findViewById(ResourceIds.ViewIds.title);
                subtitleView = (TextView) topLayout.findViewById(ResourceIds.ViewIds.subtitle);
                bookmarkIcon = (ImageView) topLayout.findViewById(ResourceIds.ViewIds.bookmark_icon);
                statusIcon = (ImageView) topLayout.findViewById(ResourceIds.ViewIds.status_icon);
                lockIcon = (ImageView) topLayout.findViewById(ResourceIds.ViewIds.lock_icon);

                // Buttons are disabled before the message goes out. The tag read here is the
                // Integer position that bindBadge stores each time it shows this icon.
                bookmarkIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (bookShelf != null) {
                            bookShelf.setAllButtonEnabled(false);
                        }
                        if (markerList != null) {
                            markerList.setAllButtonEnabled(false);
                        }

                        // The message carries only the row position in arg1. Without a handler, a
                        // tap just disables the buttons.
                        Message message = new Message();
                        message.arg1 = (Integer)arg0.getTag();
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                    }});
            }

            if (middleLayout != null) {
                infoLine1 = (TextView) middleLayout.findViewById(ResourceIds.ViewIds.info_line1);
                infoLine2 = (TextView) middleLayout.findViewById(ResourceIds.ViewIds.info_line2);
                infoLine3 = (TextView) middleLayout.findViewById(ResourceIds.ViewIds.info_line3);
                shelfCover = (ImageView) middleLayout.findViewById(ResourceIds.ViewIds.shelf_cover);
            }
            if (bottomLayout != null) {
                shelfIcon = (ImageView) bottomLayout.findViewById(ResourceIds.ViewIds.shelf_icon);
                shelfTitle = (TextView) bottomLayout.findViewById(ResourceIds.ViewIds.title);
                shelfSubtitle = (TextView) bottomLayout.findViewById(ResourceIds.ViewIds.subtitle);
                shelfInfo = (TextView) bottomLayout.findViewById(ResourceIds.ViewIds.shelf_info);
                shelfBadge = (ImageView) bottomLayout.findViewById(ResourceIds.ViewIds.shelf_badge);
                shelfLock = (ImageView) bottomLayout.findViewById(ResourceIds.ViewIds.lock_icon);
            }
            container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Row container that swallows pressed-state propagation, so the list's press highlight does
     * not reach the three stacked layouts inside it.
     */
    private static class ItemContainer extends FrameLayout {

        ItemContainer(final Context context) {
            super(context);
        }

        @Override
        protected void dispatchSetPressed(final boolean pressed) {
            // This prevents ListView to call this but pass through the
            // setPressed(boolean) method.
            return;
        }
    }


    /**
     * Spacer rows report as disabled, so all items count as enabled only in single-header mode.
     */
    @Override
    public boolean areAllItemsEnabled() {
        if (hasHeader && headerView != null) {
            return true;
        }
        return false;
    }    

    /**
     * Positions 0 and items.length + 1 are the spacers. For example, with 3 items, positions 0 and
     * 4 are disabled and positions 1 to 3 are enabled.
     */
    @Override
    public boolean isEnabled(final int position) {
        if (hasHeader && headerView != null) {
            return true;
        }
        if (position == 0 || position == items.length + 1) {
            return false;
        }
        return true;
    }    
    
    /**
     * Header mode always reports exactly one row. Otherwise each item adds one row plus the two
     * spacers, so 3 items give 5 rows.
     */
    @Override
    public int getCount() {
        if (hasHeader && headerView != null) {
            return 1;
        }
        if (items == null) {
            return 0;
        }
        return items.length + 2;    // add above and below space
    }

    /**
     * In header mode, positions index items directly. Otherwise position p maps to items[p - 1],
     * and spacers or out-of-range positions give null. With 3 items, position 1 gives items[0] and
     * position 4 gives null.
     */
    @Override
    public Object getItem(final int position) {
        if (hasHeader && headerView != null) {
            if (items == null || position >= items.length || position < 0) {
                return null;
            } else {
                return items[position];
            }
        }
        
        if (items == null || position >= items.length + 2 || position < 0) {
            return null;
        }
        if (position == 0 || position == items.length + 1) {
            return null;
        }
        return items[position - 1];
    }

    /**
     * The position itself serves as the id, or -1 while items is null.
     */
    @Override
    public long getItemId(final int position) {
        if (items == null) {
            return -1;
        }

        else {
            return position;
        }
    }

    /**
     * Type 1 marks spacer rows and the header, and type 0 marks real rows. ListView recycles views
     * by type, so spacer wrappers and holder-tagged row wrappers are never swapped as convertView.
     */
    @Override
    public int getItemViewType(final int position) {
        if (hasHeader && headerView != null) {
            return 1;
        }
        if (position == 0 || position == items.length + 1) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Header mode has only the single header type; otherwise spacers and real rows are two
     * separate types.
     */
    @Override
    public int getViewTypeCount() {
        if (hasHeader && headerView != null) {
            return 1;
        }
        return 2;
    }

    private void applyItems(final Object[] itemList) {
        items = itemList;
    }

    /**
     * Decodes thumbnails for the first min(preloadCount, length) entries into bitmapCache and
     * skips ids already present. For example, preloadCount 10 with 4 books loads 4. A null array
     * does nothing. Whatever loadThumbnail returns is stored, including null, which
     * getCachedBitmap then treats as a miss.
     */
    public void preloadBitmaps(final BookEntry[] bookArray) {
        if (bookArray == null) {
            return;
        }
        int arrayLength = bookArray.length;
        int count = preloadCount < arrayLength ? preloadCount : arrayLength;
        
        for (int i = 0; i < count; i++) {
            ContentItem book = bookArray[i].book;
            if (!bitmapCache.containsKey(book.getContentId())) {
                bitmapCache.put(book.getContentId(), 
                        BookshelfUtil.loadThumbnail(context, book.getDecodedPath(), true));
            }
        }
    }
    
    /**
     * Sets the images of the bound object after a bind method has chosen its layout. Book types 6
     * and 5 draw into the top layout's status icon, and types 3 and 4 into the bottom layout's
     * shelf badge. Other book types get no image here.
     */
    public void loadItemImage(final ViewHolder item) {
        if (item.item instanceof BookEntry) {
            BookEntry bookEntry = (BookEntry)item.item;
            
            ContentItem book = bookEntry.book;
            Bitmap thumbnail;
            // Type 5 books always use the shared folder bitmap instead of a per-book thumbnail.
            if (book.getType() == 5) {
                thumbnail = BookshelfUtil.getFolderBitmap(context);
            } else {
                thumbnail = getCachedBitmap(book.getContentId(), book.getDecodedPath());
            }
            int bookType = book.getType();
            if (bookType == 6 || bookType == 3 || bookType == 4) {
                ImageView mark;
                if (bookType == 6) {
                    item.statusIcon.setImageBitmap(thumbnail);
                    mark = item.lockIcon;
                } else {
                    item.shelfBadge.setImageBitmap(thumbnail);
                    mark = item.shelfLock;
                }
                // For types 6, 3 and 4, a selected entry shows its mark view with the no-image
                // bitmap; otherwise the mark view is hidden, which also clears any mark left by a
                // recycled row.
                if (bookEntry.selected) {
                    mark.setVisibility(View.VISIBLE);
                    mark.setImageBitmap(BookshelfUtil.getNoImageBitmap(context));
                } else {
                    mark.setVisibility(View.INVISIBLE);
                }
            } else if (bookType == 5) {
                item.statusIcon.setImageBitmap(thumbnail);
                item.lockIcon.setVisibility(View.INVISIBLE);
            }
        } else if (item.item instanceof InfoEntry) {
            // Shelf covers are decoded from resources on every bind. Unless the version is 1 they
            // come from the limit index; with version 1 they come from the sort-name resource for
            // the extra value.
            InfoEntry shelf = (InfoEntry)item.item;
            Bitmap cover;
            if (shelf.getVersion() != 1) {
                cover = BitmapFactory.decodeResource(context.getResources(),
                        BookshelfUtil.getResIdForIndex(shelf.getLimit()));
            } else {
                cover = BitmapFactory.decodeResource(context.getResources(), 
                        BookshelfUtil.getSortNameResId(shelf.getExtra()));
            }
            item.shelfCover.setImageBitmap(cover);
        } else if (item.item instanceof Author 
                || item.item instanceof ContentsKeyPair) {
            Bitmap thumbnail = BookshelfUtil.getFolderBitmap(context);
            item.statusIcon.setImageBitmap(thumbnail);
            item.lockIcon.setVisibility(View.INVISIBLE);
        }
    }
    
    public void clearBitmapCache() {
        bitmapCache.clear();
    }

    /**
     * Returns the cached bitmap when one is present and non-null. Otherwise it decodes from the
     * path on every call without storing the result, so an uncached book is decoded again each
     * time its row binds.
     */
    private Bitmap getCachedBitmap(final String key, final String path) {
        if (bitmapCache.containsKey(key) && bitmapCache.get(key) != null) {
             return bitmapCache.get(key);
        } else {
            // No cache version exist
            return BookshelfUtil.loadThumbnail(context, path, true);
        }
    }
    
    // Prepares the bounce animation of the rows around the given position
    public void bounceToPosition(final int position) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        if (scrollAnimator == null) {
            scrollAnimator = new BounceAnimator();
        }
        scrollAnimator.startBounce(position);
    }
    
    /**
     * Called with a content id, so the next bind of that book decodes its thumbnail again instead
     * of showing the stale one.
     */
    public void removeCachedBitmap(final String bookId) {
        bitmapCache.remove(bookId);
    }    
    
    /**
     * Computes one vertical bounce around an anchor position and animates rows as getView produces
     * them. activeAnimations counts running translations: it goes up on start and down on end.
     * When it returns to zero, finishBounce restores the buttons and clears isBouncing.
     */
    class BounceAnimator {
        /**
         * Adapter position the bounce is split around; animateItem compares each row's position
         * against it.
         */
        private int anchorPosition = -1;
        private int bounceOffset = 0;
        private volatile int activeAnimations = 0;
        /**
         * Second distance, used only when bounceOffset is positive, for rows at or after the
         * anchor. A value of 0 or less means those rows stay still.
         */
        int pendingOffset = -1;

        private void startBounce(final int position) {

            anchorPosition = position;
            BookshelfListView listView = null;
            // If both screens are set, markerList's view replaces bookShelf's. One of the two must
            // be set, because listView is dereferenced right after.
            if (bookShelf != null) {
                listView = bookShelf.mListView;
            }
            if (markerList != null) {
                listView = markerList.mainListView;    
            }
            
            int childCount = listView.getChildCount();

            // With no children or a single one there is nothing to bounce, so the flag is cleared
            // and the buttons re-enabled at once.
            if (childCount == 0 || childCount == 1) {
                isBouncing = false;
                if (bookShelf != null) {
                    bookShelf.setAllButtonEnabled(true);
                }
                if (markerList != null) {
                    markerList.setAllButtonEnabled(true);
                }
                return;
            }
            isBouncing = true;
            if (bookShelf != null) {
                bookShelf.setAllButtonEnabled(false);
            }
            if (markerList != null) {
                markerList.setAllButtonEnabled(false);
            }
            // Resets the counters, because the animator instance is reused across bounces.
            activeAnimations = 0;
            pendingOffset = -1;

            // total includes both spacers, so total - 2 is the last real row and position 1 is the
            // first.
            int total = getCount();
            // Calculate up bounce, divider height between cell
            int dividerHeight = listView.getDividerHeight();
            View firstChild = listView.getChildAt(0);
            int firstChildHeight = firstChild.getHeight();
            // Gap between the list's top padding and the first child's top; it is negative when
            // that child is partly scrolled off.
            int extraPaddingTop = firstChild.getTop() - listView.getPaddingTop();

            View lastChild = listView.getChildAt(childCount - 1);

            int padding = listView.getPaddingBottom();
            // Free space left below the last child, inside the bottom padding; it is negative when
            // the last child overflows.
            int extraPaddingBottom = listView.getHeight() - lastChild.getBottom() - padding;
            // A positive bounceOffset slides rows before the anchor down into place, and a
            // negative one slides rows from the anchor onward up. The first three cases move a
            // whole row plus divider. The last two handle partly visible rows. For example, with a
            // 100 px row, 2 px divider, top gap -30 and bottom gap 0, bounceOffset becomes 30 and
            // pendingOffset becomes 102 - 30 = 72.
            if (firstChild.getHeight() > 0) {
                if (listView.getLastVisiblePosition() == total - 2 
                        && extraPaddingBottom >= 0 && listView.getFirstVisiblePosition() > 1) {
                    bounceOffset = firstChildHeight + dividerHeight;
                } else if (listView.getLastVisiblePosition() < total - 2 
                        && listView.getFirstVisiblePosition() >= 1) {
                    bounceOffset = -(firstChildHeight + dividerHeight);
                } else if (listView.getLastVisiblePosition() == total -2 
                        && listView.getFirstVisiblePosition() == 1
                        && extraPaddingTop >= 0) {
                    bounceOffset = -(firstChildHeight + dividerHeight);
                } else if (-(extraPaddingTop + extraPaddingBottom) <= firstChildHeight) {
                    bounceOffset = -extraPaddingTop;
                    pendingOffset = firstChildHeight + dividerHeight - bounceOffset;
                } else {
                    // For example, with a 100 px row, top gap 0 and bottom gap -150, the earlier
                    // test fails because 150 > 100. That gives bounceOffset -50 and pendingOffset
                    // 152, which goes unused because only positive offsets read it.
                    bounceOffset = firstChildHeight + extraPaddingBottom;
                    pendingOffset = firstChildHeight + dividerHeight - bounceOffset;
                }
            } else {
                // When the first child has no height, the second child's height plus the divider
                // sets an upward bounce instead.
                View secondChild = listView.getChildAt(1);
                bounceOffset = -(dividerHeight + secondChild.getHeight());
                // In this case, anchoring on the last real row clears isBouncing at once. getView
                // then animates nothing, so no finishBounce follows.
                if (position == total - 2) {
                    if (bookShelf != null) {
                        bookShelf.setAllButtonEnabled(true);
                    }
                    if (markerList != null) {
                        markerList.setAllButtonEnabled(true);
                    }
                    isBouncing = false;
                }
            }

        }

        /**
         * Runs when the last running translation ends. Besides restoring the buttons and the flag,
         * it shows the owner's scrollbar again.
         */
        void finishBounce() {
            // Finish all bounce
            if (bookShelf != null) {
                bookShelf.setAllButtonEnabled(true);
            }
            if (markerList != null) {
                markerList.setAllButtonEnabled(true);
            }
            isBouncing = false;
            if (bookShelf != null) {
                bookShelf.showScrollbar();
            }
            if (markerList != null) {
                markerList.showScrollbar();
            }
        }
        
        /**
         * Each translation starts the view -bounceOffset px away and slides it back to 0; for
         * example, bounceOffset -102 starts the row 102 px lower. With a positive offset, rows
         * before the anchor take that move and rows at or after it take the pendingOffset move, if
         * there is one. Otherwise only rows at or after the anchor move.
         */
        void animateItem(final int position, final View view) {
            Animation anim = new TranslateAnimation(0, 0, -1.0f * bounceOffset, 0);
            // Without fillAfter the view snaps back to its layout position when the translation
            // ends, so nothing has to be undone afterwards.
            anim.setFillAfter(false);
            anim.setDuration(scrollAnimDuration);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // The count reaches zero only after every started translation has ended, which
                    // is when the bounce counts as over.
                    activeAnimations--;
                    if (activeAnimations == 0) {
                        finishBounce();
                    }
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationStart(final Animation animation) {
                    activeAnimations++;
                }
            });
            if (bounceOffset > 0) {
                if (position < anchorPosition) {
                    view.startAnimation(anim);
                }
                if (position >= anchorPosition) {
                    if (pendingOffset > 0) {
                        // Second up bounce after first up bounce
                        Animation pAnim = new TranslateAnimation(0, 0,  1.0f * pendingOffset, 0);
                        pAnim.setFillAfter(false);
                        pAnim.setDuration(scrollAnimDuration);
                        pAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(final Animation animation) {
                                activeAnimations--;
                                if (activeAnimations == 0) {
                                    finishBounce();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(final Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(final Animation animation) {
                                activeAnimations++;
                            }
                        });
                        view.startAnimation(pAnim);
                    }
                }
            } else {
                if (position >= anchorPosition) {
                    view.startAnimation(anim);
                }
            }
        }
    }
    
    /**
     * Inflates the three row layouts without a parent, because ViewHolder adds them to its own
     * container. On InflateException it logs the error and returns null.
     */
    private ViewHolder createViewHolder() {
        try {
            LinearLayout normal = (LinearLayout) inflater
                    .inflate(ResourceIds.LayoutIds.list_item_normal, null);

            LinearLayout info = (LinearLayout) inflater
                    .inflate(ResourceIds.LayoutIds.list_item_info, null);

            LinearLayout folder = (LinearLayout) inflater
                    .inflate(ResourceIds.LayoutIds.list_item_folder, null);

            return new ViewHolder(normal, info, folder);
        } catch (InflateException e) {
            Logger.logErrorWithThrowable(TAG, e);
            return null;
        }
    }
    
    /**
     * Runs a RotateXAnimation on a freshly bound row with accelerating timing. The pivot is half
     * of itemWidth and itemHeight; for example, 480 x 120 gives (240, 60). The animation cache is
     * switched off for the run and switched back on in onAnimationEnd.
     */
    private void playInAnimation(final View itemView, final int duration) {
        float centerX = itemWidth / 2.0f;
        float centerY = itemHeight / 2.0f;
        Animation animation = new RotateXAnimation(90.0f, 20.0f, 
                centerX, centerY, 310.0f, false);        
        ((ViewGroup) itemView).setAnimationCacheEnabled(false);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setFillAfter(false);
        itemView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            // The busy phase ends when the row that just finished is the bottom-most visible one.
            // The list's children are the wrappers made in getView, and child 0 of a wrapper is
            // the holder container passed in here. When the list is scrolled, that row is the last
            // child. At the top, the bottom spacer is usually the last child, so the child before
            // it is checked instead.
            @Override
            public void onAnimationEnd(final Animation arg0) {         
                boolean needResetAnimationCache = true;
                if (bookShelf != null && bookShelf.mListView != null) {
                    if (bookShelf.mListView.getFirstVisiblePosition() > 0
                            && itemView == ((FrameLayout) bookShelf.mListView.getChildAt(
                                    bookShelf.mListView.getChildCount() - 1)).getChildAt(0)) {
                        // The flag lets the reset run at most once per owner, even if both
                        // position checks match.
                        if (needResetAnimationCache) {
                            bookShelf.setAllButtonEnabled(true);
                            busy = false;
                            bookShelf.showScrollbar();
                            Logger.logDebug(TAG, "end after animation when new data is full !");
                            needResetAnimationCache = false;
                        }
                    }
                    if (bookShelf.mListView.getFirstVisiblePosition() == 0
                            && itemView == ((FrameLayout) bookShelf.mListView.getChildAt(
                                    bookShelf.mListView.getChildCount() - 2)).getChildAt(0)) {
                        if (needResetAnimationCache) {
                            bookShelf.setAllButtonEnabled(true);
                            busy = false;
                            bookShelf.showScrollbar();
                            Logger.logDebug(TAG, "end after animation when new data is not full !");
                            needResetAnimationCache = false;
                        }
                    }
                }
                
                // Reset so the same check runs independently for markerList.
                needResetAnimationCache = true;
                if (markerList != null && markerList.mainListView != null) {
                    if (markerList.mainListView.getFirstVisiblePosition() > 0
                            && itemView == ((FrameLayout) markerList.mainListView.getChildAt(
                                    markerList.mainListView.getChildCount() - 1)).getChildAt(0)) {
                        if (needResetAnimationCache) {
                            markerList.setAllButtonEnabled(true);
                            busy = false;
                            markerList.showScrollbar();
                            Logger.logDebug(TAG, "end after animation when new data is full !");
                            needResetAnimationCache = false;
                        }                      
                    }
                    if (markerList.mainListView.getFirstVisiblePosition() == 0
                            && itemView == ((FrameLayout) markerList.mainListView.getChildAt(
                                    markerList.mainListView.getChildCount() - 2)).getChildAt(0)) {
                        if (needResetAnimationCache) {
                            markerList.setAllButtonEnabled(true);
                            busy = false;
                            markerList.showScrollbar();
                            Logger.logDebug(TAG, "end after animation when new data is not full !");
                            needResetAnimationCache = false;
                        }                        
                    }                    
                }
                
                // use setAnimationCacheEnabled method must called after animationEnd  
                ((ViewGroup) itemView).setAnimationCacheEnabled(true);
            }

            @Override
            public void onAnimationRepeat(final Animation arg0) {
                
            }

            @Override
            public void onAnimationStart(final Animation arg0) {
                
            }
            
        });
    }

    /**
     * bookShelfType is a visibility constant. Anything other than View.VISIBLE hides the icon
     * without reading book, which is why some callers pass null. With hideIfNoMark, both bookmarks
     * and line marks count: both give mark_both, one gives its own icon, and none hides the icon.
     * Without it, only bookmarks count. Every time the icon is shown, its tag is set to pos for
     * the click listener.
     */
    private void bindBadge(final int bookShelfType, final ViewHolder item,
            final ContentItem book, final boolean hideIfNoMark, final int pos) {
        if (bookShelfType == View.VISIBLE) {
            int bookmarkCount = book.getBookmarkCount();
            if (hideIfNoMark == true) {
                int lineMarkCount = book.getLinemarkCount();
                
                if (bookmarkCount > 0 && lineMarkCount > 0) {
                    item.bookmarkIcon.setVisibility(View.VISIBLE);
                    item.bookmarkIcon.setBackgroundResource(
                            ResourceIds.DrawableIds.mark_both);
                    item.bookmarkIcon.setTag(Integer.valueOf(pos));
                } else {
                    item.bookmarkIcon.setVisibility(View.VISIBLE);
                    if (bookmarkCount > 0) {
                        item.bookmarkIcon.setBackgroundResource(
                                ResourceIds.DrawableIds.mark_bookmark);
                        item.bookmarkIcon.setTag(Integer.valueOf(pos));
                    } else if (lineMarkCount > 0) {
                        item.bookmarkIcon.setBackgroundResource(
                                ResourceIds.DrawableIds.mark_line);
                        item.bookmarkIcon.setTag(Integer.valueOf(pos));
                    } else {
                        item.bookmarkIcon.setVisibility(View.INVISIBLE);    
                    }
                }
            } else {
                if (bookmarkCount > 0) {
                    item.bookmarkIcon.setVisibility(View.VISIBLE);
                    item.bookmarkIcon.setBackgroundResource(
                            ResourceIds.DrawableIds.mark_bookmark);
                    item.bookmarkIcon.setTag(Integer.valueOf(pos));
                } else {
                    item.bookmarkIcon.setVisibility(View.INVISIBLE);    
                }
            }
        } else {
            item.bookmarkIcon.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * When visible, coverImage shows the book bitmap only if the book has a subscript, for every
     * book type. Any other visibility hides it and leaves book unread.
     */
    private void bindStatusIcon(final int bookShelfType, 
            final ViewHolder item, final ContentItem book) {
        if (bookShelfType == View.VISIBLE) {
            if (book.getType() == 5) {
                if (book.hasSubscript()) {
                    item.coverImage.setVisibility(View.VISIBLE);
                    item.coverImage.setImageBitmap(BookshelfUtil.getBookBitmap(context));
                }else{
                    item.coverImage.setVisibility(View.INVISIBLE);
                }
            } else {
                if (book.hasSubscript()) {
                    item.coverImage.setVisibility(View.VISIBLE);
                    item.coverImage.setImageBitmap(BookshelfUtil.getBookBitmap(context));
                } else {
                    item.coverImage.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            item.coverImage.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Type 6 and type 5 books use the top layout, and every other type uses the bottom layout.
     * Each branch hides the other layouts and brings its own to the front, because a recycled
     * holder may still be showing whatever layout it had before.
     */
    private void bindBookItem(final ViewHolder item, 
            final int position) {
        ContentItem book = ((BookEntry) item.item).book;

        if (book.getType() == 6) {
            item.topLayout.setVisibility(View.VISIBLE);
            item.container.bringChildToFront(item.topLayout);
            item.badge.setVisibility(View.VISIBLE);
            item.bottomLayout.setVisibility(View.INVISIBLE);
            item.middleLayout.setVisibility(View.INVISIBLE);
            
            String tempTitle = BookshelfUtil.nullToEmpty(book.getTitle());
            String subtitleText = BookshelfUtil.nullToEmpty(book.getSubTitle());
            String tempSubtitle = "";
            
            // For store type 4, PDF and TXT files show only the bookmark count in the badge, and
            // other formats show both mark counts. The status icon is hidden and the subtitle is
            // left empty.
            if (book.getStoreType() == 4) {
                String bookMime = DeskAppUtil.getMimeExtension(book.getFilePath());
                if ("PDF".equals(bookMime) || "TXT".equals(bookMime)) {
                    bindBadge(View.VISIBLE, item, book, false, position);
                } else {
                    bindBadge(View.VISIBLE, item, book, true, position);
                }
                bindStatusIcon(View.INVISIBLE, item, book);
            } else {
                BookshelfUtil.nullToEmpty(book.getDetail());
                bindBadge(View.VISIBLE, item, book, true, position);
                bindStatusIcon(View.VISIBLE, item, book);
                tempSubtitle = subtitleText;
            } 
            // Titles are truncated with COVER_SIZE and subtitles with TEXT_WIDTH_SMALL, and the
            // same limits are used in the bottom layout below.
            DeskAppUtil.setTruncatedText(item.titleView, tempTitle, COVER_SIZE);
            DeskAppUtil.setTruncatedText(item.subtitleView, tempSubtitle, TEXT_WIDTH_SMALL);
        }
        else if (book.getType() == 5) {
            item.badge.setVisibility(View.GONE);
            item.topLayout.setVisibility(View.VISIBLE);
            item.bookmarkIcon.setVisibility(View.INVISIBLE);
            item.coverImage.setVisibility(View.INVISIBLE);
            item.bottomLayout.setVisibility(View.INVISIBLE);
            item.middleLayout.setVisibility(View.INVISIBLE);
            item.container.bringChildToFront(item.topLayout);
            
            String tempTitle = book.getTitle();
            
            DeskAppUtil.setTruncatedText(item.titleView, tempTitle, COVER_SIZE);
            
            // The badge is hidden, while the status icon still follows hasSubscript.
            bindBadge(View.INVISIBLE, item, book, true, position);
            bindStatusIcon(View.VISIBLE, item, book);

        } else {
            item.topLayout.setVisibility(View.INVISIBLE);
            item.bottomLayout.setVisibility(View.VISIBLE);
            item.middleLayout.setVisibility(View.INVISIBLE);
            item.container.bringChildToFront(item.bottomLayout);
            
            String tempTitle = BookshelfUtil.nullToEmpty(book.getTitle());
            String tempSubtitle = BookshelfUtil.nullToEmpty(book.getSubTitle());
            String tempInfo = BookshelfUtil.nullToEmpty(book.getDetail());
            
            DeskAppUtil.setTruncatedText(item.shelfTitle, tempTitle, COVER_SIZE);
            
            // Type 3 with store type 4 shows the file's extension as info instead of the detail
            // and drops the subtitle. Type 4 shows the description as subtitle and no info. Other
            // types keep title, subtitle and detail.
            if (book.getType() == 3) {
                if (book.getStoreType() == 4) {
                    tempInfo = DeskAppUtil.getMimeExtension(book.getFilePath());
                    tempSubtitle = "";
                }
                item.shelfIcon.setImageResource(ResourceIds.DrawableIds.icon_unpack);
            } else if (book.getType() == 4) {
                item.shelfIcon.setImageResource(ResourceIds.DrawableIds.icon_info);
                tempSubtitle = BookshelfUtil.nullToEmpty(book.getDescription());
                tempInfo = "";
            }

            DeskAppUtil.setTruncatedText(item.shelfSubtitle, tempSubtitle, TEXT_WIDTH_SMALL);
            DeskAppUtil.setTruncatedText(item.shelfInfo, tempInfo, TEXT_WIDTH_SMALL);
        }
    }

    /**
     * Author rows use the top layout with the badge, bookmark icon and cover image hidden, and
     * show the author id as the title.
     */
    private void bindFolderCover(final ViewHolder item) {
        item.topLayout.setVisibility(View.VISIBLE);
        item.badge.setVisibility(View.GONE);
        bindBadge(View.INVISIBLE, item, null, true, 0);
        bindStatusIcon(View.INVISIBLE, item, null);
        item.container.bringChildToFront(item.topLayout);
        item.middleLayout.setVisibility(View.INVISIBLE);
        item.bottomLayout.setVisibility(View.INVISIBLE);

        Author author = (Author) item.item;
        DeskAppUtil.setTruncatedText(item.titleView, author.getId(), COVER_SIZE);
    }    
    
    private void bindShelfItem(final ViewHolder item) {
        item.middleLayout.setVisibility(View.VISIBLE);
        item.container.bringChildToFront(item.middleLayout);
        item.topLayout.setVisibility(View.INVISIBLE);
        item.bottomLayout.setVisibility(View.INVISIBLE);
        
        InfoEntry shelf = (InfoEntry) item.item;

        String infoSubtitle = "";
        String infoLimit = "";
        if (shelf.getTitle() != null) {
            infoSubtitle = BookshelfUtil.reformatGmtDate(dateFormat, shelf.getTitle());
        }

        DeskAppUtil.setTruncatedText(item.infoLine2, infoSubtitle, TEXT_WIDTH_SMALL);
        DeskAppUtil.setTruncatedText(item.infoLine3, shelf.getComment(), TEXT_WIDTH_SMALL);
        if (shelf.getVersion() != 1) {
            infoLimit = BookshelfUtil.getStringForIndex(context, shelf.getLimit());
            DeskAppUtil.setTruncatedText(item.infoLine1, infoLimit, AUTHOR_WIDTH);
        } else {
            infoLimit = shelf.getAlias();
            DeskAppUtil.setTruncatedText(item.infoLine1, infoLimit, AUTHOR_WIDTH);
        }
    }
    
    /**
     * ContentsKeyPair rows use the top layout with the marks hidden, like author rows. folderName
     * is set directly, without truncation.
     */
    private void bindHeaderItem(final ViewHolder item) {
        item.topLayout.setVisibility(View.VISIBLE);
        item.badge.setVisibility(View.GONE);
        bindBadge(View.INVISIBLE, item, null, true, 0);
        bindStatusIcon(View.INVISIBLE, item, null);
        item.container.bringChildToFront(item.topLayout);
        item.middleLayout.setVisibility(View.INVISIBLE);
        item.bottomLayout.setVisibility(View.INVISIBLE);

        ContentsKeyPair key = (ContentsKeyPair) item.item;
        item.titleView.setText(key.folderName);
    }
    
    /**
     * Makes the container visible, dispatches on the bound object's class to the matching bind
     * method, then calls loadItemImage, which relies on the layout chosen first. While busy is
     * set, every bound row also plays the in-animation. A null item leaves the row visible but
     * unbound.
     */
    private void bindItem(final ViewHolder item, final int position) {

        item.setContainerVisibility(View.VISIBLE);
        if (item.item != null) {
            if (item.item instanceof BookEntry) {
                bindBookItem(item, position);
                // Load thumbnails
                loadItemImage(item);
            } else if (item.item instanceof ContentsKeyPair) {
                bindHeaderItem(item);
                loadItemImage(item);
            } else if (item.item instanceof Author) {
                bindFolderCover(item);
                loadItemImage(item);
            } else if (item.item instanceof InfoEntry) {
                bindShelfItem(item);
                loadItemImage(item);
            }
            
            if (busy) {
                playInAnimation(item.container, animDuration);
            }
        }
    }
    
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Single-header mode wraps the header once in a new FrameLayout. A recycled view already
        // contains it and is returned unchanged.
        if (hasHeader && headerView != null) {

            if (convertView == null) {
                android.widget.FrameLayout.LayoutParams headerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                FrameLayout framLayout = new FrameLayout(context);
                // A View can have only one parent, so the header is detached from any earlier
                // wrapper first; otherwise addView throws IllegalStateException.
                if (headerView.getParent() != null) {
                    ((ViewGroup) headerView.getParent()).removeView(headerView);
                }
                framLayout.addView(headerView, headerParam);
                return framLayout;
            } else {
                return convertView;
            }
        }
        
        // Spacer height is the list's scrollOffset only when the list is in touch mode, is not
        // resetting its selection and has a positive layout height. In every other case it stays
        // 0.
        if (position == 0 || position == getCount() - 1) {
            
            // Spacer rows above and below the items; their height follows the list's bounce distance
            int offset = 0;
            if (bookShelf != null) {
                if (bookShelf.mListView.isInTouchMode()) {
                    if (bookShelf != null
                            && (bookShelf.mListView.resetSelection
                            || bookShelf == null
                            || bookShelf.mListLayoutHeight <= 0)) {
                        offset = 0;
                    } else {
                        offset = bookShelf.mListView.scrollOffset;
                        Logger.logDebug(TAG, "max bounce distance:", offset);
                    }
                }
            }
            
            // markerList is checked after bookShelf, so its offset wins when both are set. Here a
            // failed check keeps the earlier value instead of forcing 0.
            if (markerList != null) {
                if (markerList.mainListView.isInTouchMode()) {
                    if (!markerList.mainListView.resetSelection
                            && markerList.listHeight > 0) {
                        offset = markerList.mainListView.scrollOffset;
                        Logger.logDebug(TAG, "max bounce distance:", offset);
                    }
                }                
            }      
            
            FrameLayout fl;
            if (convertView == null) {
                fl = new FrameLayout(context);
                int layoutWidth = AbsListView.LayoutParams.MATCH_PARENT;
                fl.setLayoutParams(new AbsListView.LayoutParams(layoutWidth, offset));
                fl.setBackgroundColor(0);
            } else {
                // Only spacer views come back as convertView here, because recycling goes by view
                // type. The layout params are replaced every time because offset may have changed
                // since the view was made.
                fl = (FrameLayout) convertView;
                int layoutWidth = AbsListView.LayoutParams.MATCH_PARENT;
                fl.setLayoutParams(new AbsListView.LayoutParams(layoutWidth, offset));
            }
            
            return fl;
        }
        
        FrameLayout itemView;
        ViewHolder item = null;
            // A tagged convertView is an earlier row wrapper that carries its ViewHolder.
            // Otherwise a new holder is built and its container wrapped in a FrameLayout
            // itemHeight tall, or MATCH_PARENT when itemHeight is not positive.
            if (convertView != null && convertView.getTag() != null){
            itemView = (FrameLayout) convertView;            
            item = (ViewHolder) itemView.getTag();
            } else {
                item = createViewHolder();
                View itemContainer = item.getContainer();
                android.widget.FrameLayout.LayoutParams params;
                if (itemHeight > 0) {
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight);
                } else {
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                }

            itemView = new FrameLayout(context);
            itemView.addView(itemContainer, params);
            itemView.setTag(item);
            }
        // The holder is rebound on every call, including reuse, so every visible field is
        // rewritten for the new position.
        Object object = getItem(position);
        item.item = object;
        
        bindItem(item, position);

        // During a bounce, every row produced gets its translation from animateItem, including
        // rows that scroll into view later.
        if (isBouncing && scrollAnimator != null) {
            scrollAnimator.animateItem(position, itemView);
        }
        return itemView;
    }
    
    /**
     * Notifies that the content of the list behind this adapter has changed
     * and that the adapter should refresh itself.
     */
    @Override
    public void notifyItemsChanged() {
        notifyDataSetChanged();
    }

    /**
     * Sets the content of the list behind this adapter.
     *
     * @param list The list to use to create the views. Can be null.
     */
    @Override
    public void setItems(final Object[] list) {        
        // A null list becomes an empty array, which leaves only the two spacer rows. No row will
        // bind and end a busy in-animation, so the buttons are re-enabled and busy is cleared
        // here. dateFormat is recreated on every call.
        if (list != null) {
            applyItems(list);            
        } else {
            applyItems(new Object[0]);            
            if (bookShelf != null) {
                bookShelf.setAllButtonEnabled(true);
            }
            if (markerList != null) {
                markerList.setAllButtonEnabled(true);
            }
            busy = false;
        }
        dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    }
    
    /**
     * Unlike setItems(null), this sets items to null, so getCount drops to 0 and no spacer rows
     * remain; then the list is refreshed. busy and the buttons are left as they are.
     */
    public void clearItems() {
        applyItems(null);
        notifyItemsChanged();
    }
}
