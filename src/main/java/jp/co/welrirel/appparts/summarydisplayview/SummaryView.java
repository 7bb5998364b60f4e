/*
 * Builds a framed, optionally scrolling panel of text cells from a LayoutConfig, grouping its
 * TextItems into horizontal rows inside a vertical LinearLayout. A config arrives through
 * setLayout or the config constructor, which refuse any item with id -1. After that, clearViews
 * and applyLayout recreate the frame, scroller and content column, and buildRows fills the column.
 * The config is shared state: the text, color, size and style setters write each change into the
 * matching TextItem and also into the live TextView found by id, so a later rebuild repeats it.
 * When padding and a border color are set without a background color, onSizeChanged paints the
 * frame as a bitmap instead.
 */
package jp.co.welrirel.appparts.summarydisplayview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.welrirel.util.ResourceIds;

/**
 * Its only child is either a ScrollView wrapping the content column or the column itself, inset by
 * the configured padding.
 */
public class SummaryView extends FrameLayout {
    public static final int MARKER = 2139488257;

    /**
     * Values for TextItem.visibility; STATE_OFF lets setText collapse an item whose text is empty.
     */
    public final static byte STATE_ON = 1;

    public final static byte STATE_OFF = 0;

    private static final byte DEFAULT_GRAVITY = 0x0F;

    /**
     * Describes one text cell; sizes, margins and text size are pixels and are applied when
     * buildRows creates the TextView.
     */
    public static class TextItem {
        /**
         * Also serves as the view id for findViewById; buildRows skips ids of 0 or below, and an
         * id of -1 makes setLayout and the config constructor refuse the whole config.
         */
        public int     id                = -1;

        public String  text              = null;

        public int     width             = LayoutParams.WRAP_CONTENT;

        public int     height            = LayoutParams.WRAP_CONTENT;

        /**
         * 0 keeps the TextView's default text color rather than making the text transparent.
         */
        public int     textColor         = 0;

        public int     backgroundColor   = 0;

        public int     textSize          = 15;

        public int     textStyle         = Typeface.NORMAL;

        /**
         * True starts a new row with this item; false appends it to the current row, except for
         * the first drawn item, which always opens a row.
         */
        public boolean newLine           = true;

        /**
         * Margins are bytes, so each is limited to 127 pixels.
         */
        public byte    marginLeft        = 0;

        public byte    marginTop         = 0;

        public byte    marginRight       = 0;

        public byte    marginBottom      = 0;

        public TextUtils.TruncateAt ellipsize       = TextUtils.TruncateAt.MARQUEE;

        public boolean singleLine        = true;

        /**
         * 0 and -1 both mean no gravity is set on the cell's layout params.
         */
        public int     layoutGravity = Gravity.BOTTOM;

        public int     textGravity   = Gravity.BOTTOM;

        /**
         * STATE_OFF hides the cell only while its text is empty; see setText.
         */
        public byte    visibility      = STATE_ON;
    }

    /**
     * Whole-panel settings plus the item list; setLayout keeps the passed instance by reference,
     * so later setter calls modify the caller's object.
     */
    public static class LayoutConfig {
        /**
         * デフォルトスクローラブルです。 false の場合スクロール表示を行いません。
         */
        public boolean  scrollable      = true;

        /**
         * デフォルトの分割線色は 0です。分割線の色を指定できます。
         */
        public int      dividerColor    = 0;

        /**
         * デフォルトの分割線高は 0です(分割なし)。 分割線の高さを指定すれば分割線を付加できます。
         */
        public byte     dividerHeight   = 0;

        /**
         * font typeface.
         */
        public Typeface typeface        = Typeface.DEFAULT;

        /**
         * Fill color of the content area; with padding and a border color set, 0 switches the view
         * to bitmap border drawing.
         */
        public int      backgroundColor = 0;

        /**
         * SummaryView padding.
         */
        public byte     padding         = 0;

        /**
         * SummaryView frame line color.
         */
        public int      borderColor     = 0;

        /**
         * Outer size in pixels or a LayoutParams constant; the inner content size is this minus
         * twice the padding.
         */
        public int      width           = LayoutParams.WRAP_CONTENT;

        public int      height          = LayoutParams.WRAP_CONTENT;

        /**
         * Cells in display order; if null or empty, setLayout stores the config but builds
         * nothing.
         */
        public TextItem [] items         = null;
    }

    /**
     * レイアウト要素スクロール表示を行う場合のスクローラブルViewです。
     */
    private ScrollView    scrollView    = null;

    /**
     * Vertical column of rows and dividers; setText tells them apart by rows being LinearLayouts
     * and dividers being plain Views.
     */
    private LinearLayout  contentLayout = null;

    /**
     * Null after the Context-only constructor, and after the config constructor when it rejects
     * its config; the per-id setters dereference it.
     */
    private LayoutConfig  layout        = null;

    /**
     * True when drawBorderBitmap paints the frame instead of solid background colors.
     */
    private boolean       borderMode    = false;

    public SummaryView(Context context) {
        super(context);
    }

    /**
     * Sets this view's size and padding, then creates the container chain: a ScrollView if
     * scrollable, and a new vertical contentLayout inside it or directly in this frame. It expects
     * scrollView to be null on entry, which clearViews ensures.
     */
    private void applyLayout() {
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        if (null == lp) {
            lp = new ViewGroup.LayoutParams(this.layout.width, this.layout.height);
        } else {
            lp.width = this.layout.width;
            lp.height = this.layout.height;
        }
        this.setLayoutParams(lp);
        // The inner size excludes the padding on both sides: width 200 with padding 4 gives 192,
        // while WRAP_CONTENT (-2) minus 8 gives -10, which is handled below.
        LayoutParams lp0 = new LayoutParams(this.layout.width - this.layout.padding * 2,
                this.layout.height - this.layout.padding * 2);
        // Any non-positive result, including the LayoutParams constants shifted by the padding,
        // becomes MATCH_PARENT.
        if (0 >= lp0.width)  lp0.width = LayoutParams.MATCH_PARENT;
        if (0 >= lp0.height) lp0.height = LayoutParams.MATCH_PARENT;
        this.setPadding(this.layout.padding, this.layout.padding, this.layout.padding, this.layout.padding);
        if (this.layout.scrollable) {
            this.scrollView = new ScrollView(this.getContext());
            this.addView(this.scrollView, lp0);
        }

        this.contentLayout = new LinearLayout(this.getContext());
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        if (null == this.scrollView) {
            this.addView(this.contentLayout, lp0);
        } else {
            this.scrollView.addView(this.contentLayout);
        }

        // Without a bitmap border, the padding band shows this view's own color, preferring the
        // border color, while the inner container carries the background color.
        if (!this.borderMode) {
            if (this.layout.padding > 0) {
                if (this.layout.borderColor != 0) {
                    this.setBackgroundColor(this.layout.borderColor);
                } else {
                    this.setBackgroundColor(this.layout.backgroundColor);
                }
            }

            if (null != this.scrollView) {
                this.scrollView.setBackgroundColor(this.layout.backgroundColor);
            } else {
                this.contentLayout.setBackgroundColor(this.layout.backgroundColor);
            }
        }
    }

    /**
     * Builds one cell from its TextItem, using the layout's shared typeface with the item's own
     * style.
     */
    private TextView createTextView(TextItem textItem) {
        TextView view = new TextView(this.getContext());
        // -1 repeats the marquee indefinitely, which takes effect with the default MARQUEE
        // ellipsize on a single line.
        view.setMarqueeRepeatLimit(-1);
        view.setSingleLine(textItem.singleLine);
        view.setEllipsize(textItem.ellipsize);
        view.setId(textItem.id);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textItem.textSize);
        if (0 != textItem.textColor) view.setTextColor(textItem.textColor);
        view.setBackgroundColor(textItem.backgroundColor);
        view.setTypeface(this.layout.typeface, textItem.textStyle);
        view.setText(textItem.text);
        // The cell collapses only when it is marked off and its text equals the empty string; a
        // marked-off cell that has text still shows.
        if (textItem.visibility == STATE_OFF && "".equals(view.getText()))
            view.setVisibility(View.GONE);
        view.setGravity(textItem.textGravity);
        return view;
    }

    /**
     * Consecutive items are grouped into rows, and a row is added only when the next newLine item
     * or the end of the list closes it. Each added row is followed by a divider when dividerHeight
     * is positive. For A(newLine), B(no newLine), C(newLine) the column becomes row[A,B], divider,
     * row[C], divider.
     */
    private void buildRows() {
        // Clears the old rows so that repeated builds do not stack content.
        this.contentLayout.removeAllViews();

        if (null != this.layout.items) {
            LinearLayout  row = null;
            // A single params object is shared by every row: full width, with height wrapped to
            // the row's cells.
            LayoutParams lp  = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            for (int ii = 0; ii < this.layout.items.length; ii += 1) {
                // Skips null items and ids of 0 or below, so an id of 0 passes the -1 check in
                // setLayout but is never shown.
                if (! ((null == this.layout.items[ii])  || (this.layout.items[ii].id <= 0))) {
                    if (this.layout.items[ii].newLine || (null == row)) {
                        if (null != row) {
                            this.contentLayout.addView(row, lp);
                            if (this.layout.dividerHeight > 0) {
                                View divider = new View(this.getContext());
                                divider.setBackgroundColor(this.layout.dividerColor);
                                LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, this.layout.dividerHeight);
                                this.contentLayout.addView(divider, lp2);
                            }
                        }
                        row = new LinearLayout(this.getContext());
                        row.setOrientation(LinearLayout.HORIZONTAL);
                    }

                    TextView v = this.createTextView(this.layout.items[ii]);
                    if (null != v) {
                        LinearLayout.LayoutParams cplp = new LinearLayout.LayoutParams(this.layout.items[ii].width, this.layout.items[ii].height);
                        if ((0 != this.layout.items[ii].layoutGravity)
                         && (-1 != this.layout.items[ii].layoutGravity)) {
                            cplp.gravity = this.layout.items[ii].layoutGravity;
                        }
                        cplp.setMargins(this.layout.items[ii].marginLeft, this.layout.items[ii].marginTop,
                                this.layout.items[ii].marginRight, this.layout.items[ii].marginBottom);
                        row.addView(v, cplp);
                    }
                }
            }
            // Flushes the last open row, which the loop never adds itself.
            if (null != row) {
                this.contentLayout.addView(row, lp);
                if (this.layout.dividerHeight > 0) {
                    View divider = new View(this.getContext());
                    divider.setBackgroundColor(this.layout.dividerColor);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, this.layout.dividerHeight);
                    this.contentLayout.addView(divider, lp2);
                }
            }
        }
    }

    /**
     * Linear search that returns the first item with the id, or -1 when the array is null or
     * nothing matches.
     */
    private int indexOfId(TextItem[] items, int id) {
        int rIndex = -1;
        if (null == items) {
            return (rIndex);
        }

        for (int ii = 0; ii < items.length; ii += 1) {
            if (items[ii].id == id) {
                rIndex = ii;
                break;
            }
        }
        return (rIndex);
    }

    /**
     * Drops all children and the background, then nulls both references so applyLayout creates
     * fresh containers. If scrollView stayed set, applyLayout would put the new content layout
     * into the old, detached scroller.
     */
    private void clearViews() {
        this.removeAllViews();
        this.setBackgroundColor(0);
        this.scrollView = null;
        this.contentLayout = null;
        this.applyLayout();
    }

    /**
     * Containers must exist before rows, because buildRows writes into contentLayout.
     */
    private void rebuild() {
        this.clearViews();
        this.buildRows();
    }

    /**
     * True only when a padding band and a border color exist and there is no background color.
     * Padding 2 with a red border and background 0 gives true; a nonzero background gives false,
     * and applyLayout then uses solid colors.
     */
    private boolean needsBorder(LayoutConfig config) {
        return (config.padding > 0  &&  config.borderColor != 0
                && config.backgroundColor == 0);
    }

    /**
     * Paints a bitmap of the exact view size pixel by pixel: the inner rectangle gets
     * backgroundColor and the padding band gets borderColor. With width 100, height 50 and padding
     * 3, pixels with x in 3..96 and y in 3..46 are inner, and all others are border.
     */
    private void drawBorderBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height,
            Bitmap.Config.ARGB_8888);
        int right = width - layout.padding;
        int bottom = height - layout.padding;
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                if (layout.padding <= x && x < right
                && layout.padding <= y && y < bottom) {
                    bitmap.setPixel(x, y, layout.backgroundColor);
                } else {
                    bitmap.setPixel(x, y, layout.borderColor);
                }
            }
        }
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        this.setBackgroundDrawable(drawable.getCurrent());
    }

    public LayoutConfig getLayout() {
        return(this.layout);
    }

    /**
     * The config is stored before validation, so an item with id -1 leaves the new config in place
     * but skips the rebuild, and the previous views stay on screen.
     */
    public void setLayout(LayoutConfig config) {
        borderMode = needsBorder(config);

        this.layout = config;
        if ((null != config)
                && (null != config.items)
                && (! (0 == config.items.length)) ) {

            boolean indexValidate = true;
            // Any item with id -1 aborts; every other id, including 0, passes.
            for (TextItem item : config.items) {
                if (item.id == -1) {
                    indexValidate = false;
                    break;
                }
            }
            if (!indexValidate) return;
            this.clearViews();
            this.buildRows();
        }
    }

    /**
     * Redraws the border bitmap at every new size, since it is built at exact pixel dimensions;
     * zero sizes are skipped because Bitmap.createBitmap rejects them.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (borderMode) {
            if (w > 0 && h > 0) {
                drawBorderBitmap(w, h);
            }
        }
    }

    /**
     * Passes the item's current visibility state as the remove flag, so a marked-off item
     * collapses on empty text and a shown item stays visible. Ids that no item has still update a
     * matching view, which is then always shown.
     */
    public void setText(int id, String text) {
        final int INDEX = indexOfId(this.layout.items, id);
        if (INDEX != -1) {
            this.layout.items[INDEX].text = text;
            if (this.layout.items[INDEX].visibility == STATE_ON)
                this.setText(id, text, false);
            else
                this.setText(id, text, true);
        }
        else {
            this.setText(id, text, false);
        }
    }

    /**
     * Stores the color in the item so that a rebuild keeps it, then applies it to the live view
     * with that id, if there is one.
     */
    public void setTextColor(int id, int color) {
        final int INDEX = indexOfId(this.layout.items, id);
        if (INDEX != -1) {
            this.layout.items[INDEX].textColor = color;
        }

        TextView view = (TextView)this.findViewById(id);
        if (null != view) {
            view.setTextColor(color);
        }
    }

    /**
     * Follows the same pattern as setTextColor; the size is in pixels.
     */
    public void setTextSize(int id, int textSize) {
        final int INDEX = indexOfId(this.layout.items, id);
        if (INDEX != -1) {
            this.layout.items[INDEX].textSize = textSize;
        }

        TextView view = (TextView)this.findViewById(id);
        if (null != view) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * Only the style is stored in the item; a rebuild pairs it with the layout typeface, while the
     * live view receives tf directly.
     */
    public void setTextTypeface(int id, Typeface tf, int textStyle) {
        final int INDEX = indexOfId(this.layout.items, id);
        if (INDEX != -1) {
            this.layout.items[INDEX].textStyle = textStyle;
        }

        TextView view = (TextView)this.findViewById(id);
        if (null != view) {
            view.setTypeface(tf, textStyle);
        }
    }

    /**
     * The listener goes to the current view only and is not kept in the item, so views created by
     * a later setLayout do not have it.
     */
    public void setTextViewOnClickListenerById(int id, OnClickListener listener) {
        TextView view = (TextView)this.findViewById(id);
        if (null != view) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Applies the single-id version to each id in turn.
     */
    public void setTextColor(final int[] ids, int color) {
        for(final int id : ids) {
            setTextColor(id, color);
        }
    }

    public void setTextSize(final int[] ids, int textSize) {
        for(final int id : ids) {
            setTextSize(id, textSize);
        }
    }

    public void setTextTypeface(final int[] ids, Typeface tf, int textStyle) {
        for(final int id : ids) {
            setTextTypeface(id, tf, textStyle);
        }
    }

    public SummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads size, padding and colors from the styled attributes into a new LayoutConfig that has
     * no items; rows appear only after setLayout.
     */
    public SummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SUMMARY_VIEW,
                                                          defStyle, 0);
        this.layout                = new LayoutConfig();
        this.layout.width          = array.getDimensionPixelSize(ResourceIds.Styleable.WIDTH, LayoutParams.WRAP_CONTENT);
        this.layout.height         = array.getDimensionPixelSize(ResourceIds.Styleable.HEIGHT, LayoutParams.WRAP_CONTENT);
        // Padding is narrowed to a byte, so pixel values above 127 wrap around: 130 becomes -126.
        this.layout.padding        = (byte)array.getDimensionPixelSize(ResourceIds.Styleable.PADDING, 0);
        this.layout.borderColor    = array.getColor(ResourceIds.Styleable.BORDER_COLOR, 0);
        this.layout.backgroundColor    = array.getColor(ResourceIds.Styleable.BACKGROUND_COLOR, 0);
        array.recycle();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)this.getLayoutParams();
        if (null == lp) {
            lp = new LayoutParams(this.layout.width, this.layout.height);
        } else {
            lp.width = this.layout.width;
            lp.height = this.layout.height;
        }
        this.setLayoutParams(lp);
        this.setPadding(this.layout.padding, this.layout.padding, this.layout.padding, this.layout.padding);
        // Unlike needsBorder, this check ignores the background color, so with both colors set the
        // bitmap border fills its inside with the background color.
        if (this.layout.padding > 0  &&  this.layout.borderColor != 0) {
            borderMode = true;
        } else {
            borderMode = false;
            this.setBackgroundColor(this.layout.backgroundColor);
        }
    }

    /**
     * @param id Text의 id
     * @param text Setting text
     * @param removeFlag Empty check flag.
     */
    public void setText(int id, String text, boolean removeFlag) {
        // A removeFlag of true marks the item STATE_OFF and collapses the view if the text is null
        // or empty; a false flag marks it STATE_ON and shows the view.
        final int INDEX = indexOfId(this.layout.items, id);
        if (INDEX != -1) {
            this.layout.items[INDEX].text = text;
            if (removeFlag == false)
                this.layout.items[INDEX].visibility = STATE_ON;
            else
                this.layout.items[INDEX].visibility = STATE_OFF;
        }

        TextView view = (TextView)this.findViewById(id);
        if (null != view) {
            ViewGroup linearLayout = (ViewGroup)view.getParent();
            view.setText(text);
            if (removeFlag == true && (text == null ||"".equals(text))) {
                if (view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);

                    // Counts the TextViews in the same row that are still visible.
                    int count = 0;
                    for (int i=0; i < linearLayout.getChildCount(); i++) {
                        if (linearLayout.getChildAt(i) instanceof TextView) {
                            if (linearLayout.getChildAt(i).getVisibility() != View.GONE)
                                count++;
                        }
                    }
                    // With no visible cell left, the row is hidden, along with the next child if
                    // that child is not a LinearLayout, since buildRows places plain Views only as
                    // dividers. getChildAt returns null past the end, so a last row with no
                    // divider hides nothing more.
                    if (count <= 0) {
                        for (int ii = 0; ii < ((ViewGroup)linearLayout.getParent()).getChildCount(); ii += 1) {
                            if ((((ViewGroup)linearLayout.getParent()).getChildAt(ii) == linearLayout)) {
                                linearLayout.setVisibility(View.GONE);
                                ViewGroup layout = (ViewGroup)linearLayout.getParent();
                                if (layout.getChildAt(ii+1) != null && !(layout.getChildAt(ii+1) instanceof LinearLayout))
                                    ((ViewGroup)linearLayout.getParent()).getChildAt(ii+1).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } else {
                // Every call that does not collapse shows the cell again, including a cell marked
                // off earlier that now gets non-empty text.
                view.setVisibility(View.VISIBLE);
                // A row hidden earlier is shown again together with its divider.
                if (linearLayout.getVisibility() == View.GONE) {
                    linearLayout.setVisibility(View.VISIBLE);
                    ViewGroup layout = (ViewGroup)linearLayout.getParent();
                    int ii = layout.indexOfChild(linearLayout);
                    if (layout.getChildAt(ii+1) != null && !(layout.getChildAt(ii+1) instanceof LinearLayout))
                        layout.getChildAt(ii+1).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Validates ids the same way setLayout does; with an id of -1, a null config or empty items,
     * it returns with layout still null and no children.
     */
    public SummaryView(Context context, LayoutConfig config) {
        super(context);
        borderMode = false;
        if ((null != config)
         && (null != config.items)
         && (! (0 == config.items.length)) ) {
            int id;
            for (TextItem item : config.items) {
                id = item.id;
                if (id == -1) {
                    return;
                }
            }

            borderMode = needsBorder(config);
            this.layout = config;
            this.rebuild();
        }
    }
}
