/*
 * Builds one list row for a download entry from an inflated layout and chooses which of its parts
 * show, according to a numeric status: a progress bar with its label, a status summary, and three
 * buttons. Callers first set public fields such as message, progress, progressText, itemEnabled
 * and itemType, then call configItemView or configVersionUpView, which copy those values into the
 * child views. For itemType 4, configItemView switches to the scheduled-delivery layout. Button
 * clicks go to the ItemListener given at construction, with the row's current contentId, and
 * set3GIcon chooses between a thumbnail-and-title header and a plain subtitle.
 */
package jp.co.welrirel.exapps.downloadmanagerapp.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.welrirel.appparts.summarydisplayview.SummaryView;
import jp.co.welrirel.appparts.thumbnaildisplayview.ThumbnailDisplayView;
import jp.co.welrirel.appparts.thumbnailmerge.ThumbnailMergeView;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

public class BookItemView extends LinearLayout {
    private static final String TAG = "BookItemView";
    /**
     * Id of the row's download item, passed to the listener callbacks; it is read when the click
     * happens, so a recycled row reports its current item.
     */
    public int contentId = -1;
    public String title = "";
    /**
     * Text written into the status summary by all three config methods.
     */
    public String message = "";
    /**
     * Value passed to the progress bar's setProgress, together with progressText for the label, by
     * configItemView and configVersionUpView.
     */
    public int progress = 0;
    public String progressText = "";
    public int status = -1;
    public SummaryView titleView = null;
    public SummaryView subTitleView = null;
    private SummaryView statusSummary = null;
    private ProgressBar progressBar = null;
    private TextView progressLabel = null;
    public Button primaryButton = null;
    public Button secondaryButton = null;
    public Button scheduledButton = null;
    /**
     * Coordinates of the latest ACTION_DOWN, relative to this view and truncated to int: index 0
     * holds x and index 1 holds y.
     */
    public int[] touchDownPos = new int[2];
    /**
     * Copied into the buttons' enabled state by configItemView and configScheduledDeliveryView;
     * configVersionUpView does not read it.
     */
    public boolean itemEnabled = true;
    public int itemType = -1;
    public int version = -1;
    public ThumbnailDisplayView thumbnailView = null;
    /**
     * The last event passed to onTouchEvent, whatever its action.
     */
    public MotionEvent lastTouchEvent = null;
    /**
     * Row height in pixels; a value of 0 or less makes the row fill its parent's height.
     */
    public int itemHeight;

    public interface ItemListener {
        void onCancelClick(int contentId);

        void onDetailClick(int contentId);
    }

    /**
     * Hides the progress parts and both regular buttons and shows the message under the scheduled
     * status text id. Statuses 2, 3 and 7 show the scheduled button, and 0, 4 and 5 hide it. Any
     * other status logs and returns after those visibility changes, which skips the enabled state
     * and the background refresh.
     */
    private void configScheduledDeliveryView(int status) {
        this.progressBar.setVisibility(INVISIBLE);
        this.progressLabel.setVisibility(INVISIBLE);
        this.secondaryButton.setVisibility(INVISIBLE);
        this.primaryButton.setVisibility(INVISIBLE);
        this.statusSummary.setVisibility(VISIBLE);
        this.statusSummary.setText(ResourceIds.ViewIds.scheduled_status_text, this.message);
        switch (status) {
            case 0:
                this.scheduledButton.setVisibility(INVISIBLE);
                break;
            case 7:
            case 2:
            case 3:
                this.scheduledButton.setVisibility(VISIBLE);
                break;
            case 4:
                this.scheduledButton.setVisibility(INVISIBLE);
                break;
            case 5:
                this.scheduledButton.setVisibility(INVISIBLE);
                break;
            default:
                Logger.logDebug(TAG, "configScheduledDeliveryView status error");
                return;
        }
        this.scheduledButton.setEnabled(this.itemEnabled);
        this.scheduledButton.setBackgroundDrawable(this.getContext().getResources()
                .getDrawable(ResourceIds.DrawableIds.scheduled_button_bg));
    }

    public BookItemView(Context context, final ItemListener listener, int itemHeight) {
        super(context);
        this.itemHeight = itemHeight;
        // The row always fills the list's width; its height is fixed only when a positive
        // itemHeight was given.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT,
                this.itemHeight > 0 ? this.itemHeight : AbsListView.LayoutParams.FILL_PARENT);
        this.setLayoutParams(params);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root means the layout's own root layout parameters are not
        // applied; addView below sets both dimensions to fill this row instead.
        LinearLayout content = (LinearLayout) inflater
                .inflate(ResourceIds.LayoutIds.book_item, null);
        this.titleView = (SummaryView) content
                .findViewById(ResourceIds.ViewIds.summary_with_icon);
        this.subTitleView = (SummaryView) content
                .findViewById(ResourceIds.ViewIds.summary_plain);
        this.statusSummary = (SummaryView) content
                .findViewById(ResourceIds.ViewIds.status_summary);
        this.progressBar = (ProgressBar) content
                .findViewById(ResourceIds.ViewIds.progress_bar);
        this.progressLabel = (TextView) content
                .findViewById(ResourceIds.ViewIds.progress_text);
        this.primaryButton = (Button) content
                .findViewById(ResourceIds.ViewIds.primary_button);
        this.secondaryButton = (Button) content
                .findViewById(ResourceIds.ViewIds.secondary_button);
        this.scheduledButton = (Button) content
                .findViewById(ResourceIds.ViewIds.scheduled_button);
        this.primaryButton
                .setBackgroundDrawable(context.getResources().getDrawable(
                        ResourceIds.DrawableIds.primary_button_bg));
        this.secondaryButton
                .setBackgroundDrawable(context.getResources().getDrawable(
                        ResourceIds.DrawableIds.secondary_button_bg));
        this.scheduledButton
                .setBackgroundDrawable(context.getResources().getDrawable(
                        ResourceIds.DrawableIds.scheduled_button_bg));
        this.thumbnailView = (ThumbnailDisplayView) content
                .findViewById(ResourceIds.ViewIds.thumbnail);
        this.addView(content, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        this.setBackgroundDrawable(this.getContext().getResources()
                .getDrawable(ResourceIds.DrawableIds.item_bg));
        // The primary and scheduled buttons both report onCancelClick, and the secondary button
        // reports onDetailClick. Each reads contentId when the click happens.
        this.primaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClick(contentId);
            }
        });
        this.secondaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDetailClick(contentId);
            }
        });
        this.scheduledButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClick(contentId);
            }
        });
    }

    /**
     * itemMode is the status value. Visibilities are set per status, then the shared values are
     * copied into the views. An unknown status logs and returns before that copy, so progress,
     * texts, enabled states and backgrounds keep their old values.
     */
    public void configItemView(int itemMode) {
        // Mode 4 is the scheduled delivery list.
        if (this.itemType == 4) {
            configScheduledDeliveryView(itemMode);
            return;
        }
        switch (itemMode) {
            // Status 0 shows only the progress bar, its label and the secondary button. The status
            // text is cleared here, but the shared step below writes message into it again while
            // the summary stays hidden.
            case 0:
                this.progressBar.setVisibility(VISIBLE);
                this.progressLabel.setVisibility(VISIBLE);
                this.statusSummary.setText(ResourceIds.ViewIds.status_text, "");
                this.statusSummary.setVisibility(INVISIBLE);
                this.secondaryButton.setVisibility(VISIBLE);
                this.primaryButton.setVisibility(INVISIBLE);
                break;
            // Statuses 2, 3 and 7 show the status summary with the primary button.
            case 2:
            case 7:
            case 3:
                this.progressBar.setVisibility(INVISIBLE);
                this.progressLabel.setVisibility(INVISIBLE);
                this.statusSummary.setVisibility(VISIBLE);
                this.secondaryButton.setVisibility(INVISIBLE);
                this.primaryButton.setVisibility(VISIBLE);
                break;
            // Status 4 shows the status summary with the secondary button.
            case 4:
                this.progressBar.setVisibility(INVISIBLE);
                this.progressLabel.setVisibility(INVISIBLE);
                this.statusSummary.setVisibility(VISIBLE);
                this.primaryButton.setVisibility(INVISIBLE);
                this.secondaryButton.setVisibility(VISIBLE);
                break;
            // Statuses 5 and 1 show the status summary alone, with no buttons.
            case 5:
                this.progressBar.setVisibility(INVISIBLE);
                this.progressLabel.setVisibility(INVISIBLE);
                this.statusSummary.setVisibility(VISIBLE);
                this.secondaryButton.setVisibility(INVISIBLE);
                this.primaryButton.setVisibility(INVISIBLE);
                break;
            case 1:
                this.progressBar.setVisibility(INVISIBLE);
                this.progressLabel.setVisibility(INVISIBLE);
                this.statusSummary.setVisibility(VISIBLE);
                this.secondaryButton.setVisibility(INVISIBLE);
                this.primaryButton.setVisibility(INVISIBLE);
                break;
            default:
                Logger.logDebug(TAG, "configItemView status error");
                return;
        }
        // Outside itemType 4 the scheduled button is always hidden, although its enabled state and
        // background are still refreshed below.
        this.scheduledButton.setVisibility(INVISIBLE);
        this.progressBar.setProgress(this.progress);
        this.progressLabel.setText(this.progressText);
        this.statusSummary.setText(ResourceIds.ViewIds.status_text, this.message);
        this.primaryButton.setEnabled(this.itemEnabled);
        this.secondaryButton.setEnabled(this.itemEnabled);
        this.scheduledButton.setEnabled(this.itemEnabled);
        this.primaryButton
                .setBackgroundDrawable(this.getContext().getResources().getDrawable(ResourceIds.DrawableIds.primary_button_bg));
        this.secondaryButton
                .setBackgroundDrawable(this.getContext().getResources().getDrawable(ResourceIds.DrawableIds.secondary_button_bg));
        this.scheduledButton
                .setBackgroundDrawable(this.getContext().getResources()
                        .getDrawable(ResourceIds.DrawableIds.scheduled_button_bg));
    }

    /**
     * All three buttons are hidden before the status is checked, so they stay hidden even for an
     * unknown status. Status 0 shows progress, and 2, 4, 5 and 7 show the status summary. Statuses
     * 1 and 3, which configItemView handles, fall to the default branch here. This method does not
     * touch the buttons' enabled state or backgrounds.
     */
    public void configVersionUpView(int version) {
        this.scheduledButton.setVisibility(INVISIBLE);
        this.secondaryButton.setVisibility(INVISIBLE);
        this.primaryButton.setVisibility(INVISIBLE);
        switch (version) {
            case 0:
                this.progressBar.setVisibility(VISIBLE);
                this.progressLabel.setVisibility(VISIBLE);
                this.statusSummary.setText(ResourceIds.ViewIds.status_text, "");
                this.statusSummary.setVisibility(INVISIBLE);
                break;
            case 2:
            case 7:
            case 4:
            case 5:
                this.progressBar.setVisibility(INVISIBLE);
                this.progressLabel.setVisibility(INVISIBLE);
                this.statusSummary.setVisibility(VISIBLE);
                break;
            default:
                Logger.logDebug(TAG, "configVersionUpView status error");
                return;
        }
        this.progressBar.setProgress(this.progress);
        this.progressLabel.setText(this.progressText);
        this.statusSummary.setText(ResourceIds.ViewIds.status_text, this.message);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN updates the stored position, so later moves and the release leave it at
        // the press point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchDownPos[0] = (int) event.getX();
            this.touchDownPos[1] = (int) event.getY();
        }
        this.lastTouchEvent = event;
        // The result is the base LinearLayout's, so this override records the event without
        // changing whether the row consumes it.
        return super.onTouchEvent(event);
    }

    /**
     * A non-null bitmap is wrapped in a one-element merge layout, with a transparent frame and
     * background, for the thumbnail view. The icon header (title and thumbnail) is then shown and
     * the subtitle removed. Null does the reverse. GONE drops the hidden views from layout, so the
     * visible header takes their space.
     */
    public void set3GIcon(Bitmap mergeBitmap) {
        if (mergeBitmap != null) {
            ThumbnailMergeView.Settings2 mergeInfo = new ThumbnailMergeView.Settings2(mergeBitmap, -1, -1);
            ThumbnailMergeView.ThumbnailItem imageInfo = new ThumbnailMergeView.ThumbnailItem();
            ThumbnailDisplayView.MergeItem[] mergeData = new ThumbnailDisplayView.MergeItem[1];
            ThumbnailDisplayView.MergeItem mergeItem = new ThumbnailDisplayView.MergeItem();
            mergeInfo.frameColor = mergeInfo.backgroundColor = Color.TRANSPARENT;
            mergeItem.mergeInfo = mergeInfo;
            mergeItem.imageInfo = imageInfo;
            mergeData[0] = mergeItem;
            this.thumbnailView.setMergeLayout(mergeData);
            this.titleView.setVisibility(VISIBLE);
            this.thumbnailView.setVisibility(VISIBLE);
            this.subTitleView.setVisibility(GONE);
        } else {
            this.titleView.setVisibility(GONE);
            this.thumbnailView.setVisibility(GONE);
            this.subTitleView.setVisibility(VISIBLE);
        }
    }
}
