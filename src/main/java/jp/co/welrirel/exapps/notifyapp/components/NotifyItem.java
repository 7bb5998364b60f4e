/*
 * Builds one row of the notification list: the constructor inflates the row layout into this
 * LinearLayout and keeps its root in contentView, which every setter then searches for its child
 * views. Callers fill a row through setIcon, setTitle and setSendDate. setSendDate passes the raw
 * text through formatDate, which converts a GMT timestamp into the device's time zone before the
 * date and the time are shown in separate views. onTouchEvent records where a press began, and the
 * latest event, in public fields that other code can read.
 */
package jp.co.welrirel.exapps.notifyapp.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.co.welrirel.appparts.summarydisplayview.SummaryView;
import jp.co.welrirel.appparts.thumbnaildisplayview.ThumbnailDisplayView;
import jp.co.welrirel.appparts.thumbnailmerge.ThumbnailMergeView;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

/*
 *   通知アプリのリストの項目のレイアウトを行うクラス
 *
 */
public class NotifyItem extends LinearLayout {

	// メッセージに実際に送信された日付を表示するためにフォーマッティングを行う
	private static final String DATE_FORMAT_MINUTES = "yyyy/MM/dd HH:mm";
	/**
	 * formatDate reads both of these patterns as GMT, and the minute pattern it writes drops the
	 * seconds.
	 */
	private static final String DATE_FORMAT_SECONDS = "yyyy/MM/dd HH:mm:ss";
	private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String GMT_ZONE_ID = "GMT";

	public String date = "";

	// タッチされた時にタッチされた座標を格納する変数
	public int[] touchPosition = new int[2];
	public MotionEvent lastTouchEvent = null;

	/**
	 * Row height in pixels used by initView, where zero or less means MATCH_PARENT; only the
	 * height-taking constructor sets it before initView runs.
	 */
	public int height = 0;

	private View contentView;

	public NotifyItem(Context context) {
		super(context);
		initView();
	}

	/**
	 * アイコン画像をセットする
	 * @param bitmap アイコン画像
	 */
	public void setIcon(Bitmap bitmap, boolean selected) {

		ThumbnailDisplayView icon;

		// selected picks which of the two icon views receives the image; the other view is not
		// touched by this call.
		if (selected) {

			icon = (ThumbnailDisplayView) contentView.findViewById(ResourceIds.ViewIds.notify_icon_selected);
		}
		else {

			icon = (ThumbnailDisplayView) contentView.findViewById(ResourceIds.ViewIds.notify_icon);
		}

		// Wraps the bitmap in a single merge entry whose background and frame are both
		// transparent, so only the image itself is drawn.
		ThumbnailMergeView.Settings2 settings = new ThumbnailMergeView.Settings2(bitmap, -1, -1);

		ThumbnailMergeView.ThumbnailItem addItem = new ThumbnailMergeView.ThumbnailItem();

		ThumbnailDisplayView.MergeItem mergeItem = new ThumbnailDisplayView.MergeItem();

		// 背景色
		settings.backgroundColor = Color.TRANSPARENT;
		// 枠色
		settings.frameColor = Color.TRANSPARENT;

		mergeItem.mergeInfo = settings;
		mergeItem.imageInfo = addItem;

		ThumbnailDisplayView.MergeItem[] array = new ThumbnailDisplayView.MergeItem[1];
		array[0] = mergeItem;

		// The one-element array is the only merge layout handed to the icon view here.
		icon.setMergeLayout(array);
	}

	/**
	 * 表示する送信日を設定する
	 * @param date
	 */
	public void setSendDate(String date) {

		SummaryView view = (SummaryView) contentView.findViewById(ResourceIds.ViewIds.notify_date_view);
		SummaryView timeView = (SummaryView) contentView.findViewById(ResourceIds.ViewIds.notify_time_view);

		// 日付部分と時刻部分に分けて表示する
		String[] dateAndTime = this.formatDate(date).split(" ");

		// After a successful conversion the text is in the "yyyy/MM/dd HH:mm" form, so splitting
		// on the space puts the date in [0] and the time in [1].
		view.setText(ResourceIds.ViewIds.notify_date_text, dateAndTime[0]);
		// If formatDate returned its input unchanged and that text had no space, only one part
		// exists, and the time view is set to an empty string.
		timeView.setText(ResourceIds.ViewIds.notify_time_text, dateAndTime.length > 1 ? dateAndTime[1] : "");
	}

	/**
	 * ここの時点で実際に送られた日付（dateと違ってローカル日付）へ変換する
	 * @param date
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	private String formatDate(String date) {

		SimpleDateFormat writeDateFormat = new SimpleDateFormat(
				DATE_FORMAT_MINUTES);
		SimpleDateFormat readDateFormatA = new SimpleDateFormat(
				DATE_FORMAT_SECONDS);
		SimpleDateFormat readDateFormatB = new SimpleDateFormat(
				ISO_DATE_FORMAT);

		// Output uses the device's default zone while both parsers read GMT, so the parsed instant
		// is shifted by the device's offset; in a zone nine hours ahead, an input time of 03:30:15
		// is shown as 12:30.
		writeDateFormat.setTimeZone(TimeZone.getDefault());
		readDateFormatA.setTimeZone(TimeZone.getTimeZone(GMT_ZONE_ID));
		readDateFormatB.setTimeZone(TimeZone.getTimeZone(GMT_ZONE_ID));

		// The slash pattern is tried first, then the ISO pattern with a literal T; the first one
		// that parses is reformatted.
		try {

			Date parsedDate = readDateFormatA.parse(date);
			return writeDateFormat.format(parsedDate);

		} catch (ParseException e) {

			try {

				Date parsedDate = readDateFormatB.parse(date);
				return writeDateFormat.format(parsedDate);

		    } catch (ParseException e2) {
		    }

		}

		// Text that matches neither pattern is returned exactly as given.
		return date;
	}

	/**
	 * 通知内容の表示を行う
	 * @param title
	 */
	public void setTitle(String title) {

		SummaryView view = (SummaryView) contentView.findViewById(ResourceIds.ViewIds.notify_title_view);

		view.setText(ResourceIds.ViewIds.notify_title_text, title);
	}

	private void initView() {

		// With the one- and two-argument constructors, height is still 0 here, so the row fills
		// its parent's height.
		int height = (this.height <= 0) ? AbsListView.LayoutParams.MATCH_PARENT : this.height;

		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));

		LayoutInflater inflater = (LayoutInflater)getContext()
				.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, then added as the child that every setter later searches
		// through contentView.
		View contentView = inflater.inflate(ResourceIds.LayoutIds.notify_item, null);

		this.contentView = contentView;

		addView(contentView);

		// 背景施策
		this.setBackgroundDrawable(getContext().getResources().getDrawable(ResourceIds.DrawableIds.notify_item_background));
	}

	public NotifyItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	// タッチイベントで対応する範囲の位置が取れるようにする.
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Logger.logDebug("NotifyItem", "onTouchEvent");

		// Only the press-down position is stored, so touchPosition keeps the point where the
		// current gesture started while later move or up events arrive.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {

			this.touchPosition[0] = (int) event.getX();
			this.touchPosition[1] = (int) event.getY();
		}
		// Every event, not just the press-down, replaces lastTouchEvent.
		lastTouchEvent = event;
		return super.onTouchEvent(event);
	}

	/**
	 * Assigns height before initView so that the layout params built there use it.
	 */
	public NotifyItem(Context context, int height) {
		super(context);
		this.height = height;
		initView();
	}

}
