/*
 * Shows a boolean preference as a SeekBar used as a slide switch. The slider rests at 25 for off
 * and 75 for on, and releasing it at or past the middle value of 50 toggles the state, while any
 * other release snaps it back. The checked field is the state, and each bind sets the slider
 * position and thumb image from it. A toggle calls callChangeListener with the new state.
 * setChecked, setEnabled and setSliderEnabled call notifyChanged, which requests a rebind.
 */
package jp.co.welrirel.exapps.tools.perference;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.welrirel.util.ResourceIds.DrawableIds;
import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

public class BookCheckBoxPreferenceScreen extends Preference {

	private boolean checked;

	private boolean itemEnabled = true;

	private boolean sliderEnabled = true;

	private Drawable thumb;
	private Drawable leftThumb;
	private Drawable rightThumb;

	/**
	 * Taken from the view on each bind. It is null until the first bind, which is why
	 * setSliderEnabled checks it.
	 */
	private SeekBar seekBar;

	/**
	 * The two resting positions, with MIDDLE_PROGRESS as the on/off threshold.
	 */
	private static final int LOW_PROGRESS = 25;
	private static final int MIDDLE_PROGRESS = 50;
	private static final int HIGH_PROGRESS = 75;

	private boolean defaultFlag = true;

	private Activity activity;

	public BookCheckBoxPreferenceScreen(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public BookCheckBoxPreferenceScreen(Context context, AttributeSet attrs,
			int defStyle) {

		super(context, attrs, defStyle);

		setLayoutResource(LayoutIds.bookCheckBoxPreference);

		leftThumb = context.getResources().getDrawable(DrawableIds.checkboxThumbOff);
		rightThumb = context.getResources().getDrawable(DrawableIds.checkboxThumbOn);

	}

	/**
	 * Example: 50 or more gives true, so 75 gives true and 25 gives false.
	 */
	private void updateChecked(int progress) {

		if (progress >= MIDDLE_PROGRESS) {
			checked = true;
		} else {
			checked = false;
		}
	}

	/**
	 * Picks the off or on thumb and centres it on the progress drawable's bounds, then moves the
	 * on thumb right by its own width. Example: bounds 0–200 and a 40-wide thumb give left = 80,
	 * so off spans 80–120 and on spans 120–160.
	 */
	private void updateThumb(int progress) {

		int width = 0;

		if (progress >= MIDDLE_PROGRESS) {
			thumb = rightThumb;
			width = thumb.getIntrinsicWidth();
		} else {
			thumb = leftThumb;
		}

		// thumb update
		seekBar.setProgress(progress);

		Rect drawable = seekBar.getProgressDrawable().getBounds();
		int thumbWidth = thumb.getIntrinsicWidth();
		int thumbHeight = thumb.getIntrinsicHeight();

		int left = (drawable.left + drawable.right - thumbWidth) / 2;
		int top = (drawable.top + drawable.bottom - thumbHeight) / 2;

		Rect rect = new Rect(left + width, top, left + width + thumbWidth, top
				+ thumbHeight);

		thumb.setBounds(rect);

		seekBar.setThumb(thumb);

	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isItemEnabled() {
		return itemEnabled;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		notifyDependencyChange(shouldDisableDependents());
		// This triggers a rebind, and onBindView moves the slider to match the new checked value.
		notifyChanged();
	}

	public void setSliderEnabled(boolean isEnabled) {
		sliderEnabled = isEnabled;

		if (null != seekBar) {

			seekBar.setEnabled(isEnabled);
		}

		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {

		super.onBindView(view);

		TextView title = (TextView) view.findViewById(ViewIds.preferenceTitle);
		title.setEnabled(itemEnabled);
		title.setText(getTitle());

		seekBar = (SeekBar) view.findViewById(ViewIds.preferenceSeekBar);

		// If the layout has no slider, only the title is updated.
		if (null != seekBar) {

			LinearLayout main = (LinearLayout) view
					.findViewById(ViewIds.disabledOverlay);
			// The overlay covers the row only while the item is disabled.
			if (itemEnabled) {
				main.setVisibility(View.GONE);
			} else {
				main.setVisibility(View.VISIBLE);
			}

			if (checked) {
				seekBar.setProgress(HIGH_PROGRESS);
				updateChecked(HIGH_PROGRESS);
				updateThumb(HIGH_PROGRESS);
			} else {
				seekBar.setProgress(LOW_PROGRESS);
				updateChecked(LOW_PROGRESS);
				updateThumb(LOW_PROGRESS);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Clamps the slider while it is dragged so it never goes past 25 or 75.
					// Example: a drag to 90 is set back to 75.
					if (progress <= LOW_PROGRESS) {
						seekBar.setProgress(LOW_PROGRESS);
						updateThumb(LOW_PROGRESS);
					}
					if (progress >= HIGH_PROGRESS) {
						seekBar.setProgress(HIGH_PROGRESS);
						updateThumb(HIGH_PROGRESS);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Example: unchecked and released at 60, so checked becomes true, the thumb
					// moves to 75 and the listener receives true. Released at 40 instead, it snaps
					// back to 25 and nothing is reported.
					if (checked) {
						if (seekBar.getProgress() <= MIDDLE_PROGRESS) {
							updateChecked(LOW_PROGRESS);
							updateThumb(LOW_PROGRESS);
							callChangeListener(checked);
						} else {
							// Out of value range. Back to the previous value.
							BookCheckBoxPreferenceScreen.this.seekBar.setProgress(HIGH_PROGRESS);
						}
					} else {
						if (seekBar.getProgress() >= MIDDLE_PROGRESS) {
							updateChecked(HIGH_PROGRESS);
							updateThumb(HIGH_PROGRESS);
							callChangeListener(checked);
						} else {
							// Out of value range. Back to the previous value.
							BookCheckBoxPreferenceScreen.this.seekBar.setProgress(LOW_PROGRESS);
						}
					}
				}
			});

			// The slider responds only when both the item and the slider are enabled.
			seekBar.setEnabled(itemEnabled && sliderEnabled);
		}

	}

	@Override
	public void setEnabled(boolean enabled) {

		super.setEnabled(enabled);

		// Stored so that onBindView can grey the title and show the overlay.
		itemEnabled = enabled;

		notifyDependencyChange(shouldDisableDependents());
		notifyChanged();
	}

}
