/*
 * A preference row with its own layout that shows an icon taken from its XML attributes and shows
 * or hides a second image according to a flag. The constructor reads the icon once. setIconVisible
 * stores the flag and calls notifyChanged so the row is bound again, and onBindView applies both
 * values to the row's views.
 */
package jp.co.welrirel.exapps.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.co.welrirel.util.ResourceIds.LayoutIds;
import jp.co.welrirel.util.ResourceIds.StyleableIds;
import jp.co.welrirel.util.ResourceIds.ViewIds;

public class IconPreferenceScreenSettings extends Preference {

    public IconPreferenceScreenSettings(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconPreferenceScreenSettings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(LayoutIds.icon_preference_screen_settings);
        
        // The icon attribute is read with defStyle as the default style attribute; when it is
        // absent, getDrawable gives null and onBindView leaves the icon view as the layout set it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.IconPreferenceScreen,
                defStyle, 0);

        Drawable d = typedArray.getDrawable(StyleableIds.IconPreferenceScreen_icon);
        mIcon = d;
    }
    
    public void setIconVisible(boolean visible) {
        mIconVisible = visible;
        notifyChanged();
    }
    
    @Override
    public void onBindView(View v) {
        super.onBindView(v);
        
        ImageView imageView
                = (ImageView)v.findViewById(ViewIds.icon);
        if (imageView != null && mIcon != null) {
            imageView.setImageDrawable(mIcon);
        }
        
        mValueView = (ImageView)v.findViewById(ViewIds.value_icon);
        // The flag starts false, so the second image stays hidden until setIconVisible(true) is
        // called.
        if (mIconVisible) {
            mValueView.setVisibility(View.VISIBLE);
        } else {
            mValueView.setVisibility(View.GONE);
        }
    }
    
    private ImageView mValueView;
    private boolean mIconVisible = false;
    private Drawable mIcon;
}
