/*
 * Adds an optional icon to a preference category header. The constructor reads a drawable from the
 * category's XML styled attribute, and each bind puts it into the layout's icon view. If either
 * the drawable or the view is missing, the view is left as the layout defines it.
 */
package jp.co.welrirel.exapps.tools.perference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StyleableIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

/**
 * <p>
 * {@link android.preference.PreferenceCategory} is to display any icons.
 * </p>
 * 
 */
public class BookPreferenceCategory extends PreferenceCategory {

	private Drawable icon;

	public BookPreferenceCategory(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BookPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);

		setLayoutResource(LayoutIds.bookPreferenceCategory);

		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableIds.BookPreferenceCategory, defStyle, 0);
		// Null when the XML does not set the icon attribute.
		icon = a.getDrawable(StyleableIds.BookPreferenceCategory_icon);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		ImageView imageView = (ImageView) view.findViewById(ViewIds.categoryIcon);
		// Both checks are needed because the attribute is optional and the view may be absent from
		// the bound layout.
		if (imageView != null && icon != null) {
			imageView.setImageDrawable(icon);
		}
	}
}
