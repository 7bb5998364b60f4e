/*
 * Builds an on/off switch from a SeekBar inflated into this layout. Progress is clamped to the
 * range 25 to 75. On release, the thumb snaps to one end, and the checked state flips only if the
 * thumb was dragged past 50. setThumb swaps between the on and off drawables and positions the
 * chosen one, and a StateChangeListener is told only of flips made by the user. setChecked sets
 * the state without notifying anyone, while isChecked re-derives the state from the bar's
 * progress.
 */
package jp.co.welrirel.exapps.tools.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class SliderCheckBox extends LinearLayout {
	private final static int  LOW_PROGRESS =  25;
	private final static int  MIDDLE_PROGRESS = 50;
	private final static int  HIGH_PROGRESS =  75;

	public interface StateChangeListener {
		public abstract void onStateChanged(boolean on);
	}
	
	private SeekBar seekBar;
	private Drawable offThumb;
	private Drawable onThumb;
	private Drawable currentThumb;
	private LinearLayout disabledOverlay;
	private boolean checked;
	private StateChangeListener stateChangeListener;
	
	public SliderCheckBox(Context context,  AttributeSet attrs) {
		super(context, attrs);
		// The inflated child is added under this layout, so the findViewById calls below find its
		// views.
		View child = inflate(context, jp.co.welrirel.util.ResourceIds.LayoutIds.sliderCheckBox, null);
		addView(child);
		disabledOverlay = (LinearLayout) findViewById(jp.co.welrirel.util.ResourceIds.ViewIds.disabledOverlay);
		seekBar = (SeekBar) findViewById(jp.co.welrirel.util.ResourceIds.ViewIds.seekBar);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// A value at or below 25 is pulled back to 25 and shown with the off thumb; for
				// example, a drag to 10 becomes 25. Values at or above 75 are pulled back to 75
				// with the on thumb.
				if (progress <=  LOW_PROGRESS) {
					SliderCheckBox.this.seekBar.setProgress(LOW_PROGRESS);
					setThumb(LOW_PROGRESS);
				}

				if (progress >=  HIGH_PROGRESS) {
					SliderCheckBox.this.seekBar.setProgress(HIGH_PROGRESS);
					setThumb(HIGH_PROGRESS);
				}

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// When checked, a release at 40 unchecks, snaps to 25 and notifies the listener. A
				// release at 60 only snaps back to 75, with no notification.
				if (checked) {
					if (SliderCheckBox.this.seekBar.getProgress() < MIDDLE_PROGRESS) {
						setCheckByProgress( LOW_PROGRESS);
						setThumb(LOW_PROGRESS);
						if (stateChangeListener != null)
							stateChangeListener.onStateChanged(checked);
					} else {
						SliderCheckBox.this.seekBar.setProgress(HIGH_PROGRESS);
					}
				} else {
					// Mirrors the checked side. A release exactly at 50 stays unchecked here, and
					// from the checked side a release at 50 also keeps the current state.
					if (SliderCheckBox.this.seekBar.getProgress() > MIDDLE_PROGRESS) {
						setCheckByProgress(HIGH_PROGRESS);
						setThumb(HIGH_PROGRESS);
						if (stateChangeListener != null)
							stateChangeListener.onStateChanged(checked);
					} else {
						SliderCheckBox.this.seekBar.setProgress(LOW_PROGRESS);
					}
				}
			}
		});

		offThumb =  context.getResources().getDrawable(
				jp.co.welrirel.util.ResourceIds.DrawableIds.thumbOff);
		onThumb = context.getResources().getDrawable(
				jp.co.welrirel.util.ResourceIds.DrawableIds.thumbOn);
	
	}

	/**
	 * Progress of 50 or more counts as checked.
	 */
	private void setCheckByProgress(int progress) {
		if (progress >= MIDDLE_PROGRESS) {
			checked = true;
		} else {
			checked = false;
		}
	}
	
	private void setThumb(int progress) {
		int centerAdjust = 0;
		// The on thumb is shifted right by its own width, while the off thumb stays centred.
		if (progress >= MIDDLE_PROGRESS) {
			currentThumb = onThumb;
			centerAdjust = currentThumb.getIntrinsicWidth();
		} else {
			centerAdjust = 0;
			currentThumb = offThumb;
		}
		 
		seekBar.setProgress(progress);

		Rect barBounds = seekBar.getProgressDrawable().getBounds();

		int drawableWidth = currentThumb.getIntrinsicWidth();
		int drawableHeight = currentThumb.getIntrinsicHeight();
		// Centres the thumb over the progress drawable's bounds. For bounds 0 to 200 and a 40-wide
		// thumb, x = (0 + 200 - 40) / 2 = 80, and the on thumb adds 40 to give 120.
		int x = (barBounds.left + barBounds.right - drawableWidth)/2 + centerAdjust;
		int y = (barBounds.top + barBounds.bottom - drawableHeight)/2;

		Rect thumbBounds = new Rect(x, y, x + drawableWidth, y + drawableHeight);
		currentThumb.setBounds(thumbBounds);
		seekBar.setThumb(currentThumb);

		invalidate();
	}

	public boolean isChecked() {	
		// Overwrites the field from the current progress, so the result follows what the bar shows
		// rather than the last release.
		setCheckByProgress(seekBar.getProgress());
		return checked; 
	}

	/**
	 * Never calls the StateChangeListener; only a user release in onStopTrackingTouch does.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			setThumb(HIGH_PROGRESS);
		} else {
			setThumb(LOW_PROGRESS);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The SeekBar is disabled along with the layout so it stops taking drags, and the overlay
		// is shown only while disabled.
		seekBar.setEnabled(enabled);
		if (enabled) {
			disabledOverlay.setVisibility(View.GONE);
		} else {
			disabledOverlay.setVisibility(View.VISIBLE);
		}

		invalidate();
	}

	/**
	 * Stores the listener that is called on user flips; passing null turns notifications off.
	 */
	public void setOnSeekBarChangeListener(StateChangeListener listener) {
		stateChangeListener = listener;
	}
}
