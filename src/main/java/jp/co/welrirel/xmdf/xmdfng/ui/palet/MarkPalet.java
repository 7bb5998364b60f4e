/*
 * Builds the marker palette from two button groups, a horizontal row and a vertical column, each
 * with one button per PaletteColors entry; setView shows the group for the current orientation and
 * hides the other. A tap on a color hands its index to MarkerColorManager. The SelectPaletListener
 * callbacks hide the palette while a selection is made on the page and show it again afterwards,
 * and setSelectEnabled switches the buttons of both groups together.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.palet;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.widget.TextViewCompat;

import app.viewer.callback.SelectPaletListener;
import jp.co.welrirel.util.R;
import jp.co.welrirel.xmdf.xmdfng.util.MarkerColorManager;
import jp.co.welrirel.xmdf.xmdfng.util.PaletteColors;

/**
 * The marker palette: one button per marker color (PaletteColors); a tap makes it the color of
 * the markers drawn next. A row in portrait, a column in landscape.
 */
public class MarkPalet extends BasePalet implements SelectPaletListener {

    private static final String PALET_NAME = "Marker";
    /** getPalleteType of the marker palette (the dictionary palette is 1). */
    public static final int PALETTE_TYPE = 2;
    /**
     * Label resources indexed the same way as PaletteColors.COLORS.
     */
    private static final int[] COLOR_NAMES = {
        R.string.marker_color_0, R.string.marker_color_1, R.string.marker_color_2,
        R.string.marker_color_3, R.string.marker_color_4,
    };

    private final MarkerColorManager colorManager;
    /** The color buttons of the portrait row and of the landscape column. */
    private LinearLayout portraitButtons;
    private LinearLayout landscapeButtons;

    public MarkPalet(Context context, MarkerColorManager colorManager) {
        super(context, PALET_NAME);
        this.colorManager = colorManager;
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The row is added before the column; setView relies on that order, showing child 1 in
        // portrait and child 2 otherwise.
        addPaletView(portraitButtons = createColorButtons(LinearLayout.HORIZONTAL));
        addPaletView(landscapeButtons = createColorButtons(LinearLayout.VERTICAL));
        // Picks the group for the orientation at construction; later changes come in through
        // handleConfigurationChange.
        setView(getContext().getResources().getConfiguration().orientation);
    }

    private LinearLayout createColorButtons(int orientation) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(orientation);
        // the buttons line up by their tops, not their labels' baselines
        layout.setBaselineAligned(false);
        for (int i = 0; i < PaletteColors.COLORS.length; i++) {
            // The index is copied to a final local so each anonymous listener captures its own
            // button's color.
            final int index = i;
            Button button = new Button(getContext());
            // ORing in 0xFF000000 forces full alpha, so a color given without an alpha byte still
            // paints opaque: 0x00FF8800 becomes 0xFFFF8800.
            button.setBackgroundColor(PaletteColors.COLORS[i] | 0xFF000000);
            button.setText(COLOR_NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorManager.selectColor(index);
                }
            });
            // the row's buttons share its width (five buttons of the platform's minimum width
            // are wider than a 320 px screen)
            if (orientation == LinearLayout.HORIZONTAL) {
                // each label on one line, shrunk to its button's width
                button.setMaxLines(1);
                // Autosizes from 1 px up to the button's current text size in 1 px steps, so a
                // label can only shrink from its default size, never grow.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 1,
                        (int) button.getTextSize(), 1, TypedValue.COMPLEX_UNIT_PX);
                // Width 0 with weight 1 splits the row's width equally among the buttons.
                layout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            } else {
                // In the column each button keeps the default wrap-content width and height.
                layout.addView(button);
            }
        }
        return layout;
    }

    @Override
    public void setView(int orientation) {
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        // Any orientation other than portrait, undefined included, shows the landscape column.
        showChild(portrait ? 1 : 2);
        hideChild(portrait ? 2 : 1);
        // Layout is requested again after the visibility swap so the shown group is measured.
        requestLayout();
    }

    public void handleConfigurationChange(Configuration configuration) {
        setView(configuration.orientation);
        // A minimized palette has its minimized layout redone after the switch to the other group.
        if (isMinimized()) {
            adjustMinLayout();
        }
    }

    @Override
    public void setVisiblePalette(boolean visible) {
        if (visible) {
            showActive();
        } else {
            hideActive();
        }
    }

    @Override
    public int getPalleteType() {
        return PALETTE_TYPE;
    }

    @Override
    public void setSelectAnimation(Animation.AnimationListener listener) {
        // Stored in the base class's hideAnimationListener field; this class does not read it
        // itself.
        hideAnimationListener = listener;
    }

    /** A selection on the page begins: the palette steps aside until it ends. */
    @Override
    public void onSelectStart() {
        setVisiblePalette(false);
    }

    /** The selection is marked: the palette is back for the next color. */
    @Override
    public void onSelectEnd() {
        setVisiblePalette(true);
    }

    /** The color buttons take taps only while no selection handle is dragged. */
    @Override
    public void setSelectEnabled(boolean enable) {
        // Loops over the color indexes, so both groups must hold one button per color in the same
        // order, as createColorButtons builds them.
        for (int i = 0; i < PaletteColors.COLORS.length; i++) {
            portraitButtons.getChildAt(i).setEnabled(enable);
            landscapeButtons.getChildAt(i).setEnabled(enable);
        }
    }

    @Override
    public void setSelectVisible(boolean visible) {
        setVisiblePalette(visible);
    }

    /** The marker palette has no text field: the marked text is stored with the marker. */
    @Override
    public void setSelectText(String str) {
    }

    /** Back to the palette as it opened: shown, its buttons taking taps. */
    @Override
    public void resetSelect() {
        setSelectEnabled(true);
        setVisiblePalette(true);
    }
}
