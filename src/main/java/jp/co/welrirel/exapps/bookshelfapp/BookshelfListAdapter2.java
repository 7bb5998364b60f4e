/*
 * Supplies the bookshelf list's rows: each entry in items becomes a card whose front and back
 * layouts are stacked in one frame, bound per content kind with title text, badges and a cover
 * bitmap. Outside header mode the list is padded with an empty row before and after the items, so
 * item positions are shifted by one; in header mode the adapter reports a single row holding
 * headerView. Cover bitmaps are kept in bitmapCache, filled by preloadCovers and read by
 * loadCover. getView slides rows through ScrollAnimator only while scrolling is true, so
 * scrollToPosition must run before the list re-requests its views, and it flips cards in while
 * animating is true. Both kinds of animation re-enable the shelf buttons through shelfApp when
 * they finish.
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.welrirel.bsfw.cmc.dbaccess.Author;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.exapps.bookshelfapp.animation.RotateXAnimation;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.EBookListView;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

/**
 * 本棚リストアダプタ
 */

public class BookshelfListAdapter2 extends BaseAdapter {

    /**
     * Log tag passed to Logger for the inflation error and the debug messages below.
     */
    private static final String  TAG = "BookshelfListAdapter";

    /** スライドアニメーションにかかる時間 */
    public int  slideDuration;

    /** カードのアニメーション時間 */
    public int  animDuration;

    /** サブタイトル最大長 */
    private static final int SUBTITLE_LIMIT = 30;

    /** タイトル最大長 */
    private static final int TITLE_LIMIT = 60;

    /**
     * Supplied by the constructor and used only in createHolder to inflate the front and back card
     * layouts.
     */
    private LayoutInflater inflater;

    private Context context;

    /**
     * Receives a Message whose arg1 is the position that bindMarkBadge stored as the badge's tag.
     */
    private Handler handler = null;

    /** アダプタに設定する各アイテム */
    public Object[] items;

    public float scale;

    /** カバー画像キャッシュ */
    private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    /**
     * Host screen whose buttons are disabled while rows animate and re-enabled afterwards; it also
     * supplies the list view that the scroll and card animations measure.
     */
    public BookShelfApp shelfApp;

    /**
     * Card size in pixels; animateCardIn passes half of each to RotateXAnimation, e.g. a 300 by
     * 200 card gives 150 and 100.
     */
    public int itemWidth;
    public int itemHeight;

    /**
     * Upper bound on how many leading entries preloadCovers decodes ahead of display.
     */
    public int pageSize;

    public boolean loading;
    /**
     * While true, getView hands every card row it returns to ScrollAnimator.animateItem; volatile
     * makes writes from one thread visible to others.
     */
    public volatile boolean scrolling;
    public boolean pendingRefresh;
    /**
     * When true, bindItemView flips each bound card in; setData(null) and the end of the flip on
     * the final card clear it.
     */
    public boolean animating;
    /**
     * Together with a non-null headerView this switches the adapter into header mode: one row
     * containing headerView, no padding rows, and every position enabled.
     */
    public boolean hasHeaderView;

    public boolean isPaused;

    public boolean hasSelection;

    public LinearLayout headerView;

    /**
     * コンストラクタ
     * <br>{@link Handler}の指定が無い場合はクリック時に何も通知しない
     *
     * @param context
     * @param inflater
     * @param handler
     */
    public BookshelfListAdapter2(Context context, LayoutInflater inflater, Handler handler) {
        super();
        this.inflater = inflater;
        this.context = context;
        this.handler = handler;
    }

    /**
     * {@link ListView}の各項目にバインドするためのビューホルダークラス
     *
     */
    public class ViewHolder {
        /**
         * カバー画像
         */
        ImageView coverImage;
        /**
         * 選択状態を示すバッジ
         */
        ImageView newIcon;
        /**
         * ロックバッチ
         */
        ImageView lockIcon;
        /**
         * 種類マーク
         */
        ImageView markImage;
        /**
         * 背面用カバー画像
         */
        ImageView selectedCover;
        /**
         * 背面用選択マーク
         */
        ImageView selectedMark;
        /**
         * 情報エントリ用画像
         */
        ImageView infoImage;
        /**
         * タイトル
         */
        TextView titleText;
        /**
         * サブタイトル
         */
        TextView subtitleText;
        /**
         * タイトル
         */
        TextView titleView;
        /**
         * サブタイトル
         */
        TextView subtitleView;
        /**
         * 作者
         */
        TextView authorText;
        /**
         * 出版社
         */
        TextView publisherText;
        /**
         * ページ
         */
        TextView pageText;
        /**
         * 進捗度
         */
        TextView progressText;
        /**
         * しおりが付いているかを判定するための画像
         */
        ImageView favoriteIcon;
        /**
         * 前面
         */
        LinearLayout frontLayout;
        /**
         * 背面
         */
        LinearLayout backLayout;
        /**
         * ルートフレーム
         */
        NoPressFrameLayout rootFrame;

        /**
         * Returns the frame holding both faces; getView wraps it in a further FrameLayout that
         * carries this holder as its tag.
         */
        private View getRootView() {
            return rootFrame;
        }

        public void setRootVisibility(int visibility) {
            rootFrame.setVisibility(visibility);
        }

        /** バインドするオブジェクト */
        public Object item;
        /**
         * Stacks both faces in one NoPressFrameLayout, each filling it, so bindBook can show one
         * face by visibility and z-order; child views are looked up once here so a recycled row is
         * rebound without new lookups.
         */
        private ViewHolder(LinearLayout front, LinearLayout back) {
            frontLayout = front;
            backLayout = back;
            rootFrame = new NoPressFrameLayout(context);
            rootFrame.setBackgroundResource(ResourceIds.DrawableIds.CARD_BACKGROUND);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            rootFrame.addView(front, params);
            rootFrame.addView(back, params);
            if (frontLayout != null) {
                // 各値をセットする
                lockIcon = (ImageView)frontLayout.findViewById(ResourceIds.ViewIds.LOCK_ICON);
                titleView = (TextView)frontLayout.findViewById(ResourceIds.ViewIds.TITLE_TEXT);
                subtitleView = (TextView)frontLayout.findViewById(ResourceIds.ViewIds.SUBTITLE_TEXT);
                favoriteIcon = (ImageView)frontLayout.findViewById(ResourceIds.ViewIds.FAVORITE_ICON);
                coverImage = (ImageView)frontLayout.findViewById(ResourceIds.ViewIds.COVER_IMAGE);
                newIcon = (ImageView)frontLayout.findViewById(ResourceIds.ViewIds.NEW_ICON);
                // The listener is attached once per holder and reads the position from the view's
                // tag at tap time, so it stays correct after the row is recycled for another
                // position.
                favoriteIcon.setOnClickListener(new View.OnClickListener () {
                    @Override
                    public void onClick(View v) {
                        // 本棚の各ボタンを無効にする
                        if (shelfApp != null) {
                            shelfApp.setAllButtonEnabled(false);
                        }
                        // タグに保持した位置をハンドラに通知する
                        Message message = new Message();
                        // The position comes from the tag that bindMarkBadge stores each time it
                        // leaves the badge visible.
                        message.arg1 = (Integer)v.getTag();
                        if(handler != null) {
                            handler.sendMessage(message);
                        }
                    }
                });
            }
            if (backLayout != null) {
                markImage = (ImageView)backLayout.findViewById(ResourceIds.ViewIds.MARK_IMAGE);
                selectedCover = (ImageView)backLayout.findViewById(ResourceIds.ViewIds.SELECTED_COVER);
                selectedMark = (ImageView)backLayout.findViewById(ResourceIds.ViewIds.SELECTED_MARK);
            }
            // Hidden until bindItemView makes the card visible, so a freshly built holder shows
            // nothing before it is bound.
            rootFrame.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only header mode reports all rows enabled; otherwise the two padding rows at positions 0 and
     * items.length + 1 are disabled, as isEnabled shows.
     */
    @Override
    public boolean areAllItemsEnabled() {
        if(hasHeaderView && null != headerView){
            return true;
        }
        return false;
    }

    /**
     * リストデータを設定します。
     */

    public void setData(Object[] list) {
        // setData does not notify the list itself; refresh is a separate step.
        if (list != null) {
            setItems(list);
        } else {
            // A null list becomes an empty array, so getCount reports only the two padding rows;
            // no card is bound to end an animation, so the buttons are re-enabled and animating
            // cleared here.
            setItems(new Object[0]);
            // 本棚の各ボタンを有効にする
            if (shelfApp != null) {
                shelfApp.setAllButtonEnabled(true);
            }
            animating = false;
        }
    }

    /**
     * リストデータをクリアします。
     */
    public void clearItems() {
        // Unlike setData(null), this leaves items null, so getCount returns 0 outside header mode
        // and no padding rows are drawn either.
        setItems(null);
        refresh();
    }

    /**
     * アイテムビューを生成する。
     */
    private ViewHolder createHolder() {
        LinearLayout frontLayout = null;
        LinearLayout backLayout = null;
        try {
            // Both faces are inflated without a parent; ViewHolder supplies the layout params when
            // it adds them to its frame.
            frontLayout = (LinearLayout)inflater.inflate(
                    ResourceIds.LayoutIds.BOOK_ITEM_FRONT, null);
            backLayout = (LinearLayout)inflater.inflate(
                    ResourceIds.LayoutIds.BOOK_ITEM_BACK, null);
        } catch (InflateException e) {
            // 例外発生
            Logger.logErrorWithThrowable(TAG, e);
            // On inflation failure the error is logged and null is returned instead of a holder.
            return null;
        }

        return new ViewHolder(frontLayout, backLayout);
    }

    /**
     * リストとしてデータをセットします。
     */
    private void setItems(final Object[] items) {
        this.items = items;
    }

    public void preloadCovers(BookShelfApp.BookEntry[] items) {
        if (items == null) return;

        // Only the first min(length, pageSize) entries are decoded, e.g. 50 entries with pageSize
        // 12 load 12 covers; keys already present are skipped, so repeated calls do not reload
        // them.
        int matchCount = items.length < pageSize ? items.length : pageSize;
        for (int i = 0; i < matchCount; i++) {
            ContentItem item = items[i].book;
            if (!bitmapCache.containsKey(item.getKey())) {
                // If loadThumbnail returns null, that null is stored, and loadCover then treats
                // the key as a miss.
                bitmapCache.put(item.getKey(), BookshelfUtil.loadThumbnail(context, item.getDecodedPath(), true));
            }
        }
    }

    /**
     * Falls back to loading from the file when the key is absent or maps to null; the fallback
     * result is returned without being cached, so later binds of that item load it again.
     */
    private Bitmap loadCover(String idx, String filePath) {
        Bitmap img = null;
        if (bitmapCache.containsKey(idx) && bitmapCache.get(idx) != null) {
            img = bitmapCache.get(idx);
        } else {
            img = BookshelfUtil.loadThumbnail(context, filePath, true);
        }
        return img;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Later binds load covers from file through loadCover until preloadCovers fills the cache
     * again.
     */
    public void clearCache() {
        bitmapCache.clear();
    }

    /**
     * Plans one slide of the visible rows relative to a selected position and counts running
     * animations so the end handler runs once, after the last one.
     */
    class ScrollAnimator {
        /**
         * Adapter position from scrollToPosition; rows before or after it are animated depending
         * on the sign of offsetY.
         */
        private int targetPosition = -1;
        /**
         * Vertical distance each row starts away from its laid-out place; rows begin at -offsetY
         * and slide to 0.
         */
        private int offsetY = 0;
        /**
         * Incremented on each animation start and decremented on each end; returning to 0 triggers
         * onScrollFinished.
         */
        private volatile int pendingAnimations = 0;
        // 選択された位置以降へのアニメーションが異なる場合に利用する
        int offsetAfter = -1;

        /**
         * Measures the visible children and chooses offsetY from which part of the list is on
         * screen; getView then animates rows with it as the list redraws.
         */
        private void prepareScroll(int selectedSeries) {
            targetPosition = selectedSeries;
            BookshelfListView listView = (shelfApp != null ? shelfApp.mListView : null);
            int itemCount = listView.getChildCount();
            // 子ビューが0個または1個の場合はアニメーションしない
            if (itemCount == 0 || itemCount == 1) {
                // With fewer than two children there is nothing to slide, so the state is reset
                // and the buttons re-enabled at once.
                scrolling = false;
                if (shelfApp != null) {
                    shelfApp.setAllButtonEnabled(true);
                }
                return;
            }
            scrolling = true;
            // 本棚の各ボタンを無効にする
            if (shelfApp != null) {
                shelfApp.setAllButtonEnabled(false);
            }
            // Reset per scroll so counts and the after-target offset from an earlier scroll do not
            // carry over.
            pendingAnimations = 0;
            offsetAfter = -1;
            // Adapterのcountはヘッダ部分と空白のフッタ部分の
            // 2項目を含んでいる
            int itemSize = BookshelfListAdapter2.this.getCount();

            /* offset計算 */
            int itemSpacing = listView.getDividerHeight();
            // Row height and topOffset come from the first visible child; topOffset is how far it
            // sits below the top padding and is negative when it is partly scrolled off.
            View firstItem = listView.getChildAt(0);
            int rowHeight = firstItem.getHeight();
            int topOffset = firstItem.getTop() - listView.getPaddingTop();

            View lastItem = listView.getChildAt(itemCount - 1);
            int bottomPadding = listView.getPaddingBottom();
            // Free space below the last child; negative when that child extends past the bottom
            // padding.
            int bottomOffset = listView.getHeight() - lastItem.getBottom() - bottomPadding;
            if (firstItem.getHeight() > 0) {
                // itemSize - 2 equals items.length, the position of the last real item, so these
                // branches tell the final page from middle pages by whether that item is the last
                // visible row; a positive offsetY slides rows down, a negative one up, e.g.
                // rowHeight 200 and divider 10 give ±210.
                if (listView.getLastVisiblePosition() == (itemSize - 2)
                        && bottomOffset >= 0 && listView.getFirstVisiblePosition() > 1) {
                    // final page
                    offsetY = rowHeight + itemSpacing;
                } else if (listView.getLastVisiblePosition() < (itemSize - 2)
                        && listView.getFirstVisiblePosition() >= 1) {
                    // other pages
                    offsetY = -(rowHeight + itemSpacing);
                } else if (listView.getLastVisiblePosition() == (itemSize - 2)
                        && listView.getFirstVisiblePosition() == 1 && topOffset >= 0) {
                    // final page and listview has just one view item
                    offsetY = -(rowHeight + itemSpacing);
                } else {
                    // first page
                    if (-(topOffset + bottomOffset) > rowHeight) {
                        // Example: topOffset -50 and bottomOffset -180 sum to -230, and 230 > 200,
                        // so offsetY = -180 + 200 = 20; otherwise offsetY = -topOffset, here 50.
                        offsetY = bottomOffset + rowHeight;
                    } else {
                        // offsetAfter is the rest of one row plus divider, e.g. 210 - 20 = 190,
                        // used for rows at or after the target when offsetY is positive.
                        offsetY = -topOffset;
                    }
                    // 選択された位置以降へのアニメーションが異なる場合に利用する
                    offsetAfter = rowHeight + itemSpacing - offsetY;
                }
            } else {
                // 先頭の子ビューの高さが0の場合
                rowHeight = listView.getChildAt(1).getHeight();
                // With a zero-height first child the second child supplies the row height and rows
                // slide up by one row plus divider.
                offsetY = -(rowHeight + itemSpacing);
                // Targeting the last real item clears scrolling here, so getView starts no slides.
                if (selectedSeries == (itemSize - 2)) {
                    // 本棚の各ボタンを有効にする
                    if (shelfApp != null) {
                        shelfApp.setAllButtonEnabled(true);
                    }
                    scrolling = false;
                }
            }
        }

        /** scrollアニメーション終了ハンドル */
            void onScrollFinished() {
                // 本棚の各ボタンを有効にする
            if (shelfApp != null) {
                // Runs once pendingAnimations falls back to 0: re-enables the buttons, clears
                // scrolling so later getView calls stop animating, and shows the scrollbar.
                shelfApp.setAllButtonEnabled(true);
            }
                scrolling = false;

                if (null != shelfApp) {
                    shelfApp.showScrollbar();
                }
        }

        /**
         * The row starts displaced by -offsetY and slides to its laid-out place over slideDuration
         * ms; setFillAfter(false) leaves no transform once done.
         */
        void animateItem(int position, final View item) {
            // With offsetY 210 the row starts 210 px above its place and moves down into it.
            Animation am = new TranslateAnimation(0, 0, -1.0f * offsetY, 0);
            am.setFillAfter(false);
            am.setDuration(slideDuration);
            am.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // Counting on start rather than on creation keeps animations that never start
                    // out of the count.
                    pendingAnimations++;
                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    pendingAnimations--;
                    if (pendingAnimations == 0) {
                        onScrollFinished();
                    }
                }
            });

            // Positive offsetY: rows before the target use the main slide, rows at or after it use
            // offsetAfter, and only when offsetAfter > 0; otherwise only rows at or after the
            // target move.
            if (offsetY > 0) {
                if (position < targetPosition) {
                    item.startAnimation(am);
                }

                if (position >= targetPosition) {
                    // 選択位置以降には別の移動量でアニメーションする
                    if (offsetAfter > 0) {
                        // Starts offsetAfter px below its place, e.g. 190, and slides up; it is
                        // counted in pendingAnimations like the main slide.
                        Animation additionAnimation = new
                            TranslateAnimation(0, 0, 1.0f * offsetAfter, 0);
                        additionAnimation.setFillAfter(false);
                        additionAnimation.setDuration(slideDuration);
                        additionAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                                pendingAnimations++;
                            }
                            public void onAnimationRepeat(Animation animation) {
                            }
                            public void onAnimationEnd(Animation animation) {
                                pendingAnimations--;
                                if (pendingAnimations == 0) {
                                    // 起動中のアニメーションがなくなれば終了処理を呼ぶ
                                    onScrollFinished();
                                }
                            }
                        });
                        item.startAnimation(additionAnimation);
                    }
                }
            } else {
                if (position >= targetPosition) {
                    item.startAnimation(am);
                }
            }
        }
    }

    /** {@inheritDoc} */
    public int getCount() {
        // Header mode reports one row; otherwise items plus two padding rows, e.g. 10 items give
        // 12 positions, where 0 and 11 are blank and 1 to 10 map to items[0] to items[9].
        if (hasHeaderView && headerView != null) {
            return 1;
        }
        if (items == null) {
            return 0;
        }
        // NOTE: refer to the ScrollAnimator
        return items.length + 2;
    }

    /** {@inheritDoc} */
    public Object getItem(int position) {
        // In header mode positions index items directly, with no padding shift.
        if (hasHeaderView && headerView != null) {
            if (items == null || position >= items.length || position < 0) {
                return null;
            }
            return items[position];
        }

        // NOTE: refer to the ScrollAnimator
        if (items == null || position >= items.length + 2 || position < 0
                || position == 0 || position == items.length + 1) {
            // Padding rows and out-of-range positions yield null.
            return null;
        }
        // Shifts by one for the leading padding row.
        return items[position-1];
    }

    /** {@inheritDoc} */
    public long getItemId(int position) {
        // Ids are the positions themselves, or -1 for every position while items is null.
        if (items == null) {
            return -1;
        }
        return position;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled(int position) {
        // Padding rows at 0 and items.length + 1 are disabled so the list treats them as not
        // clickable or selectable.
        if(hasHeaderView && headerView != null){
            return true;
        }
        // NOTE: refer to the ScrollAnimator
        return !(position == 0 || position == items.length + 1);
    }

    @Override
    public int getViewTypeCount() {
        // Outside header mode type 0 is a card and type 1 a padding row, so the list only recycles
        // a view into a row of the same type.
        if(hasHeaderView && headerView != null){
            return 1;
        }

        return 2;
    }

    /** {@inheritDoc} */
    @Override
    public int getItemViewType(int position) {
        if(hasHeaderView && headerView != null){
            return 1;
        }
        if (position == 0 || position == items.length + 1) {
            // Special views for blank first and last items
            return 1;
        }
        // the normal view for each shelf
        return 0;
    }

    /** {@inheritDoc} */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Outside header mode the first and last positions get a transparent empty FrameLayout of
        // height extraHeight.
        if(!(hasHeaderView && headerView != null) && (position == 0 || position == getCount()-1)){
            int extraHeight = 0;
            // The height is the list's scrollOffset only in touch mode when resetSelection is
            // false and shelfApp.mListLayoutHeight is positive; otherwise the row has zero height.
            if (shelfApp != null && shelfApp.mListView.isInTouchMode()) {
                EBookListView listView = shelfApp.mListView;
                if (listView.resetSelection || shelfApp == null || shelfApp.mListLayoutHeight <= 0) {
                } else {
                    extraHeight = listView.scrollOffset;
                    Logger.logDebug(TAG, "max bounce distance:", extraHeight);
                }
            }
            // Special views for blank first and last items
            FrameLayout emptyFrame = null;
            if (convertView == null) {
                emptyFrame = new FrameLayout(context);
                emptyFrame.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, extraHeight));
                emptyFrame.setBackgroundColor(0x00000000);
            } else {
                emptyFrame = (FrameLayout) convertView;
                // A recycled padding frame gets fresh layout params, so its height follows the
                // current scrollOffset.
                emptyFrame.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, extraHeight));
            }
            return emptyFrame;
        } else if(hasHeaderView && headerView != null) {
            // ヘッダビューのみを表示する
            if (convertView == null) {
                FrameLayout frame = new FrameLayout(context);
                convertView = frame;
                // The header is detached from its previous parent before being added, since a view
                // can have only one parent; a recycled convertView already holds it and is
                // returned unchanged.
                if (headerView.getParent() != null) {
                    ((ViewGroup) headerView.getParent()).removeView(headerView);
                }
                frame.addView(headerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            }
            return convertView;
        }

        View itemView = null;
        ViewHolder holder = null;
        // A recycled card is recognised by its holder tag; padding frames carry no tag, so they
        // are never reused as cards.
        if (convertView != null && convertView.getTag() != null) {
            itemView = convertView;
            holder = (ViewHolder)itemView.getTag();
        } else {
            // convertView not available
            // we'll create a new item view here and store its local variables in the tag
            holder = createHolder();

            View root = holder.getRootView();
            FrameLayout.LayoutParams params;
            if (itemWidth > 0) {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            } else {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            }
            FrameLayout frame = new FrameLayout(context);
            // The holder's root frame sits inside an outer FrameLayout that carries the holder as
            // its tag; animateCardIn compares against the outer frame's first child.
            frame.addView(root, params);
            frame.setTag(holder);
            itemView = frame;
        }
        // Re-read on every call because a recycled holder still refers to its previous row's item.
        holder.item = getItem(position);
        bindItemView(holder, position);

        // Each row returned while a scroll is prepared goes to animateItem, which decides by
        // position and offset whether it moves.
        if (scrolling && scrollAnimator != null) {
            scrollAnimator.animateItem(position, itemView);
        }

        return itemView;
    }

    /**
     * Picks the bitmap by item type and, for book entries, by content kind: kind 5 uses the folder
     * bitmap, the others a cached or freshly loaded cover.
     */
    public void loadItemImage(ViewHolder holder) {
        Object item = holder.item;
        Bitmap bmp = null;
        if (item instanceof BookShelfApp.BookEntry) {
            BookShelfApp.BookEntry bookEntry = (BookShelfApp.BookEntry)item;
            ContentItem ci = bookEntry.book;
            if (ci.getKind() == 5) {
                bmp = BookshelfUtil.getFolderBitmap(context);
            } else {
                bmp = loadCover(ci.getKey(), ci.getDecodedPath());
            }

            // Kind 6 draws onto the front cover with newIcon as the overlay, kinds 3 and 4 onto
            // the back face with selectedMark; kinds outside 3 to 6 get no image set.
            switch(ci.getKind()) {
                case 6:
                case 3:
                case 4:
                     ImageView coverView;
                    if (ci.getKind() == 6) {
                        holder.coverImage.setImageBitmap(bmp);
                        coverView = holder.newIcon;
                    } else {
                        holder.selectedCover.setImageBitmap(bmp);
                        coverView = holder.selectedMark;
                    }

                    // A selected entry shows the overlay with the no-image bitmap; otherwise the
                    // overlay is hidden, which also clears what a recycled row showed.
                    if (bookEntry.selected) {
                        coverView.setVisibility(View.VISIBLE);
                        coverView.setImageBitmap(
                                BookshelfUtil.getNoImageBitmap(context));
                    } else {
                        coverView.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 5:
                    holder.coverImage.setImageBitmap(bmp);
                    holder.newIcon.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        } else if (item instanceof InfoEntry) {
            InfoEntry infoEntry = (InfoEntry)item;
            // Info entries choose a drawable resource by version: version 1 picks by getExtra, any
            // other version by getLimit.
            if (infoEntry.getVersion() != 1) {
                 bmp = BitmapFactory.decodeResource(context.getResources(), BookshelfUtil.getResIdForIndex(infoEntry.getLimit()));
            } else {
                bmp = BitmapFactory.decodeResource(context.getResources(), BookshelfUtil.getSortNameResId(infoEntry.getExtra()));
            }
            holder.infoImage.setImageBitmap(bmp);
        } else if (item instanceof Author || item instanceof BookShelfApp.ContentsKeyPair) {
            bmp = BookshelfUtil.getFolderBitmap(context);
            holder.coverImage.setImageBitmap(bmp);
            holder.newIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * コンテンツ分類ごとの表示項目と概要情報をビューに賦する
     * @param holder ビューホルダー
     * @param pos アイテムの位置
     */
    private void bindItemView(ViewHolder holder, int pos) {
        // Only BookEntry items get text, badges and image bound here; the flip-in runs for any
        // non-null item while animating is true.
        holder.rootFrame.setVisibility(View.VISIBLE);
        Object item = holder.item;
        if (item != null) {
            if (item instanceof BookShelfApp.BookEntry) {
                bindBook(holder, pos);
                loadItemImage(holder);
            }

            if(animating) {
                animateCardIn(holder.rootFrame, animDuration);
            }
        }
    }

    /**
     * Used as each card's root so the list's press highlight does not reach the cover, badge and
     * text views inside.
     */
    private static class NoPressFrameLayout extends FrameLayout {
        NoPressFrameLayout(Context c) {
            super(c);
        }
        // 押下状態を子ビューに伝えない
        @Override
        protected void dispatchSetPressed(boolean pressed) {
        }
    }

    /** カードを回転させながら表示するアニメーションを開始する */
    private void animateCardIn(View itemView, int animTime) {
        // Rotates the card about its X axis from 90 to 20 degrees on an accelerating curve, with
        // 310 as the depth; the animation cache is off while it runs and restored in
        // onAnimationEnd.
        float cy = itemHeight/2.0f;
        float cx = itemWidth/2.0f;
        float depth = 310.0f;

        Animation animation = new RotateXAnimation(90.0f,
                                        20.0f, cy, cx, depth, false);
        ((ViewGroup)itemView).setAnimationCacheEnabled(false);
        animation.setDuration(animTime);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setFillAfter(false);
        itemView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                    // When the first visible position is above 0 the card in the last child is
                    // compared, when it is 0 the card in the second-to-last child; a match marks
                    // the final card of the batch, so buttons are re-enabled and animating
                    // cleared.
                    if (shelfApp != null && shelfApp.mListView != null) {
                        // for getChildAt(x)
                        // whenever a new page with items is present
                        if (shelfApp.mListView.getFirstVisiblePosition() > 0) {
                            if (itemView == ((FrameLayout) shelfApp.mListView.getChildAt(shelfApp.mListView.getChildCount() - 1)).getChildAt(0)) {
                                // 本棚の各ボタンを有効にする
                                shelfApp.setAllButtonEnabled(true);
                                animating = false;

                                shelfApp.showScrollbar();

                                Logger.logDebug(TAG, "end after animation when new data is full !");
                                ((ViewGroup)itemView).setAnimationCacheEnabled(true);
                                // Returns after restoring the cache itself, so the shared restore
                                // below is skipped.
                                return;
                            }
                        }

                        // for getChildAt(x)
                        // When the last page is not full and if the last page is the only page present
                        if (shelfApp.mListView.getFirstVisiblePosition() == 0) {
                            if (itemView == ((FrameLayout) shelfApp.mListView.getChildAt(shelfApp.mListView.getChildCount() - 2)).getChildAt(0)) {
                                // 本棚の各ボタンを有効にする
                                shelfApp.setAllButtonEnabled(true);
                                animating = false;

                                shelfApp.showScrollbar();

                                Logger.logDebug(TAG, "end after animation when new data is not full !");
                            }
                        }
                    }

                    // アニメーションキャッシュを有効に戻す
                    ((ViewGroup)itemView).setAnimationCacheEnabled(true);
            }

            public void onAnimationRepeat(Animation animation) {
            };

            public void onAnimationStart(Animation animation) {

            };
        });
    }

    /**
     * 各アイテムに対応する表示をセット
     * @param holder ビューホルダー
     * @param pos アイテムの位置
     */
    private void bindBook(ViewHolder holder, int pos) {
        // Kinds 6 and 5 show the front face and hide the back, every other kind shows the back
        // face; visibility and z-order are both set each time because a recycled holder may have
        // shown the other face.
        ContentItem item = ((BookShelfApp.BookEntry)holder.item).book;
        String title;
        String subtitle;
        if(item.getKind() == 6) {
            holder.frontLayout.setVisibility(View.VISIBLE);
            // 前面を最前面に表示する
            holder.rootFrame.bringChildToFront(holder.frontLayout);
            // 背面を非表示にする
            holder.backLayout.setVisibility(View.INVISIBLE);
            title = BookshelfUtil.nullToEmpty(item.getTitle());
            subtitle = BookshelfUtil.nullToEmpty(item.getSubtitle());
            // For content kind 4 the badge also checks marks unless the extension is PDF or TXT,
            // bindStatusIcon(4, ...) hides the lock icon, and no subtitle is shown.
            if(item.getContentKind() == 4) {
                // ファイル種類
                String fileKind = DeskAppUtil.getMimeExtension(item.getFilePath());
                // PDF・TXT以外はマークの有無も判定する
                if(!"PDF".equals(fileKind) && !"TXT".equals(fileKind)) {
                    bindMarkBadge(0, holder, item, true, pos);
                } else {
                    bindMarkBadge(0, holder, item, false, pos);
                }
                bindStatusIcon(4, holder, item);
                // サブタイトルは出力しない
                subtitle = "";
            } else {
                @SuppressWarnings("unused")
                String type = BookshelfUtil.nullToEmpty(item.getLastDate());
                // Other content kinds always check both bookmarks and marks and let bindStatusIcon
                // decide the lock icon.
                bindMarkBadge(0, holder, item, true, pos);
                bindStatusIcon(0, holder, item);
            }
            // タイトル、サブタイトル出力
            DeskAppUtil.setTruncatedText(holder.titleView, title, TITLE_LIMIT);
            DeskAppUtil.setTruncatedText(holder.subtitleView, subtitle, SUBTITLE_LIMIT);
        } else if(item.getKind() == 5) {
            // Kind 5 hides the badge and lock icon directly; bindMarkBadge(4, ...) hides the badge
            // again and bindStatusIcon shows the lock only when hasSubscript is true.
            holder.frontLayout.setVisibility(View.VISIBLE);
            holder.favoriteIcon.setVisibility(View.INVISIBLE);
            holder.lockIcon.setVisibility(View.INVISIBLE);
            // 前面を最前面に表示
            holder.backLayout.setVisibility(View.INVISIBLE);
            holder.rootFrame.bringChildToFront(holder.frontLayout);
            title = item.getTitle();
            // タイトル出力
            DeskAppUtil.setTruncatedText(holder.titleView, title, TITLE_LIMIT);
            bindMarkBadge(4, holder, item, true, pos);
            bindStatusIcon(0, holder, item);
        } else {
            // 前面を非表示にする
            holder.frontLayout.setVisibility(View.INVISIBLE);
            // 背面を最前面に表示にする
            holder.backLayout.setVisibility(View.VISIBLE);
            holder.rootFrame.bringChildToFront(holder.backLayout);
            String author = BookshelfUtil.nullToEmpty(item.getTitle());
            String publicher = BookshelfUtil.nullToEmpty(item.getSubtitle());
            @SuppressWarnings("unused")
            String lastDate = BookshelfUtil.nullToEmpty(item.getLastDate());
            // Kind 3 shows ICON_STATE_THREE and kind 4 ICON_STATE_FOUR as the back-face mark.
            if(item.getKind() == 3) {
                if(item.getContentKind() == 4) {
                    DeskAppUtil.getMimeExtension(item.getFilePath());
                }
                holder.markImage.setImageResource(ResourceIds.DrawableIds.ICON_STATE_THREE);
            } else if(item.getKind() == 4) {
                holder.markImage.setImageResource(ResourceIds.DrawableIds.ICON_STATE_FOUR);
                // 編名
                @SuppressWarnings("unused")
                String volumn = BookshelfUtil.nullToEmpty(item.getVolume());
            }
        }
    }

    /**
     * アイテムの「しおり」バッジを表示／非表示にする
     * @param kind 0の場合のみバッジの表示を判定する
     * @param holder 表示のホルダ
     * @param item Item
     * @param flag マークの有無も判定するか
     * @param pos アイテムの位置
     */
    private void bindMarkBadge(int kind, ViewHolder holder,
                               ContentItem item, boolean flag, int pos) {
        // With kind 0 and flag set: both counts positive gives the favourite background, only
        // bookmarks the bookmark one, only marks the new one, neither hides the badge; e.g. 2
        // bookmarks and 0 marks show the bookmark. Without flag only bookmarks count, and each
        // visible case stores pos as the tag read by the tap listener.
        if(kind == 0) {
            // しおりが存在するか
            int bookmarkCount = item.getBookmarkCount();
            if(flag) {
                // マークが付いているかの判定
                int markCount = item.getMarkCount();
                if(bookmarkCount > 0 && markCount > 0) {
                    // カスタム画像をセット
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                    holder.favoriteIcon.setBackgroundResource(ResourceIds.DrawableIds.BACKGROUND_FAVORITE);
                    holder.favoriteIcon.setTag(pos);
                } else {
                    // Shown first and hidden again in the last sub-case, so only the final
                    // visibility takes effect.
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                    if(bookmarkCount > 0) {
                        // しおり画像をセット
                        holder.favoriteIcon.setBackgroundResource(ResourceIds.DrawableIds.BACKGROUND_BOOKMARK);
                        holder.favoriteIcon.setTag(pos);
                    } else if(markCount > 0) {
                        // マーク画像をセット
                        holder.favoriteIcon.setBackgroundResource(ResourceIds.DrawableIds.BACKGROUND_NEW);
                        holder.favoriteIcon.setTag(pos);
                    } else {
                        // バッジを非表示
                        holder.favoriteIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else if(bookmarkCount > 0) {
                // しおり画像をセット
                holder.favoriteIcon.setVisibility(View.VISIBLE);
                holder.favoriteIcon.setBackgroundResource(ResourceIds.DrawableIds.BACKGROUND_BOOKMARK);
                holder.favoriteIcon.setTag(pos);
            } else {
                // バッジを非表示
                holder.favoriteIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            // バッジを非表示
            holder.favoriteIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 鍵アイコンを表示／非表示にする
     * @param kind 0の場合のみアイコンの表示を判定する
     * @param holder 表示のホルダ
     * @param item item
     */
    private void bindStatusIcon(int kind,
                                ViewHolder holder, ContentItem item) {
        // For kind 0 the lock icon shows the book bitmap when hasSubscript is true and is hidden
        // otherwise; any other kind hides it.
        if(kind == 0) {
            if(item.getKind() == 5) {
                // 状態オブジェクトの有無の判断
                if(item.hasSubscript()) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                    holder.lockIcon.setImageBitmap(BookshelfUtil.getBookBitmap(context));
                } else {
                    holder.lockIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                if(item.hasSubscript()) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                    holder.lockIcon.setImageBitmap(BookshelfUtil.getBookBitmap(context));
                } else {
                    holder.lockIcon.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            holder.lockIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 指定位置へのスクロールアニメーションを準備する
     */
    public void scrollToPosition(int sPosition) {
        // Out-of-range positions are ignored; the animator is created once and reused, and
        // prepareScroll resets its counters before each slide.
        if (sPosition < 0 || sPosition >= this.getCount()) return;
        if (scrollAnimator == null) {
            scrollAnimator = new ScrollAnimator();
        }
        scrollAnimator.prepareScroll(sPosition);
    }

    /**
     * Removes one cached cover by key so the next bind of that item loads it from file again.
     */
    public void evictCover(String idx) {
        bitmapCache.remove(idx);
    }


    /** スクロール時に各項目に使用するアニメーション */
    private ScrollAnimator scrollAnimator;

}
