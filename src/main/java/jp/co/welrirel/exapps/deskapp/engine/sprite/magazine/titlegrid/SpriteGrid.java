/*
 * Stores MagazineItem sprites by index in a 1000-slot array, with content, page, scroll and view
 * ranges held as start/end pairs that begin at -1. obtainSprite fills slots lazily, update
 * advances each sprite per frame and fires the callback when animation ends, and engine events are
 * forwarded to the host when one is set.
 */
package jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.engine.basic.BookEngine;
import jp.co.welrirel.exapps.deskapp.engine.basic.PageListener;
import jp.co.welrirel.exapps.deskapp.engine.common.RingBuffer;
import jp.co.welrirel.exapps.deskapp.engine.common.Task;
import jp.co.welrirel.lib.util.IndexRange;
import jp.co.welrirel.lib.util.Point2;
import app.magazine.MagazineItem;

/**
 * スプライトの保有用グリッド
 */
public class SpriteGrid implements BookEngine.EngineListener {
	
	/**
	 * Size of the ring buffer that clearSprites fills; it is fixed when the constructor creates
	 * the buffer.
	 */
	private static final int CAPACITY = 400;
	
	final private Point2 contentSize = new Point2();
	final private Point2 viewRange = new Point2();
	final private Point2 scrollRange = new Point2();
	final private Point2 pageSize = new Point2();
	protected RingBuffer<MagazineItem> pool;
	private Task callback;
	/**
	 * Whether the previous update call saw any sprite still active; used to detect the frame on
	 * which activity stops.
	 */
	private boolean wasActive = false;

	/**
	 * スプライト
	 */
	protected MagazineItem[] sprites = new MagazineItem[1000];

	/**
	 * コールバック位置
	 */
	protected PageListener host;

	/**
	 * Ranges start at -1, so isRangeUnset reports true until setViewRange is given other values.
	 */
	public SpriteGrid() {
		resetRanges();
		pool = new RingBuffer<MagazineItem>(SpriteGrid.CAPACITY);
	}

	private MagazineItem[] getSprites() {
		return sprites;
	}
	
	@Override
	public void onReady() {
		if( host != null ) {
			host.onRefresh2();
		}
	}
	
	/**
	 * スプライトをすべて削除します。
	 */
	public void clearSprites() {
		synchronized(sprites) {
			for( int i = 0; i < sprites.length; i++ ) {
				MagazineItem sprite = sprites[i];
				if( sprite != null ) {
					sprite.reset2();
					pool.put(sprite);
				}
				sprites[i] = null;
			}
		}
	}

	/**
	 * スプライトを記憶します。
	 * @param list 対象リスト
	 */
	public void copySprites(MagazineItem[] list) {
		synchronized(sprites) {
			for( int i = 0; i < sprites.length; i++ ) {
				sprites[i] = null;
			}
			// Entries keep their index; null entries leave the slot empty, and a list longer than
			// 1000 throws ArrayIndexOutOfBoundsException.
			for( int i = 0, sz = list.length; i < sz; i++ ) {
				MagazineItem sprite = list[i];
				if( sprite != null ) {
					sprites[i] = sprite;
				}
			}
		}
	}
	
	/**
	 * スプライトをリセットします。
	 */
	public void reset() {
		copySprites(sprites);
	}

	/**
	 * スプライトを生成します。
	 * @param n インデックス値
	 * @return スプライトオブジェクト
	 */
	protected MagazineItem createSprite(int n) {
		return new MagazineItem();
	}

	/**
	 * インデックスで比較されるスプライトを取得します。
	 * @param n インデックス値
	 */
	public MagazineItem obtainSprite(int n) {
		// Creates the sprite on first request and keeps it in the slot, so later calls with the
		// same n return the same object; n outside 0..999 throws.
		MagazineItem sprite = sprites[n];
		if( sprite == null ) {
			sprite = createSprite(n);
			sprites[n] = sprite;
		}
		return sprite;
	}

	/**
	 * インデックスで比較されるスプライトの座標値を取得します
	 * @param n インデックス値
	 * @return 座標値
	 */
	public int getPosition(int n) {
		// Index 0 gives content start, 1 content end, 2 their midpoint by integer division (3 and
		// 8 give 5); others give 0, and unset ranges give -1.
		switch( n ) {
		case 0: return getContentSize().getStart();
		case 1: return getContentSize().getEnd();
		case 2: return (getContentSize().getStart() + getContentSize().getEnd()) / 2;
		default: return 0;
		}
	}

	/**
	 * インデックスで比較されるスクロール位置取得
	 */
	public IndexRange getScrollRange() {
		return scrollRange;
	}

	/**
	 * インデックスで比較される表示ページ位置取得
	 */
	public IndexRange getViewRange() {
		return viewRange;
	}

	/**
	 * スプライトを取得します。
	 * @param position 位置
	 * @return スプライト
	 */
	public MagazineItem getSprite(int position) {
		return sprites[position];
	}
	
	/**
	 * 利用中のデータが変わった際に呼ばれます。
	 */
	@Override
	public void onBookChanged(DataLoader db, boolean rendering) {
		if( host != null ) {
			host.onPageSelected(db, 0, rendering);
		}
	}
	
	public IndexRange getPageSize() {
		return pageSize;
	}

	public IndexRange getContentSize() {
		return contentSize;
	}

	public void resetRanges() {
		contentSize.set(-1, -1);
		pageSize.set(-1, -1);		
		scrollRange.set(-1, -1);
		viewRange.set(-1, -1);
	}
	
	public boolean isRangeUnset() {
		// Only the view range is checked; content, page and scroll ranges may still be -1.
		return viewRange.getStart() == -1 && viewRange.getEnd() == -1;
	}

	public void setCallback(Task callback) {
		this.callback = callback;
	}

	public void setScrollRange(int s, int e) {
		scrollRange.set(s, e);
	}

	public void setHost(PageListener host) {
		this.host = host;
	}
	
	public void setViewRange(int s, int e) {
		viewRange.set(s, e);
	}
	
	public void setPageSize(int s, int e) {
		pageSize.set(s, e);
	}

	public void setContentSize(int s, int e) {
		contentSize.set(s, e);
	}
	
	/**
	 * Each sprite gets both update overloads, and only the elapsed-time one counts toward
	 * activity.
	 */
	public boolean update(float lap, long elapsed) {
		boolean active = false;
		for( int i = 0, sz = sprites.length; i < sz; i++ ) {
			MagazineItem sprite = sprites[i];
			if( sprite != null ) {
				sprite.update(lap);
				active |= sprite.update(elapsed);
			}
		}
		// The callback runs only on the frame activity drops: active then idle runs it once, while
		// idle then idle does not.
		if( wasActive && !active && callback != null )  {
			callback.execute();
		}
		wasActive = active;
		return active;
	}

}
