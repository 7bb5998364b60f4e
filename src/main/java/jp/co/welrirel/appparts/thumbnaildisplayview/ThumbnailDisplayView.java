/*
 * Shows a row or column of ThumbnailMergeView children inside a FrameLayout, optionally wrapped in
 * a HorizontalScrollView or ScrollView that snaps to the nearest thumbnail when a touch is
 * released. A DisplayLayout holds the frame size, padding, colours, column count and the MergeItem
 * array. applyLayout builds the containers from it, and addThumbnails then creates one child per
 * item, each sized to an equal share of the inner area. The padding is painted as a border, either
 * by layering background colours or, when the inner colour is transparent, by a bitmap redrawn on
 * each size change. Text set on children and cleared states are written back into the MergeItem
 * array, so a rebuild recreates the children with them.
 */
package jp.co.welrirel.appparts.thumbnaildisplayview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import jp.co.welrirel.appparts.thumbnailmerge.ThumbnailMergeView;

public class ThumbnailDisplayView extends FrameLayout {

	/** 水平スクロール */
	public static final byte ORIENTATION_HORIZONTAL = 1;
	/** 垂直スクロール */
	public static final byte ORIENTATION_VERTICAL = 2;

	/** スクロール操作Layout(水平) */
	private HorizontalScrollView horizontalScrollView = null;
	/** スクロール操作Layout(垂直) */
	private ScrollView scrollView = null;
	/** 実コンテンツLayout */
	private LinearLayout contentLayout = null;
	
	/**
	 * Current definition, read by every build step. It stays null after the plain Context
	 * constructor or a null argument, so setLayout must run before the thumbnail methods that use
	 * contentLayout.
	 */
	private DisplayLayout layout = null;
	
	/** コンストラクタ */
	public ThumbnailDisplayView(Context context) {
		super(context);
	}
	

	/** コンストラクタ */
	public ThumbnailDisplayView(Context context, DisplayLayout layout) {
		super(context);
		// A null definition leaves the view empty with layout unset.
		if(layout == null) {
			return;
		}
		borderBackground = isBorderOnly(layout);
		this.layout = layout;
		rebuild();
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs ThumbnailDisplayView_Layout
	 * @param defStyle デフォルトスタイル
	 */
	public ThumbnailDisplayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// ThumbnailDisplayView_Layoutからサイズなどを設定取得
		final TypedArray a = context.obtainStyledAttributes(attrs,jp.co.welrirel.util.ResourceIds.Styleables.THUMBNAIL_DISPLAY_VIEW, defStyle, 0);
		DisplayLayout layout = new DisplayLayout();
		// padding is a byte, so the pixel size is narrowed and only sizes up to 127 px keep their
		// value.
		layout.padding = (byte)a.getDimensionPixelSize(jp.co.welrirel.util.ResourceIds.Styleables.BORDER_WIDTH, 0);
		layout.borderColor = a.getColor(jp.co.welrirel.util.ResourceIds.Styleables.BORDER_COLOR, 0);
		layout.backgroundColor = a.getColor(jp.co.welrirel.util.ResourceIds.Styleables.BACKGROUND_COLOR, 0);
		layout.width = a.getDimensionPixelSize(jp.co.welrirel.util.ResourceIds.Styleables.WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.height = a.getDimensionPixelSize(jp.co.welrirel.util.ResourceIds.Styleables.HEIGHT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.scrollable = a.getBoolean(jp.co.welrirel.util.ResourceIds.Styleables.SCROLLABLE, true);
		layout.orientation = (byte)a.getInt(jp.co.welrirel.util.ResourceIds.Styleables.ORIENTATION, ORIENTATION_HORIZONTAL);
		layout.columns = (byte)a.getInt(jp.co.welrirel.util.ResourceIds.Styleables.COLUMNS, 1);
		// Clamps zero or negative counts to 1, including ones turned negative by the byte cast
		// (200 becomes -56), because columns is a divisor in addThumbnails and in the snap target.
		if(layout.columns <= 0) {
				layout.columns = 1;
		}
		a.recycle();
		
		// The flag must be set before rebuild, because applyLayout skips the colour backgrounds
		// when it is true.
		borderBackground = isBorderOnly(layout);
		
		this.layout = layout;
		rebuild();
	}

	
	/** コンストラクタ */
	public ThumbnailDisplayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/** ThumbnailDisplayレイアウト定義情報 */
	public static class DisplayLayout {
		/** スクロール要素使用可否 */
		public boolean scrollable = true;
		/** 配置方向(水平・垂直) */
		public byte orientation = ORIENTATION_HORIZONTAL;
		/** View幅 */
		public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		/** View高さ */
		public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		/** 列数 */
		public byte columns = 1;
		/** Layout背景色(RGB:0=透明色) */
		public int backgroundColor = 0;
		/** 内パディング幅(pixel) */
		public byte padding = 0;
		/** 内パディング色(RGB:0=透明色) */
		public int borderColor = 0;
		/** サムネイル情報 */
		public MergeItem[] mergeItems = null;
	}
	
	public DisplayLayout getLayout() {
		return layout;
	}
	
	/**
	 * An index at or beyond the child count is ignored. Otherwise the child is cleared and
	 * repainted, and its stored imageInfo is dropped so a rebuild does not restore it.
	 */
	public void clearImageAt(int index) {
		if(index < contentLayout.getChildCount()) {
			ThumbnailMergeView tmv = (ThumbnailMergeView)contentLayout.getChildAt(index);
			tmv.clearThumbnails();
			tmv.redraw();
		    DisplayLayout dl = layout;
		    dl.mergeItems[index].imageInfo = null;
		}
	}
	public void setLayout(DisplayLayout layout) {
		this.layout = layout;
		// Removes the previous definition's border bitmap before the flag is recomputed for the
		// new one.
		if(borderBackground) {
			setBackgroundDrawable(null);
		}
		borderBackground = isBorderOnly(layout);
		resetViews();
		addThumbnails();
		// onSizeChanged fires only when the size changes, so a view that is already laid out gets
		// its border bitmap drawn here.
		if(borderBackground && getWidth() > 0 && getHeight() > 0) {
			drawBorderBitmap(getWidth(), getHeight());
		}
	}
	
	/**
	 * Drops the old containers and their references before applyLayout creates fresh ones from the
	 * current definition.
	 */
	private void resetViews() {
		horizontalScrollView = null;
	    scrollView = null;
	    contentLayout = null;
	    removeAllViews();
	    applyLayout();
	}
	
	
	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh){    
        super.onSizeChanged(w, h, oldw, oldh);    
        // Only border-only mode depends on size, because its bitmap has the border ring drawn at
        // exact pixel dimensions.
        if(borderBackground) {
	        if(w > 0 && h > 0) {
	        	drawBorderBitmap(w,h);
	        }
        }
    }
	
	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		// Passes the flag to each existing thumbnail and to whichever scroll container exists;
		// children created later do not receive it.
		if(contentLayout != null) {
			for(int i = 0; i < contentLayout.getChildCount(); i++) {
				contentLayout.getChildAt(i).setFocusable(focusable);
			}
		}
		if(scrollView != null) {
			scrollView.setFocusable(focusable);
		}
		if(horizontalScrollView != null) {
			horizontalScrollView.setFocusable(focusable);
		}
	}
	
	/**
	 * すべてのサムネイル画像にテキスト情報を設定(set Texts to all thumbnail image)
	 * @param infos ThumbnailMergeView.ThumbnailItem
	 */
	public void setImageInfo(ThumbnailMergeView.ThumbnailItem infos) {
		
		// Gives the same item to every child and records it in the matching MergeItem, so children
		// recreated by setMergeLayout or setLayout start with it. mergeItems needs at least as
		// many entries as there are children.
		for(int i = 0; i < contentLayout.getChildCount(); i++) {
			ThumbnailMergeView tmv = (ThumbnailMergeView)contentLayout.getChildAt(i);
			tmv.addText(infos);
			tmv.redraw();
		    DisplayLayout dl = layout;
		    dl.mergeItems[i].imageInfo = infos;
		}
	}
	/**
	 * 指定サムネイル画像にテキスト情報を設定(set Texts to the thumbnail image)
	 * @param index インデックス
	 * @param info ThumbnailMergeView.ThumbnailItem
	 */
	public void setImageInfoAt(int index, ThumbnailMergeView.ThumbnailItem info) {
		// Searches the children for index, so a negative or too-large index changes nothing.
		for(int i = 0; i < contentLayout.getChildCount(); i++) {
			if(i == index) {
				ThumbnailMergeView tmv = (ThumbnailMergeView)contentLayout.getChildAt(i);
				tmv.addText(info);
				tmv.redraw();
			    DisplayLayout dl = layout;
			    dl.mergeItems[i].imageInfo = info;
			}
		}
	}

	//すべてのサムネイル画像をクリア
	public void clearImages() {
		for(int i = 0; i < contentLayout.getChildCount(); i++) {
			ThumbnailMergeView tmv = (ThumbnailMergeView)contentLayout.getChildAt(i);
			tmv.clearThumbnails();
			tmv.redraw();
		    DisplayLayout dl = layout;
		    dl.mergeItems[i].imageInfo = null;
		}
	}

	
	/** MergeItem配置情報 */
	public static class MergeItem {
		/** 画像配置情報 */
		public ThumbnailMergeView.Settings2 mergeInfo = null;
		/** 画像情報・付加テキスト情報 */
		public ThumbnailMergeView.ThumbnailItem imageInfo = null;
	}
	public void setMergeLayout(MergeItem[] mergeItems) {
	    // Replaces only the thumbnails. The containers, size and colours from applyLayout stay,
	    // and the new items are sized from the current definition.
	    DisplayLayout dl = layout;
	    dl.mergeItems = mergeItems;
	    contentLayout.removeAllViews();
		addThumbnails();
	}
	/** オンクリックリスナーを設定 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Puts the listener on each existing thumbnail rather than on the frame. It is ignored
		// before contentLayout exists, and thumbnails created later start without it.
		if(contentLayout == null) {
			return;
		}
		for(int i = 0; i < contentLayout.getChildCount(); i++) {
			contentLayout.getChildAt(i).setOnClickListener(l);
		}
	}
	
	/** フレーム背景のリフレッシュ */
	private void applyLayout() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if(lp == null) {
			lp = new LayoutParams(layout.width, layout.height);
		} else {
			lp.width = layout.width;
			lp.height = layout.height;
		}
		setLayoutParams(lp);

		
		// Inner size is the frame size minus padding on both sides; for example, 300 wide with
		// padding 5 gives 290. WRAP_CONTENT (-2), or padding of at least half the size, gives zero
		// or less, which is replaced by MATCH_PARENT.
		LayoutParams clp = new LayoutParams(
				layout.width - layout.padding * 2, layout.height - layout.padding * 2);
		if(clp.width <= 0) {
			clp.width =  ViewGroup.LayoutParams.MATCH_PARENT;
		}
		if(clp.height <= 0) {
			clp.height =  ViewGroup.LayoutParams.MATCH_PARENT;
		}
		setPadding(layout.padding, layout.padding, layout.padding, layout.padding);
		
		// A scroll container is made only for orientation 1 or 2. With scrolling off or any other
		// orientation, contentLayout goes straight into the frame with the inner params.
		if(layout.scrollable) {
			// スクロール場合
			if(layout.orientation == ORIENTATION_HORIZONTAL) {
				// 水平スクロール
				horizontalScrollView = new HorizontalScrollView(getContext());
				horizontalScrollView.setOnTouchListener(new SnapTouchListener(layout.orientation));
				this.addView(horizontalScrollView, clp);
			} else if(layout.orientation == ORIENTATION_VERTICAL) {
				// 垂直スクロール
				scrollView = new ScrollView(getContext());
				scrollView.setOnTouchListener(new SnapTouchListener(layout.orientation));
				this.addView(scrollView, clp);
			}
		}
	    contentLayout = new LinearLayout(getContext());
	    if(layout.orientation == ORIENTATION_HORIZONTAL) {
	        // 水平
	        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
	    } else if(layout.orientation == ORIENTATION_VERTICAL) {
	        // 垂直
	        contentLayout.setOrientation(LinearLayout.VERTICAL);
	    }
	    
	    if(horizontalScrollView != null || scrollView != null) {
		    if(horizontalScrollView != null) {
		    	horizontalScrollView.addView(contentLayout);
		    } else if(scrollView != null) {
		    	scrollView.addView(contentLayout);
		    }
	    } else {
	    	addView(contentLayout, clp);
	    }

	    // Border by layering: with padding, the frame is filled with the border colour, and the
	    // inner view painted with backgroundColor covers everything except the padding ring. In
	    // border-only mode the inner colour is transparent, so layering would show border colour
	    // everywhere; drawBorderBitmap covers that case.
	    if(!borderBackground) {
		    // padding & background
		    if(layout.padding > 0) {
			    if(layout.borderColor != 0) {
			    	// 枠色を背景に設定
				    setBackgroundColor(layout.borderColor);
			    } else {
				    // 枠なし
				    setBackgroundColor(layout.backgroundColor);
			    }
		    }	
		    
		    if(horizontalScrollView != null || scrollView != null) {
			    if(horizontalScrollView != null) {
				    horizontalScrollView.setBackgroundColor(layout.backgroundColor);
			    } else if(scrollView != null) {
				    scrollView.setBackgroundColor(layout.backgroundColor);
			    }
		    } else {
		    	contentLayout.setBackgroundColor(layout.backgroundColor);
		    }
	    }
		
	}
    
    /** 各種要素を再作成 */
	private void rebuild() {
		resetViews();
		addThumbnails();
	}
	
	/** サムネイル画像を作成・追加 */      
	private void addThumbnails() {
	    // With no items, the containers stay empty.
	    if(layout.mergeItems == null || layout.mergeItems.length <= 0) {
	    	return;
	    }
	    // 数量チェック
	    int count = 0;
	    // Scrolling shows every item, while a fixed view shows at most columns items; for example,
	    // 5 items and 3 columns give 3.
	    if(layout.scrollable) {
	    	// スクロール場合は全要素を有効化
	    	count = layout.mergeItems.length;
	    } else {
	    	// 非スクロール場合は指定数まで
	    	if(layout.mergeItems.length > layout.columns) {
	    		count = layout.columns;
	    	} else {
	    		count = layout.mergeItems.length;
	    	}
	    }
	    // サイズチェック
        int imgW = 0;
	    int imgH = 0;
	    // Splits the inner area along the layout axis; for example, horizontal, 300x100, padding 5
	    // and 2 columns give 145x90 per thumbnail.
	    if(layout.orientation == ORIENTATION_HORIZONTAL) {
	    	imgW = (layout.width - layout.padding * 2) / layout.columns;
	    	imgH = layout.height - layout.padding * 2;
	    } else if(layout.orientation == ORIENTATION_VERTICAL) {
	    	imgW = layout.width- layout.padding * 2;
	    	imgH = (layout.height - layout.padding * 2) / layout.columns;
	    }
	    // A zero or negative size, as from WRAP_CONTENT, switches to sizing from the cover images.
	    // The maximum starts from the computed values, so a dimension that was already positive is
	    // kept unless a cover is larger. Items without a cover are skipped.
	    if(imgW <= 0 || imgH <= 0) {
	    	// サムネイルサイズから自動的に最大サイズを探索
	    	int w = 0;
	    	int h = 0;
	    	for(int i = 0; i < layout.mergeItems.length; i++) {
	    		if(layout.mergeItems[i] == null || layout.mergeItems[i].mergeInfo == null 
	    				|| layout.mergeItems[i].mergeInfo.coverImage == null) {
	    			continue;
	    		}
	    		w = layout.mergeItems[i].mergeInfo.coverImage.getWidth();
	    		h = layout.mergeItems[i].mergeInfo.coverImage.getHeight();
	    		if(w > imgW) {
	    			imgW = w;
	    		}
	    		if(h > imgH) {
	    			imgH = h;
	    		}
	    	}
	    	// GUI領域も再設定
		    ViewGroup.LayoutParams flp = getLayoutParams();
		    if(layout.orientation == ORIENTATION_HORIZONTAL) {
			    flp.width = (imgW * layout.columns) + layout.padding * 2;
			    flp.height = imgH + layout.padding * 2;		    	
		    } else {
			    flp.width = imgW + layout.padding * 2;
			    flp.height = (imgH * layout.columns) + layout.padding * 2;	
		    }
		    setLayoutParams(flp);
	    }
	    // サムネイル画像を作成・追加
	    for(int i = 0; i < count;i++) {
	    	// Writes the chosen size into each item's Settings2 before the child is built from it,
	    	// so all children share one size.
	    	layout.mergeItems[i].mergeInfo.width = imgW;
	    	layout.mergeItems[i].mergeInfo.height = imgH;
	    	ThumbnailMergeView sv = new ThumbnailMergeView(
	    			getContext(),
	    			layout.mergeItems[i].mergeInfo,
	    			layout.mergeItems[i].imageInfo);
	    	sv.state = i;
	    	contentLayout.addView(sv);
	    }
	}
	
	/** 枠のみ時の背景フラグ */ 
	private boolean borderBackground = false;
	
	/**
	 * True only when there is padding, a non-zero border colour and a background of 0, the one
	 * case the layering in applyLayout cannot draw.
	 */
	private boolean isBorderOnly(DisplayLayout layout) {
		if(layout.padding <= 0) {
			return false;
		} else if(layout.borderColor == 0) {
			return false;
		} else if(layout.backgroundColor != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 *  枠のみ時の枠Bitmap作成
	 * @param w 幅
	 * @param h 高さ
	 */
	private void drawBorderBitmap(int w, int h) {
			// Paints pixel by pixel, so the cost grows with w times h. For example, 100x50 with
			// padding 4 gives backgroundColor to x 4..95 and y 4..45, and borderColor to the rest.
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			for(int x = 0; x < w; x++) {
				for(int y = 0; y < h; y++) {
					if(x >= layout.padding && x < (w - layout.padding)
							&& y >= layout.padding && y < (h - layout.padding)) {
						bmp.setPixel(x, y, layout.backgroundColor);
					} else {
						bmp.setPixel(x, y, layout.borderColor);
					}
				}
			}
			setBackgroundDrawable(new BitmapDrawable(bmp).getCurrent());
	}
	
	/** スナップ追従用タッチリスナー */
	private class SnapTouchListener implements OnTouchListener {
		/** スクロール方向(水平|垂直) */
		private byte orientation;
		
		/**
		 * コンストラクタ
		 * @param orientation スクロール方向
		 */
		public SnapTouchListener(byte orientation) {
			super();
			this.orientation = orientation;
		}
		
		/**
		 * Returns the offset from center to the closest point by squared distance, not the point
		 * itself. Because of >=, a tie goes to the later entry, and an empty list returns {0,0},
		 * so nothing scrolls.
		 */
		private int[] findNearestOffset(ArrayList<int[]> offsets, int[] center) {
			int[] nearest = new int[2];
			int distance = 0;
			int minDistance = Integer.MAX_VALUE;
			for(int i = 0; i < offsets.size(); i++) {
				distance = ((offsets.get(i)[0] - center[0]) * (offsets.get(i)[0] - center[0]))
					+ ((offsets.get(i)[1] - center[1]) * (offsets.get(i)[1] - center[1]));
				if(minDistance >= distance) {
					nearest[0] = offsets.get(i)[0] - center[0];
					nearest[1] = offsets.get(i)[1] - center[1];
					minDistance = distance;
				}
			}
			return nearest;
		}
		
		private void scrollToNearest(int[] current) {
			ArrayList<int[]> offsets = new ArrayList<int[]>();
			// 各子要素の中心座標を集め、最も近いものへスナップさせる
			for(int i = 0; i < contentLayout.getChildCount(); i++) {
				int[] axis = new int[2];
				// Child centres are in contentLayout coordinates, the same space as the scroll
				// offset used to build the target point.
				axis[0] = (contentLayout.getChildAt(i).getRight() + contentLayout.getChildAt(i).getLeft()) / 2;
				axis[1] = (contentLayout.getChildAt(i).getTop() + contentLayout.getChildAt(i).getBottom()) / 2;
				offsets.add(axis);
			}
			int[] nearest=findNearestOffset(offsets, current);
			if(orientation == ORIENTATION_HORIZONTAL) {
				// Scrolling by that offset moves the nearest child's centre onto the target point.
				horizontalScrollView.scrollBy(nearest[0], nearest[1]);
			} else if(orientation == ORIENTATION_VERTICAL) {
				scrollView.scrollBy(nearest[0], nearest[1]);
			}
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Only the release snaps; earlier events scroll as usual.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				int fx = 0;
				int tx = 0;
				int fy = 0;
				int ty = 0;
				int cx = 0; 
				int cy = 0;
				if(orientation == ORIENTATION_HORIZONTAL) {
					fx = horizontalScrollView.getLeft();
					fy = horizontalScrollView.getTop();
					tx = horizontalScrollView.getRight();
					ty = horizontalScrollView.getBottom();
					cx = horizontalScrollView.getScrollX();
					cy = horizontalScrollView.getScrollY();
				} else if(orientation == ORIENTATION_VERTICAL) {
					fx = scrollView.getLeft();
					fy = scrollView.getTop();
					tx = scrollView.getRight();
					ty = scrollView.getBottom();
					cx = scrollView.getScrollX();
					cy = scrollView.getScrollY();
				}
				
				int width = tx - fx;
				int height = ty - fy;
				
				int[] center = new int[2];
			
				// The target is half a column into the visible area, that is, the middle of the
				// first visible column; for example, width 290, 2 columns and scrollX 100 give x =
				// 100 + 72 = 172.
				center[0] = cx
					+ (width / (layout.columns * 2));
				center[1] = cy
					+ (height / (layout.columns * 2));
				scrollToNearest(center);
			}
			// Returning false leaves the event to the scroll view, so its normal touch handling
			// still runs.
			return false;
		}
		
		
	}
	
}
