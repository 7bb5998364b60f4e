/*
 * Holds the ordered DataItem list for one mode string plus a separate header item, and rebuilds
 * the list from database records. updateRecords() reuses a loaded item whose content id matches a
 * new record, or whose detail URL matches in SUBSCRIPT mode, and refreshes it; otherwise it
 * creates and attaches a new item, then swaps in the new list and recomputes the highlight flag.
 * Status and play-state notifications go to every item, and each item decides whether it matches.
 * mode must be set before records arrive, since attach() and refreshFields() read it.
 */
package jp.co.welrirel.exapps.deskapp.app.bookdata;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.exapps.deskapp.engine.common.BookUtil;
import app.log.Logger;

/**
 * 書籍のデータのセットです。
 *
 */
public class DataSet {
	private final static String TAG = "DataSet";

	/**
	 * このモードの現在位置を示します。
	 */
	public int position;
	/**
	 * データのモードです。
	 */
	public String mode;
	/**
	 * データセットの作業用ヘッダです。
	 */
	private DataItem headerItem = null;
	/**
	 * 登録済みのデータアイテムです。
	 */
	private ArrayList<DataItem> items;
	/**
	 * このリストの中に強調表示をもつアイテムがあると true になります。
	 */
	private boolean hasHighlight = false;
	/**
	 * このリストがデータベースから読み出し済みである場合は true になります。
	 */
	private boolean loaded = false;
	/**
	 * このリストの最大サイズです。
	 */
	public int maxSize = 0;
	/**
	 * このリストの「現在参照中の項目」インデクスです。
	 */
	private int currentPosition = 0;
	/**
	 * このリストの保存されたインデクスです。
	 */
	private int savedPosition = 0;
	/**
	 * コンテキスト
	 */
	private Context context;
	private BookDataProvider provider;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param provider 書籍データプロバイダ
	 */
	public DataSet(Context context, BookDataProvider provider) {
		this.provider = provider;
		// The header item is created here and later only reset, never replaced, so getHeaderItem()
		// never returns null.
		headerItem = new DataItem(provider);
		if(items != null){
			items.clear();
		}
		items = new ArrayList<DataItem>();
		this.context = context;
	}
	/**
	 * @param index 現在のアイテムインデクスを変更します。
	 */
	public void setCurrentPosition(int index) {
		// No range check is made; isOverLimit() compares this value with the page size.
		currentPosition = index;
	}

	/**
	 * 再生状態を変更
	 * @param bookKey
	 * @param media_id
	 * @param series_id
	 * @param playstate
	 * @param record_class
	 * */
	public void applyPlayStateToAll(String bookKey, String media_id, String series_id, int playstate, int record_class) {
		// Every item gets the call, and the matching is done inside
		// DataItem.updatePlayStateIfMatch.
		final int n = getItemCount();
		for(int d=0; d < n; ++d) {
			final DataItem i = getItem(d);
			if(i != null) {
				i.updatePlayStateIfMatch(bookKey, media_id, series_id, playstate, record_class);
			}
		}
	}

	/**
	 * 項目を追加します。
	 */
	protected void addItem(DataItem newItem) {
		// The item is added as it is: it is neither attached nor counted towards hasHighlight.
		if(items != null){
			items.add(newItem);
		}
	}

	/**
	 * 項目を置き換えます。
	 */
	protected void replaceItem(int index, ContentItem record) {
		// An out-of-range index is ignored without error.
		if (index < 0 || index >= items.size()) {
			return;
		}
		DataItem newItem = new DataItem(provider);
		newItem.setRecord(record);
		newItem.attach(this);
		if(mode.equals("SUBSCRIPT")) {
			//購読モードでは元の項目のシリーズ判定を引き継ぐ
			newItem.seriesItem = items.get(index).seriesItem;
		}

		items.remove(index);
		items.add(index, newItem);

		// hasHighlight is only ORed here, so replacing a highlighted item with a plain one leaves
		// the flag set until the next updateRecords().
		hasHighlight |= newItem.highlighted;

	}

	/**
	 * 項目をクリアします。
	 */
	protected void clearItems() {
		// Empties the list and the header, but keeps hasHighlight and the saved and current
		// positions.
		items.clear();
		headerItem.reset();
		loaded = false;
	}

	public void resetLoaded() {
		this.loaded = false;
	}

	/**
	 * ヘッダ項目をクリアします。
	 */
	protected void resetHeader() {
		headerItem.reset();
	}

	/**
	 * リストに同じ ID を持つ書籍が存在するか調査します。
	 */
	public boolean containsItem(DataItem item) {
		return BookUtil.containsSameFileSize(items, item);
	}

	/**
	 * 指定の位置にあるレコードを返します。
	 */
	public ContentItem getRecordAt(int index) {
		// Returns null for an out-of-range index instead of throwing.
		if(items == null || index < 0 || index >= items.size()) {
			return null;
		}
		DataItem item = items.get(index);
		return item.getRecord();
	}

	/**
	 * ヘッダのレコードを返します。
	 */
	public ContentItem findHeaderRecord() {
		if(headerItem != null){
			return headerItem.getRecord();
		}
		return null;
	}

	/**
	 * @return コンテキスト
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @return 現在の挿入位置
	 */
	public int getCurrentPosition(){
		return currentPosition;
	}

	/**
	 * @return 表示項目に強調表示が含まれていたら true
	 */
	public boolean isHighlighted() {
		return hasHighlight;
	}

	/**
	 * @return 項目がロード済みなら true を返します。
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * 項目が表示上限を超えていたら true を返します。
	 */
	public boolean isOverLimit() {
		// If PAGE_SIZE is p, an index of p is not over the limit, but p+1 is.
		return currentPosition > ContentQueries.PAGE_SIZE;
	}

	/**
	 * 代表アイテムのリストを返します。
	 */
	public ArrayList<DataItem> getItems() {
		// The live list is returned, so changes made by the caller affect this set directly.
		return items;
	}

	/**
	 * 代表アイテムを返します。
	 */
	public DataItem getItem(int index) {
		if(items == null || index < 0 || index >= items.size()) {
			return null;
		}
		return items.get(index);
	}

	/**
	 * 指定の位置にあるレコードを返します。
	 */
	protected ContentItem findRecordAt(int index) {
		if(items == null || index < 0 || index >= items.size()) {
			return null;
		}
		DataItem item = items.get(index);
		return item.getRecord();
	}

	/**
	 * 項目数を返します。
	 */
	public int getItemCount() {
		return items.size();
	}

	/**
	 * ヘッダ項目を返します。
	 */
	public DataItem getHeaderItem() {
		return headerItem;
	}

	/**
	 * ヘッダのレコードを返します。
	 */
	protected ContentItem getHeaderRecord() {
		return headerItem.getRecord();
	}

	/**
	 * 指定のレコードをセットします。
	 */
	protected void setRecords(List<ContentItem> records) {
		updateRecords(records, false);
	}

	/**
	 * レコードを更新します。
	 * @param newrecords 新しいレコード
	 * @param bForce 更新時に強制的に更新をかけるフラグ
	 */
	protected void updateRecords(List<ContentItem> newrecords, boolean bForce) {
		// A null list leaves the set unchanged; an empty list clears it and still marks it loaded.
		if(newrecords == null) return;

		ArrayList<DataItem> newItems = new ArrayList<DataItem>();
		DataItem item = null;
		boolean hl = false;
		for(ContentItem rec: newrecords) {
			item = null;
			// This is a linear search for each record, so the cost grows with old count times new
			// count. Only loaded items are reused, and the first match wins.
			for (DataItem existingItem: items) {
				if( (existingItem != null)
						&& 	(existingItem.loaded == true) 
						&& 	( (existingItem.bookKey.equals(rec.getContentId()) )
						||
						(mode.equals("SUBSCRIPT") && existingItem.detailUrl.equals(rec.getDetailUrl()) )
					)
					) {
					item = existingItem;
					// A reused item keeps its old fields, so refreshFields can compare them with
					// the new record and flag differences in dirty.
					item.setRecord(rec);
					item.refreshFields(bForce);
					hl |= item.highlighted;
					break;
				}
			}
			if(item == null) {
				// A new item is attached and therefore starts out dirty.
				item = new DataItem(provider);
				item.setRecord(rec);
				item.attach(this);
				hl |= item.highlighted;

			}
			
			newItems.add(item);
			
		}
		// Unlike replaceItem, the highlight flag is recomputed from scratch.
		hasHighlight = hl;

 		Logger.logDebug("DeskApp", mode, "  mHighLight: " ,hl);

 		// Old items that no record matched are dropped. The old list object is cleared, so a
 		// reference obtained earlier from getItems() is now empty.
 		if(items != null){
			items.clear();
		}
		items = newItems;
		loaded = true;
		Logger.logInfo(TAG, mode, newItems.size());
	}

	/**
	 * 書籍の選択位置を保存位置に戻します。
	 */
	public void restorePosition() {
		currentPosition = savedPosition;
	}

	/**
	 * 状態を適用します。
	 * @param targetId 対象コンテンツ ID
	 * @param targetSeriesId シリーズのアイテムのID
	 * @param targetSeriesIdMedia singleItem でない場合の seriesId
	 * @param recordClass
	 */
	public void applyStatusToAll(String targetId, String targetSeriesId, String targetSeriesIdMedia, int recordClass) {
		final int n = getItemCount();
		for(int d=0; d < n; ++d) {
			DataItem i = getItem(d);
			if(i != null) {
				// No status value is passed; each matching item re-reads its own record with a
				// forced refresh.
				i.onContentChanged(targetId, targetSeriesId, targetSeriesIdMedia, recordClass);
			}
		}
	}

	/**
	 * 書籍の選択位置を保存します。
	 */
	public void savePosition() {
		savedPosition = currentPosition;
	}

	/**
	 * ヘッダのレコードを設定する
	 */
	protected void setHeaderRecord(ContentItem record) {
		// The header is attached to this set but is not part of the item list; attach() reads
		// mode, so mode must be set first.
		headerItem.setRecord(record);
		headerItem.attach(this);
	}

	/**
	 * リクエストの状態を更新する
	 * @param targetId 対象コンテンツ ID
	 * @param targetSeriesId シリーズのアイテムのID
	 * @param targetSeriesIdMedia singleItem でない場合の seriesId
	 * @param result リクエストの結果
	 * @param recordClass 新規変更削除等
	 * @return 変更により影響のあったアイテム
	 */
	public DataItem applyStatusByRequest(String targetId, String targetSeriesId, String targetSeriesIdMedia, int result, int recordClass) {
		final int count = getItemCount();
		int changed = DataItem.STATE_UNSET;
		// Result codes map to states: 0 and 4 give ON, 1 to 3 give PENDING, 5 gives OFF, and 6
		// gives ERROR. Any other code changes nothing and returns null.
		switch(result) {
		case 0:
		case 4:
			changed = DataItem.STATE_ON;
			break;
		case 1:
		case 2:
		case 3:
			changed = DataItem.STATE_PENDING;
			break;
		case 5:
			changed = DataItem.STATE_OFF;
			break;
		case 6:
			changed = DataItem.STATE_ERROR;
			break;
		default:
			return null;
		}
		DataItem match = null;
		// Every item is updated even after a match. Only the last item that ended in OFF or ERROR
		// is returned, so a match that became ON or PENDING still yields null.
		for(int i = 0; i < count; ++i) {
			DataItem item = getItem(i);
			if(item != null) {
				boolean result2 = item.applyStatusIfMatch(targetId, targetSeriesId, targetSeriesIdMedia, changed, recordClass);
				if(result2){//最後に一致したアイテムを返す
					match = item;
				}
			}
		}
		return match;
	}

	/**
	 * @return 次のページの項目がある（表示上限を超えている）なら true
	 */
	public boolean hasNext() {
		// This is the same test as isOverLimit(), based on the current position rather than the
		// item count.
		return isOverLimit();
	}
}
