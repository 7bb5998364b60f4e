package jp.co.welrirel.xmdf.xmdfng.ui.palet;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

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
    private static final int[] COLOR_NAMES = {
        R.string.marker_color_0, R.string.marker_color_1, R.string.marker_color_2,
        R.string.marker_color_3, R.string.marker_color_4,
    };

    private final MarkerColorManager colorManager;

    public MarkPalet(Context context, MarkerColorManager colorManager) {
        super(context, PALET_NAME);
        this.colorManager = colorManager;
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        addPaletView(createColorButtons(LinearLayout.HORIZONTAL));
        addPaletView(createColorButtons(LinearLayout.VERTICAL));
        setView(getContext().getResources().getConfiguration().orientation);
    }

    private View createColorButtons(int orientation) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(orientation);
        for (int i = 0; i < PaletteColors.COLORS.length; i++) {
            final int index = i;
            Button button = new Button(getContext());
            button.setBackgroundColor(PaletteColors.COLORS[i] | 0xFF000000);
            button.setText(COLOR_NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorManager.selectColor(index);
                }
            });
            layout.addView(button);
        }
        return layout;
    }

    @Override
    public void setView(int orientation) {
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        showChild(portrait ? 1 : 2);
        hideChild(portrait ? 2 : 1);
        requestLayout();
    }

    public void handleConfigurationChange(Configuration configuration) {
        setView(configuration.orientation);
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
        hideAnimationListener = listener;
    }

    @Override
    public void onSelectStart() {
    }

    @Override
    public void onSelectEnd() {
    }

    @Override
    public void setSelectEnabled(boolean enable) {
    }

    @Override
    public void setSelectVisible(boolean visible) {
    }

    @Override
    public void setSelectText(String str) {
    }

    @Override
    public void resetSelect() {
    }
}
