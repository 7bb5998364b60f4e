/*
 * Wraps one ContentItem record as a list entry, copying its id, path, texts, flags and status into
 * public fields that the owning DataSet reads. attach() fills the fields from the record when the
 * item is placed in a set and always marks it dirty, while refreshFields() re-copies them on later
 * updates and ORs each detected change into dirty. Both read dataSet.mode, so setRecord() and a
 * set with a mode must come first. Status and play-state notifications come from the set and apply
 * only when the item matches by content id or series id, and are written back to the record.
 */
package jp.co.welrirel.exapps.deskapp.app.bookdata;

import android.text.TextUtils;

import java.io.File;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskUtil;
import jp.co.welrirel.lib.util.MathUtil;
import app.log.Logger;

/**
 * 書籍アーカイブの項目です。
 *
 */
public class DataItem {
	/**
	 * 状態：OFF/DL済み
	 */
	public static final int STATE_OFF = 0;
	/**
	 * 状態：ON/再生中
	 */
	public static final int STATE_ON = 1;
	/**
	 * 状態：DL待ち/保留中
	 */
	public static final int STATE_PENDING = 2;
	/**
	 * 状態：エラー
	 */
	public static final int STATE_ERROR = -2;
	/**
	 * 状態：設定なし
	 */
	public static final int STATE_UNSET = -1;

	/**
	 * モード：購読アイテム
	 */
	public static final int MODE_SUBSCRIPT_NONE = 8;


	/**
	 * ContentProvider の情報
	 */
	private ContentItem record = null;

	/**
	 * このアイテムの所属するデータセット。
	 */
	public DataSet dataSet;

	/**
	 * 書籍のシリアルIDです。
	 */
	public String bookKey;
	/**
	 * 書籍のファイルパスです。
	 */
	public String filePath;
	/**
	 * 書籍のシリーズ名です。
	 */
	public String seriesName;
	/**
	 * 書籍のシリーズIDです。
	 */
	public String seriesId;
	/**
	 * 書籍の書名です。
	 */
	public String title;
	/**
	 * 書籍の著者名です。
	 */
	public String author;
	/**
	 * 書籍の出版社名です。
	 */
	public String publisher;
	/**
	 * 書籍の概要です。
	 */
	public String summary;
	public String extraText;
	/**
	 * コンテンツタイプ
	 * ContentItem に準拠
	 */
	public int contentType;
	/**
	 * ファイルサイズです。
	 */
	public long fileSize;
	/**
	 * 書籍が強調表示状態か？
	 */
	public boolean highlighted = false;
	/**
	 * 書籍が購入済みか？
	 */
	public boolean purchased = false;
	/**
	 * 書籍にしおりがあるか？
	 */
	public boolean hasBookmark = false;
	/**
	 * 書籍がコンテンツを持つか？
	 */
	public boolean hasContent = false;
	/**
	 * コンテンツが未DL状態の書籍か？
	 */
	public boolean emptyContent = false;
	/**
	 * 対応する実際のファイルがあるか？
	 */
	public boolean fileExists = false;
	/**
	 * この項目のデータが読み込まれたか？
	 */
	public boolean loaded = false;
	/**
	 * この項目のデータが更新されていたか？
	 */
	public boolean dirty = false;
	/**
	 * 書籍が選択中か？
	 */
	public boolean checked = false;
	/**
	 * 書籍がシリーズであるか？
	 */
	public boolean seriesItem = false;
	public int sortOrder;
	public int rank;
	/**
	 * 購読用の詳細情報ページURL
	 */
	public String detailUrl = null;

	public boolean pending = false;
	public boolean processing = false;

	public long timestamp = -1;
	/**
	 * 状態。
	 */
	public int status = STATE_UNSET;
	/**
	 * 再生状態。
	 */
	public int playState = STATE_OFF;
	private BookDataProvider provider;

	/**
	 * @return ContentItem を返す
	 */
	public ContentItem getRecord() {
		return record;
	}

	/**
	 * コンストラクタ。
	 * @param provider 書籍データプロバイダ
	 */
	public DataItem(BookDataProvider provider) {
		this.provider = provider;
	}

	/**
	 * レコードの情報をフィールドへ反映する。
	 */
	protected void reload() {
		// Passes false, so file existence is rechecked only when the decoded path has changed.
		refreshFields(false);
	}

	/**
	 * フィールドを更新する
	 * @param forceUpdate true なら未更新時にファイルの存在も確認する
	 */
	protected void refreshFields(boolean forceUpdate) {
		// With no record the item counts as unloaded and clean, and every other field keeps its
		// previous value.
		if(record == null) {
			loaded = false;
			dirty = false;
		} else {
			highlighted = record.hasSubscript();

			bookKey = record.getContentId();
			purchased = record.isPurchased();
			hasBookmark = record.getSecretFlag() != 0;
			loaded = true;

			// Only content type MODE_SUBSCRIPT_NONE (8) can carry inline content, and then exactly
			// one of hasContent and emptyContent is true; for any other type both are false.
			if (record.getContentType() == MODE_SUBSCRIPT_NONE) {
				if (TextUtils.isEmpty(record.getContent())) {
					emptyContent = true;
					hasContent = false;
				} else {
					emptyContent = false;
					hasContent = true;
				}
			} else {
				emptyContent = false;
				hasContent = false;
			}
			contentType = record.getContentType();

			seriesId = record.getSeriesId();
			// Outside SUBSCRIPT mode a record of type 12 or 13 takes its title as the series name
			// and becomes a series item; in SUBSCRIPT mode seriesItem keeps its current value,
			// such as the one DataSet.replaceItem copies over.
			if (!dataSet.mode.equals("SUBSCRIPT") &&
					(record.getType() == 12 || record.getType() == 13)) {
				seriesName = record.getTitle(); //title
				seriesItem = true;
			} else {
				if (dataSet.mode.equals("SUBSCRIPT")) {
					//購読モードではシリーズ名の変化で更新フラグを立てる
					boolean isChangedSeries = !DeskUtil.equalsNullSafe(seriesName , record.getSeriesName());
					// Within this branch dirty is only ever ORed, never cleared, so a change
					// flagged earlier stays flagged.
					dirty |= isChangedSeries;
				} else {
					seriesItem = false;
				}
				seriesName = record.getSeriesName();
			}

			// samePath is kept for the file check at the end, because a changed path both marks
			// the item dirty and forces a fresh existence test.
			boolean samePath = DeskUtil.equalsNullSafe(filePath, record.getDecodedPath());
			dirty = dirty || !samePath;
			filePath = record.getDecodedPath();
			// The file size is recomputed on every refresh, whether or not the path changed.
			fileSize = MathUtil.getFileSize(record.getDecodedPath());

			//タイトルが異なる場合にダーティにする
			dirty |= !DeskUtil.equalsNullSafe(title, record.getTitle());
			title = record.getTitle();

			//著者が異なる場合にダーティにする
			dirty |= !DeskUtil.equalsNullSafe(author, record.getAuthor());
			author = record.getAuthor();

			//出版社が異なる場合にダーティにする
			dirty |= !DeskUtil.equalsNullSafe(publisher, record.getPublisher());
			publisher = record.getPublisher();

			if(dataSet.mode.equals("RECENTLY")) {
				Logger.logDebug("DataItem", "mSeries:", seriesName, "  mSeries_id:", seriesId);
			}

			//状態、再生状態を変更
			status = record.getStatus();
			playState = record.getPlayState();

			// With forceUpdate and no change found, a file that was missing is looked for again.
			// For example, with the path unchanged, fileExists false and the file now on disk,
			// fileExists and dirty both become true. A file already known to exist is not
			// rechecked here.
			if(forceUpdate && !dirty ) {
				//ファイルが新たに存在するようになった場合は更新扱いにする
				if(!fileExists) {
					// Any exception from the file check counts as a missing file.
					try {
						fileExists = (filePath != null) ? (new File(filePath)).exists() : false;//ファイルの存否を保存
					} catch (Exception e) {
						fileExists = false;
					}
					dirty |= fileExists;//ファイルが存在する場合にnotifyする
				}

			} else if(!samePath) {
				//パスが変わった場合のみ存在を確認する
				try {
					fileExists = (filePath != null) ? (new File(filePath)).exists() : false;//ファイルの存否を保存
				} catch (Exception e) {
					fileExists = false;
				}
			}
		}
	}
	
	/**
	 * クリアします。
	 */
	protected void reset() {
		// Clears identity, texts and flags, but leaves seriesId, publisher, contentType, fileSize,
		// fileExists and checked as they were.
		record = null;
		dataSet = null;
		bookKey = null;
		filePath = null;
		seriesName = null;
		title = null;
		author = null;
		summary = null;

		highlighted = false;
		purchased = false;
		hasBookmark = false;
		loaded = false;
		dirty = false;
		emptyContent = false;
		hasContent = false;
		seriesItem = false;
		detailUrl = null;
		status = STATE_UNSET;
		playState = STATE_OFF;
	}
	
	/**
	 * @return 項目の指すデータが開け(選択でき)るなら true
	 */
	public boolean canOpen() {
		// A locked record is never openable, whatever isOpenable() would say.
		if(record == null)			return false;
		if(record.isLocked())	return false;
		return record.isOpenable();
	}

	/**
	 * レコードを設定します。
	 * @param rec レコード
	 */
	public void setRecord(ContentItem rec) {
		// Only stores the record; the fields stay stale until attach() or refreshFields() copies
		// from it.
		record = rec;
	}

	/**
	 * データセットに所属させ、レコードの情報をフィールドへ反映します。
	 * */
	protected void attach(DataSet set) {
		// Without a record the item is flagged dirty but not loaded, and dataSet is not updated.
		if(record == null) {
			loaded = false;
			dirty = true;
			return;
		}

		this.dataSet = set;

		fileSize = MathUtil.getFileSize(record.getDecodedPath());

		bookKey = record.getContentId();

		filePath = record.getDecodedPath();

		// Unlike refreshFields, existence is always checked here, whatever the previous path was.
		try {
			fileExists = (filePath != null) ? (new File(filePath)).exists() : false;//ファイルの存否を保存
		} catch (Exception e) {
			fileExists = false;
		}

		seriesName = record.getSeriesName();
		publisher = record.getPublisher();
		title = record.getTitle();
		author = record.getAuthor();
		detailUrl = record.getDetailUrl();
		summary = record.getSummary();
		highlighted = record.hasSubscript();
		purchased = record.isPurchased();
		hasBookmark = record.getSecretFlag() != 0;
		loaded = true;

		contentType = record.getContentType();

		// After attaching, the item is dirty regardless of what its fields held before.
		dirty = true;

		if (record.getContentType() == MODE_SUBSCRIPT_NONE) {
			if (TextUtils.isEmpty(record.getContent())) {
				emptyContent = true;
				hasContent = false;
			} else {
				emptyContent = false;
				hasContent = true;
			}
		} else {
			emptyContent = false;
			hasContent = false;
		}

		seriesId = record.getSeriesId();
		// Same series rule as refreshFields, except that in SUBSCRIPT mode seriesName keeps the
		// record's series name set above and seriesItem keeps its current value, which is false
		// for a new item.
		if (!dataSet.mode.equals("SUBSCRIPT") &&
				(record.getType() == 12 || record.getType() == 13)) {
			seriesName = record.getTitle(); //title
			seriesItem = true;
		} else if (!dataSet.mode.equals("SUBSCRIPT")) {
			seriesItem = false;
			seriesName = record.getSeriesName();
		} else {
			Logger.logDebug("DataItem", "mSeries:", seriesName, "  mSeries_id:", seriesId);
		}

		if(dataSet.mode.equals("RECENTLY")) {
			Logger.logDebug("DataItem", "mSeries:", seriesName, "  mSeries_id:", seriesId);
		}
	}

	/**
	 * コンテンツの更新時呼び出される。
	 * @param Id bookkey
	 * @param seriesId シリーズのアイテムの場合のシリーズID
	 * @param seriesIdMedia singleItem でない場合の seriesId
	 * @param recordClass 変化したアイテムのレコードクラス
	 */
	public void onContentChanged(String Id, String seriesId, String seriesIdMedia, int recordClass) {
		// これは Book アイテムで作成されたか
		if(!seriesItem){
			// A non-series item matches on its content id for any recordClass and then refreshes
			// with file recheck.
			if(this.bookKey != null && this.bookKey.equals(Id)){
				refreshFields(true);
			}
		} else {
			// A series item matches on seriesId, which is compared against seriesIdMedia instead
			// when recordClass is 4.
			if(recordClass != 4){
				if(seriesId != null && this.seriesId != null && this.seriesId.equals(seriesId)){
					refreshFields(true);
				}
			} else{
				if(seriesIdMedia != null && this.seriesId != null && this.seriesId.equals(seriesIdMedia)){
					refreshFields(true);
				}
			}
		}
	}
	/**
	 * The status is written both to the field and, as the sync state, to the record, so a record
	 * must be set.
	 */
	public void setStatus(int status) {
		this.status = status;
		record.setSyncState(status);
	}

	/**
	 * コンテンツ IDが一致するならステータスを更新します。
	 * @param targetId 対象コンテンツ ID
	 * @param targetSeriesId 対象のシリーズアイテムのID
	 * @param targetSeriesIdMedia 対象のシリーズ内コンテンツのID
	 * @param newStatus 結果
	 * @param classKey 変化した種類（新規など）
	 * @return 一致して状態がOFFまたはエラーになったなら true
	 */
	public boolean applyStatusIfMatch(String targetId, String targetSeriesId, String targetSeriesIdMedia, int newStatus, int classKey) {
		// Non-series items, and any item when classKey is 3, match on bookKey. Other series items
		// match on seriesId, using targetSeriesIdMedia when classKey is 4.
		boolean match = false;
		if(!seriesItem || classKey == 3){
			if(targetId != null && targetId.equals(bookKey)){
				match = true;
			}
		} else {
			if(classKey != 4){
				if(targetSeriesId != null && targetSeriesId.equals(seriesId)){
					match = true;
				}
			} else{
				if(targetSeriesIdMedia != null && targetSeriesIdMedia.equals(this.seriesId)){
					match = true;
				}
			}
		}

		if(match){
			setStatus(newStatus);
			// OFF and ERROR reset the play state to OFF and return true. For example, STATE_ERROR
			// gives status -2, playState OFF and true, STATE_ON gives playState ON and false, and
			// STATE_PENDING leaves playState unchanged and returns false.
			if(this.status == STATE_OFF || this.status == STATE_ERROR) {
				if(this.status == STATE_OFF){
					record.setSyncState(0);
				}
				playState = STATE_OFF;
				return true;
			}
			if(this.status == STATE_ON) {
				playState = STATE_ON;
			}
			return false;
		}
		return false;
	}

	/**
	 * @param playState 再生ステータス
	 */
	public void setPlayState(int playState) {
		// Mirrors the play state into the record, so a record must be set.
		this.playState = playState;
		record.setPlayState(playState);
	}
	
	/**
	 * コンテンツタイプとIDが一致するなら再生状態を更新します。
	 * @param targetId 対象コンテンツ ID
	 * @param targetSeriesId 対象のシリーズアイテムのID
	 * @param targetSeriesIdMedia 対象のシリーズ内コンテンツのID
	 * @param playState 結果
	 * @param classKey 変化した種類（新規など）
	 */
	public void updatePlayStateIfMatch(String targetId, String targetSeriesId, String targetSeriesIdMedia, int playState, int classKey) {
		// Uses the same matching rules as applyStatusIfMatch, but only the play state is changed.
		boolean match = false;
		if(!seriesItem || classKey == 3){
			if(targetId != null && targetId.equals(bookKey)){
				match = true;
			}
		} else {
			if(classKey != 4){
				if(targetSeriesId != null && targetSeriesId.equals(seriesId)){
					match = true;
				}
			} else{
				if(targetSeriesIdMedia != null && targetSeriesIdMedia.equals(this.seriesId)){
					match = true;
				}
			}
		}

		if(match){
			setPlayState(playState);
		}
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
}
