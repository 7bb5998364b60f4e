/*
 * Keeps one process-wide stack of bookmark icon keys for the position being shown and draws the
 * key on top in a small view. Callers hand over the bookmark list with setBookmarks and then call
 * setPage, setPageAndLabel, setLocation or addIconsInRange as the reader moves. The first three
 * clear and rebuild the stack only when the position changes; addIconsInRange rebuilds it on every
 * call that passes its null checks. pushBookmark and popIcon add or remove a single key. Keys 0 to
 * 5 index a fixed table of drawable and string resources, and LocationParser splits location
 * strings into page ids and a view mode.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.Convert;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StringIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

import app.viewer.callback.BrightnessRestorable;

public class BookmarkControl {
	
    // アイコン
    public static final int ICON_KEY_0 = 0;
    public static final int ICON_KEY_1 = 1;
    public static final int ICON_KEY_2 = 2;
    public static final int ICON_KEY_3 = 3;
    public static final int ICON_KEY_4 = 4;
    public static final int ICON_KEY_5 = 5;
    
    
    private static final int SLOT_0 = 0;
    private static final int SLOT_1 = 1;
    private static final int SLOT_2 = 2;
    private static final int SLOT_3 = 3;
    private static final int SLOT_4 = 4;
    private static final int SLOT_5 = 5;

    public static final int ICON_NONE = -1;
    
    /**
     * Ordered list of the six valid icon keys. ICON_COUNT is its size and caps how many matches
     * one rebuild accepts.
     */
    public static final ArrayList<Integer> ICON_KEYS = new ArrayList<Integer>(){
		private static final long serialVersionUid = 8083145887867681098L;
		{
			this.add(ICON_KEY_0);
			this.add(ICON_KEY_1);
			this.add(ICON_KEY_2);
			this.add(ICON_KEY_3);
			this.add(ICON_KEY_4);
			this.add(ICON_KEY_5);
		}
    };
    
    public static final int ICON_COUNT = ICON_KEYS.size();
    
	// アイコンのインデックスとアイコン画像リソースの対応表
    private static final HashMap<Integer, IconInfo> ICON_INFO = new HashMap<Integer, IconInfo>() {

        private static final long serialVersionUid = 8083145887867681098L;

        {
        	// Each entry is stored under the same key it carries inside its IconInfo, and gives
        	// that key's label, sub-label, icon drawable and description string.
        	this.put(ICON_KEY_0 , new IconInfo(
        			ICON_KEY_0
        			,DrawableIds.bookmarkLabel0
        			,DrawableIds.bookmarkSubLabel0
        			,DrawableIds.bookmarkIcon0
        			,StringIds.bookmarkDesc0
			));	
        	this.put(ICON_KEY_1 , new IconInfo(
        			ICON_KEY_1
        			,DrawableIds.bookmarkLabel1
        			,DrawableIds.bookmarkSubLabel1
        			,DrawableIds.bookmarkIcon1
        			,StringIds.bookmarkDesc1
			));	
        	this.put(ICON_KEY_2 , new IconInfo(
        			ICON_KEY_2
        			,DrawableIds.bookmarkLabel2
        			,DrawableIds.bookmarkSubLabel2
        			,DrawableIds.bookmarkIcon2
        			,StringIds.bookmarkDesc2
			));
        	this.put(ICON_KEY_3 , new IconInfo(
        			ICON_KEY_3
        			,DrawableIds.bookmarkLabel3
        			,DrawableIds.bookmarkSubLabel3
        			,DrawableIds.bookmarkIcon3
        			,StringIds.bookmarkDesc3
			));
        	this.put(ICON_KEY_4 , new IconInfo(
        			ICON_KEY_4
        			,DrawableIds.bookmarkLabel4
        			,DrawableIds.bookmarkSubLabel4
        			,DrawableIds.bookmarkIcon4
            		,StringIds.bookmarkDesc4
			));
        	this.put(ICON_KEY_5 , new IconInfo(
        			ICON_KEY_5
        			,DrawableIds.bookmarkLabel5
        			,DrawableIds.bookmarkSubLabel5
        			,DrawableIds.bookmarkIcon5
            		,StringIds.bookmarkDesc5
			));            
        }
    };
    
    /**
     * Every IconInfo key equals its map key, so each key 0 to 5 maps to itself, and pushIcon uses
     * this map to reject any other value. It must stay declared after ICON_INFO, because static
     * fields initialize in textual order and this loop reads ICON_INFO.
     */
    private static final HashMap<Integer,Integer> INDEX_BY_RESOURCE = new HashMap<Integer, Integer>() {

        private static final long serialVersionUid = 1378520798315855863L;

        {
        	for(Integer key : ICON_INFO.keySet()) {
                this.put(ICON_INFO.get(key).getKey(),key);
        	}
        }
    };

    // アイコンのサイズおよびマージン
    private static final int ICON_HEIGHT_PORTRAIT = 63;
    
    private static final int ICON_HEIGHT_LANDSCAPE = 63;

    private static final int ICON_WIDTH_PORTRAIT = 84;
    
    private static final int ICON_WIDTH_LANDSCAPE = 84;

    private static final int ICON_MARGIN_PORTRAIT = 12;
    
    private static final int ICON_MARGIN_LANDSCAPE = 12;

    private static LinearLayout.LayoutParams iconLayoutParams;

    // singletonでの対応
    private static BookmarkControl instance = null;

    // ブックマークアイコン描画用View
    private BookMarkIconView iconView;

    // 表示するアイコンの配列
    private Stack<Integer> iconStack;

    /**
     * Set by setBookmarks. While it is null, every rebuild method returns without adding icons.
     */
    private ArrayList<BookmarkManager.BookmarkItem> bookmarks = null;

    // 現在のページ情報
    private int currentId = -1;

    /**
     * Together with currentId and currentLabel, records the last position shown, with "-1" meaning
     * no page or label. reset returns all three to these values, so the next setter always
     * rebuilds.
     */
    private String currentPage = "-1";

    private String currentLabel = "-1";
    
    // 本文ページ-深さ
    private LocationParser currentLocation = new LocationParser();

    /**
     * Scratch parser reused for each bookmark in addIconsForLocation; pendingPage and pendingLabel
     * hold its two ids for the item being compared.
     */
    private LocationParser pendingLocation  = new LocationParser();

    private String pendingPage = "-1";

    private String pendingLabel = "-1";
    
	/**
	 * Holds addIconsForLocation matches that are pushed after its loop, so they end above the
	 * page-contained ones. Each call clears it first.
	 */
	ArrayList<Integer> matchedIcons = new ArrayList<Integer>();

    private BookmarkControl(Context context) {
    	iconStack = new Stack<Integer>();
        // The icon view is created once, with the context of the first getInstance call.
        this.iconView = new BookMarkIconView(context);
    }

    public static IconInfo getIconInfo(int index) {
    	return ICON_INFO.get(index);
    }
    public static int getIndexByResource(int resource) {
    	// Only keys 0 to 5 have entries. Any other value unboxes a missing entry and throws
    	// NullPointerException.
    	return INDEX_BY_RESOURCE.get(resource);
    }
    
    public static BookmarkControl getInstance(Context context) {
        // Later calls ignore their context until release clears the instance.
        if (instance == null) {
            instance = new BookmarkControl(context);
        }
        return instance;
    }

	/**
     * 指定ビューIDと文字列が一致するブックマークのアイコンカラーを pushIcon() を呼び出して格納します<br>
     * 
     * @param viewId
     *            ビューID
     * @param labelId
     *            比較するブックマーク文字列
     */
    private void addIconsForPage(int viewId, String labelId) {
    
        if (bookmarks == null) {
            return;
        }
        
        // Counts every match that passes the color check, including ones pushIcon rejects, and
        // stops after ICON_COUNT of them.
        int addCount = 0;
        for (BookmarkManager.BookmarkItem bm : bookmarks) {
            if (viewId == bm.getViewId()) {
                if (labelId.equals(bm.getBookmarkString())) {
                    if (bm.getColor() != -1) {
                        pushIcon(bm.getColor(), false);
                        
                        addCount++;
                        if(addCount >= ICON_COUNT) {
                        	break;
                        }
                    }
                }
            }
        }
    }

	/**
     * 指定位置に該当するブックマークのアイコンカラーを pushIcon() を呼び出して格納します。<br>
     * 
     * @param viewId
     *            ビューID
     * @param target
     *            比較対象の位置情報
     */
    private void addIconsForLocation(int viewId, final LocationParser target) {

        if (bookmarks == null) {
            return;
        }
        
        if(target.getFirstPageId() == null || target.getSecondPageId() == null) {
        	return;
        }
        
        matchedIcons.clear();
        
        // 該当アイコン数
        int addCount = 0;

        // マッチングフラグ
        boolean foundColor = false;
        boolean containedInPage = false;

        // 対象ページ/単体ページ
        for (BookmarkManager.BookmarkItem item : bookmarks) {

        	if(viewId != item.getViewId()) {
        		continue;   		
        	}
        	
			// parse clears the scratch parser first, so a bookmark string with no '#' part gives
			// "-1" for both ids and is skipped below.
			pendingLocation.parse(item.getBookmarkString());
			pendingPage = pendingLocation.getFirstPageId();
			pendingLabel = pendingLocation.getSecondPageId();
			
			// 位置情報のないブックマークは対象外
			if (pendingPage == null || pendingLabel == null || ("-1".equals(pendingPage) && "-1".equals(pendingLabel))) {
                continue;
        	}

			// 対象範囲に含まれるか (深さ指定と本文ページ指定の場合) -
			// [[深さ or 本文ページ]内]か（単体ページの場合）
            if(!"-1".equals(target.getSecondPageId())) {

            	if("-1".equals(pendingLabel)) {
					foundColor = false;
					containedInPage = false;
					if(target.getFirstPageId().equals(pendingPage)
							|| target.getSecondPageId().equals(pendingPage)) {
						foundColor = true;
						containedInPage = target.getSecondPageId().equals(pendingPage);
					}
            	} else {
					foundColor = false;
					containedInPage = false;
					if(target.getFirstPageId().equals(pendingPage)
							&& target.getSecondPageId().equals(pendingLabel)) {
						foundColor = true;
					} 
            	}

            } else {
				// With no second id in the target, only the first ids are compared, so every
				// bookmark on that page matches whatever its label.
				foundColor = false;
				containedInPage = false;
				if(target.getFirstPageId().equals(pendingPage)) {
					foundColor = true;
				} 
            }
			// 登録結果 (一致し、設定色がNoneでない場合)
			if (foundColor == true && item.getColor() != -1) {
				// Contained matches are pushed at once. The rest wait in matchedIcons and are
				// pushed after the loop, so they sit above the contained ones and one of them is
				// shown. In the example above, the key of (3,-1) ends lowest.
				if (containedInPage) {
					pushIcon(item.getColor(), false);
				} else {
					matchedIcons.add(item.getColor());
				}
				addCount++;
				if(addCount >= ICON_COUNT) {
					break;
				}
			}
		}
                
        for(int index = 0; index < matchedIcons.size(); index++) {
            pushIcon(matchedIcons.get(index), false);
        }
    }

	/**
     * 対応色を格納します<br>
     * 
     * @param info
     *            InfoEntryオブジェクト
     */
    public boolean pushBookmark(InfoEntry info) {
        // The entry's getLimit value is used as the icon key and the view is redrawn. Returns
        // false, with nothing changed, when that value is not one of keys 0 to 5.
        return pushIcon(info.getLimit(), true);
    }

    /**
     * 最後に追加されたアイコンを取出し（削除し）ます<br>
     * 
     * @return 取出したアイコンのカラー
     */
    public int popIcon() {
        // With an empty stack it returns -1 and still redraws, which hides the icon.
        int color = -1;
        if (iconStack.size() > 0) {
            color = iconStack.pop();
        }

        refreshIcon();
        return color;
    }

	/**
     * アイコンの描画Viewを返します。<br>
     * 
     * @return アイコンのcontentView
     */
    public BookMarkIconView getIconView() {
        return this.iconView;
    }

    public boolean isSearch() {
    	return this.currentLocation.isSearchResult();
    }

    public boolean isIconVisible() {
        return ((this.iconView != null) && (this.iconView.getVisibility() == View.VISIBLE));
    }
	/**
     * 終了処理<br>
     * ・ iconViewとiconStackを解放する。<br>
     */
    public void release() {
        // Clearing instance lets the next getInstance build a fresh control with a new view. This
        // method does not remove the old view from its parent; detachIconView does that.
        this.iconView =null;
        this.iconStack.clear();
        this.bookmarks = null;

        this.iconView = null;

        instance = null;
    }

    public void detachIconView() {
        if(this.iconView != null) {
            ViewParent parent = this.iconView.getParent();
            // Only a ViewGroup parent can remove the view; with any other parent the view stays
            // attached.
            if(parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(this.iconView);
            }
        }
    }
    
	/**
     * 表示中のページを設定し、対応するアイコンを表示します。<br>
     * 
     * @param viewId
     *            ビューID
     * @param page
     *            ページ
     */
    public void setPage(int viewId, String page) {
        // Rebuilds when the view or page differs, or when the last setter recorded a label, so
        // moving from a labelled position to the bare page drops the label matches. Otherwise the
        // stack is kept and only redrawn.
        if ((currentId != viewId) || (currentPage.equals(page) == false) || !currentLabel.equals("-1")) {
            reset();
            currentId = viewId;
            currentPage = page;
            currentLabel = "-1";
            
            // The page string is compared with whole bookmark strings, so only bookmarks stored as
            // exactly that string get icons.
            addIconsForPage(viewId, page);
        }
        
        refreshIcon();
    }

	/**
     * 表示中のページとラベルを設定し、対応するアイコンを表示します。<br>
     * 
     * @param viewId
     *            ビューID
     * @param page
     *            ページ
     * @param label
     *            ラベル
     */

    public void setPageAndLabel(int viewId, String page, String label) {
        if ((currentId != viewId) || (currentPage.equals(page) == false) || (currentLabel.equals(label) == false)) {
            reset();
            currentId = viewId;
            currentPage = page;
            currentLabel = label;
            // Label matches are pushed before page matches, so when both exist a page-level key
            // ends on top and is shown. A key found in both lists is moved up by its second push.
            addIconsForPage(viewId, currentLabel);
            addIconsForPage(viewId, currentPage);
        }
        
        refreshIcon();
    }
	/**
     * 現在の表示範囲のアイコンカラーを全てiconStackに格納します <br>
     * 
     * @param viewId
     *            ビューID
     * @param start
     *            表示開始位置
     * @param end
     *            表示終了位置
     * @param reload
     *            再描画の請求
     */
    public void addIconsInRange(int viewId, BookMark start, BookMark end, boolean reload) {
    	
        if (bookmarks == null) {
            return;
        }
        
        if(start == null || end == null) {
        	return;
        }

        ArrayList<BookmarkManager.BookmarkItem> pushIconList = new ArrayList<BookmarkManager.BookmarkItem>();

        // reset runs only after the null checks, so an early return keeps the previous stack. It
        // also sets currentId to -1, so the next setPage or setLocation always rebuilds.
        reset();
        long offset;
        long flowId;
        BookMark bookMark;
        boolean match;
        for (BookmarkManager.BookmarkItem bm : bookmarks) {
            if (viewId != bm.getViewId()) {
                continue;
            }
        	
        	bookMark = Convert.stringToBookMark(extractPage(bm.getBookmarkString()));

        	if(bookMark == null) {
        		continue;
        	}
        	
        	match = false;
        	offset = bookMark.getOffset();
        	flowId = bookMark.getFlowID();
        	// Only the start and end flows are checked. Within a single flow the offset must lie
        	// between both ends inclusive; in the start flow it must be at or after start, and in
        	// the end flow at or before end. For start (flow 2, offset 100) and end (flow 3,
        	// offset 40), offset 150 in flow 2 and offset 10 in flow 3 match, but offset 50 in
        	// flow 2 does not.
        	if(flowId == start.getFlowID() && flowId == end.getFlowID()) {
        		if (offset >= start.getOffset() && offset <= end.getOffset() ) {
        			match = true;
        		} 
        	} else if (flowId == start.getFlowID()) {
        		if (offset >= start.getOffset()) {
        			match = true;
        		} 
        	} else if (flowId == end.getFlowID()) {
        		if (offset <= end.getOffset()) {
        			match = true;
        		} 
        	}
        		
        	if(match && bm.getColor() != -1) {
                pushIconList.add(bm);
            }
        }

        if(pushIconList.size() > 0) {
            BookmarkManager.BookmarkItem[] pushIcons = pushIconList.toArray(new BookmarkManager.BookmarkItem[pushIconList.size()]);
            // Sorting uses BookmarkItem's own ordering. The item that sorts last is pushed last,
            // so it is on top and shown.
            if(pushIcons.length > 1) {
                Arrays.sort(pushIcons);
            }

            for(int index = 0; index < pushIcons.length; index++) {
                pushIcon(pushIcons[index].getColor(), false);
            }
        }

        // With reload false, the icon stays hidden by reset until refreshIcon is called.
        if (reload) {
            refreshIcon();
        }        
    }
    
	/**
     * content:// 形式の文字列から pg= の値を抽出する<br>
     * 
     * @param path
     *            ブックマーク文字列
     * @return pg= の値（content:// 形式でなければ引数のまま）
     */
    private String extractPage(String path) {
        String buf = path;
        
        if(path.contains("content://")){
        String[] splitArray = path.split("&|#|,");
        buf = null;
        for(String data : splitArray){
            if(data.contains("pg=")){
                buf = data.substring(3);
            }
        }
        }
        

        return buf;
    }

	/**
     * アイコンをリストに追加します<br>
     * 
     * @param color
     *            アイコンカラー
     * @param reload
     *            再描画の請求
     */

    private boolean pushIcon(int color, boolean reload) {

        // Only keys 0 to 5 are accepted; anything else is logged and reported as false without
        // touching the stack.
        if (INDEX_BY_RESOURCE.get(color) == null) {
            DebugLog.logError("color: " + color);
            
            return false;
        }

        // Each key appears at most once. A key already on top is left there, and the method
        // returns true without redrawing even if reload is set. A key lower down is removed so the
        // push below moves it to the top: with stack [1, 3], pushing 1 gives [3, 1].
        int index = iconStack.indexOf(color);
        if(index != -1) {
            if(index == iconStack.size() - 1) {  // lastPush is color.
                return true;
            } else {
                iconStack.remove(index);
            }
        } 

        iconStack.push(color);

        if (reload) {
            refreshIcon();
        }
        
        return true;
    }
    
    private void reset() {
        currentId = -1;
        currentPage = "-1";
        currentLabel = "-1";
        hideIcon();
        iconStack.clear();
    }
    
    public void setLocation(int viewId, String nextLocation) {
        if (nextLocation == null) {
            return;
        }

        // The parsed location stays in currentLocation, which isSearch reads, even when nothing is
        // rebuilt.
        currentLocation.parse(nextLocation);
         
        // Rebuilds only when the view, or either parsed id, differs from the recorded position.
        if ((currentId != viewId) || (currentPage.equals(currentLocation.getFirstPageId()) == false) || (currentLabel.equals(currentLocation.getSecondPageId()) == false)) {
            reset();
            currentId = viewId;
            currentPage = currentLocation.getFirstPageId();
            currentLabel = currentLocation.getSecondPageId();

            addIconsForLocation(viewId, currentLocation);
        }
        
        refreshIcon();
    }
    
    public void setBookmarks(ArrayList<BookmarkManager.BookmarkItem> bookmarks) {
    	this.bookmarks = bookmarks;
    }
    
    public void hideIcon() {
            this.iconView.setVisibility(View.GONE);
            this.iconView.invalidate();
            this.iconView.setClickable(false);
    }
    
    public void refreshIcon() {
            if (iconStack.size() > 0) {
                // The top key is looked up through INDEX_BY_RESOURCE and ICON_INFO to find its
                // drawable. This is the only path that makes the view visible and clickable.
                this.iconView.setIconResource(ICON_INFO.get(INDEX_BY_RESOURCE.get(iconStack.lastElement())).getIconResId());
                this.iconView.setVisibility(View.VISIBLE);
                this.iconView.invalidate();
                this.iconView.setClickable(true);
            } else {
            	hideIcon();
            }
    }

    /**
     * Splits a location like "x#pg=A,B&ct=C&vm=M" into two page ids, a content type and a view
     * mode, with "-1" marking a missing id. Its arrays are reused, so one instance holds one
     * location at a time.
     */
    public static class LocationParser {
        String[] params;

        String[] pageParts;

        String[] pageIds = { "-1", "-1" };

        String contentType = "-1";

        String viewMode = "";

        private final static String TYPE_DOCUMENT = "D";

        private final static String TYPE_SEARCH = "S";

        private final static String TYPE_CONTENT = "C";

        public LocationParser() {
            clear();
        }

        private void clear() {
            pageIds[0] = "-1";
            pageIds[1] = "-1";
            contentType = "-1";
            viewMode = "";
        }

        private boolean parseParams(String src) {
            if ((src == null) || (src.length() <= 0)) {
                return false;
            }

            // String[] ("pg=0,-1"、"ct=C"、"vm=D")
            params = src.split("&");

            // 長さのチェック
            if (params.length > 0) {
                // 1つ目の[]を取り出す
                String value = params[0];
                if (value != null) {
                    // "pg=" を削除
                    value = value.replace("pg=", "");

                    params[0] = value; // 保存しておく

                    // "," で前後に分割
                    pageParts = params[0].split(",");
                    // 長さのチェック
                    if (pageParts.length > 0) {
                        // 結果を保存、
                        if (pageParts != null) {
                            pageIds[0] = pageParts[0];
                            // A page part without a comma leaves the second id at "-1", so
                            // "pg=12&ct=C" gives ids "12" and "-1".
                            if (pageParts.length > 1) {
                                pageIds[1] = pageParts[1];
                            }
                        }
                    }
                }

                // The parts are read by position, not by name, so ct must come second and vm
                // third. For "pg=12,3&ct=C&vm=S", contentType is "C" and viewMode is "S".
                if (params.length > 1) {
                    value = params[1];
                    if (value != null) {
                        // "ct=" を削除
                        value = value.replace("ct=", "");
                        contentType = value;
                    }
                }

                if (params.length > 2) {
                    value = params[2];
                    if (value != null) {
                        // "vm=" を削除
                        value = value.replace("vm=", "");
                        viewMode = value;
                    }
                }
            }

            return true;
        }

        public String getSecondPageId() {
            return pageIds[1];
        }

        public String getFirstPageId() {
            return pageIds[0];
        }

        /**
         * The view mode letters C, D and S select content, document and search. An empty or any
         * other mode makes all three checks false.
         */
        public boolean isContent() {
            return (viewMode != null && viewMode.equals(TYPE_CONTENT));
        }

        public boolean isDocument() {
            return (viewMode != null && viewMode.equals(TYPE_DOCUMENT));
        }

        public boolean isSearchResult() {
            return (viewMode != null && viewMode.equals(TYPE_SEARCH));
        }

        public boolean parse(String uri) {
            if ((uri == null) || (uri.length() <= 0)) {
                return false;
            }
            clear();

            // The '#' must come after the first character and have text after it; otherwise the
            // ids stay "-1" and the view mode stays empty, yet the method returns true. Null or
            // empty input returns false before clear runs, so the previous values remain.
            int sharp = uri.indexOf("#");
            if ((sharp > 0) && (uri.length() > sharp + 1)) {
                uri = uri.substring(sharp + 1);
                return parseParams(uri);
            }

            return true;
        }
    }


    // インナークラス
    public static class IconInfo {
    	private int key;
    	private int iconResId;
    	private int labelResId;
    	private int subLabelResId;
    	private int descResId;
    	/**
    	 * Arguments come in the order key, label, sub-label, icon, description, which differs from
    	 * the field order above.
    	 */
    	public IconInfo(int key, int labelResId, int subLabelResId, int iconResId, int descResId) {
    		this.key = key;
    		this.labelResId = labelResId;
    		this.subLabelResId = subLabelResId;
    		this.iconResId = iconResId;
    		this.descResId = descResId;
    	}
    	/**
    	 * Private, but the enclosing class still reads it in refreshIcon, as Java allows for
    	 * nested classes.
    	 */
    	private int getIconResId() {
    		return iconResId;
    	}
		public int getKey() {
			return key;
		}
		public int getLabelResId() {
			return labelResId;
		}
		/**
		 * Returns the same shared default description for every key.
		 */
		public int getDefaultResId() {
			return StringIds.bookmarkDescDefault;
		}
		public int getDescResId() {
			return descResId;
		}
		public int getSubLabelResId() {
			return subLabelResId;
		}
    }
    
    /**
     * A LinearLayout holding one inflated image. It starts INVISIBLE and passes clickability and
     * click listeners on to that inner image.
     */
    public static class BookMarkIconView extends LinearLayout implements BrightnessRestorable{
        // アイコン画像設定用View
        private ImageView iconImage;
        
        
        public BookMarkIconView(Context context) {
            super(context);
            initView(context);
        }
        
        private void initView(Context context) {
            // inflate from xml
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View iconGuide = inflater.inflate(LayoutIds.bookmarkIconGuide, null);
            this.iconImage = (ImageView)iconGuide.findViewById(ViewIds.bookmarkIconImage);
            
            this.addView(iconGuide);
            
            this.setVisibility(View.INVISIBLE);
        }
        
        public void setIconResource(int resId) {
            this.iconImage.setImageResource(resId);
        }
        
        public ImageView getIconview() {
            return this.iconImage;
        }

        @Override
        public void restoreBrightness() {}
        
        @Override
        public void setClickable(boolean flag) {
            // Turning clicks off also clears the image's pressed state, so it is not left drawn as
            // pressed.
            if (! flag) {
                this.iconImage.setPressed(false);
            }
            this.iconImage.setClickable(flag);
            super.setClickable(flag);
        }
        @Override
        public void setOnClickListener(OnClickListener listener) {
            // The listener goes only to the inner image, wrapped in ClickGuardListener; the layout
            // itself never gets it.
            this.iconImage.setOnClickListener(new jp.co.welrirel.xmdf.xmdfng.menu.MenuListeners.ClickGuardListener(listener));
        }

        public BookMarkIconView(Context context, AttributeSet attrs) {
            // Used when the view is inflated from XML with attributes; it sets up the same inner
            // image.
            super(context, attrs);
            initView(context);
        }
    }
}
