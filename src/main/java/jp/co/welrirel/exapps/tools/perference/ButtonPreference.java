package jp.co.welrirel.exapps.tools.perference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StyleableIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/**
 * <p>
 * {@link android.preference.Preference} is to display button.
 * </p>
 * 
 */
public class ButtonPreference extends Preference {

	/**
	 * Button state kept separately from the preference's own enabled flag.
	 */
	private boolean enabled = true;
	private Drawable background;
	private OnButtonClickListener listener;

	public ButtonPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		setLayoutResource(LayoutIds.buttonPreference);

		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableIds.ButtonPreference, defStyle, 0);

		background = a.getDrawable(StyleableIds.ButtonPreference_background);

		a.recycle();

		// Not selectable, so taps reach only the embedded button and not the preference row.
		setSelectable(false);
	}

	/**
	 * Return whether the button is enabled.
	 * 
	 * @return true when it is effective.
	 */
	public boolean isButtonEnabled() {
		return enabled;
	}

	/**
	 * Set the button pressed callback.
	 */
	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		Button button = (Button) view.findViewById(ViewIds.preferenceButton);
		// The background drawable is applied only when one is configured; the click listener and
		// enabled state are always applied.
		if (button != null) {
			if (background != null) {
				button.setBackgroundDrawable(background);
			}
			button.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					if (listener != null) {
						listener.onButtonClick();
					}
				}
			});
			button.setEnabled(enabled);
		}
	}

	/**
	 * The preference row itself is always disabled; the argument only decides whether the button
	 * is enabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(false);
		this.enabled = enabled;
		notifyDependencyChange(shouldDisableDependents());
		notifyChanged();
	}

	/**
	 * <p>
	 * The interface for the callback method when button is pressed.
	 * </p>
	 * 
	 */
	public interface OnButtonClickListener {
		public void onButtonClick();
	}
}
