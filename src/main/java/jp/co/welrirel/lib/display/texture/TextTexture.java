/*
 * Lays out and renders a text string with a TextStyle, either as a standalone bitmap through
 * createBitmap or onto a caller's canvas through draw. The constructors store the text and style
 * and run layoutLines, which splits the text into at most style.maxLines lines for draw.
 * createBitmap instead draws the whole text on a single line. getPaint builds one Paint per
 * instance from the style and caches it, and both drawing paths reuse and modify that cached
 * paint. The static helpers fitCount and measureWidth share one measuring Paint whose typeface and
 * size they overwrite on each call.
 */
package jp.co.welrirel.lib.display.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Bitmap creator for text.
 * Creates bitmap from text.
 */
public final class TextTexture extends Texture2 {

    /**
     * Preferences of text.
     */
    public static final class TextStyle {

        // Size modes.
        /** Fixed size. */
        public static final int SIZE_FIXED = 0;
        /** Fixed size. (Shrink) */
        public static final int SIZE_SHRINK = 1;
        /** Size fitted to the text bounds. */
        public static final int SIZE_WRAP = 2;
        /** Truncate text at the end. */
        public static final int SIZE_ELLIPSIZE = 3;

        // Horizontal alignments.
        public static final int ALIGN_CENTER = 0;
        /** Left aligen mode. */
        public static final int ALIGN_LEFT = 1;
        /** Right aligen mode. */
        public static final int ALIGN_RIGHT = 2;

        // Vertical alignments.
        /** Top aligen mode. */
        public static final int VERTICAL_TOP = 3;
        /** Bottom aligen mode. */
        public static final int VERTICAL_BOTTOM = 4;
        /** Middle aligen mode. */
        public static final int VERTICAL_MIDDLE = 5;

        /**
         * MODE_NONE has the same value 0 as ALIGN_CENTER and SIZE_FIXED, and the HORIZONTAL_ names
         * alias the ALIGN_ values, so comparisons cannot tell these names apart.
         */
        public static final int MODE_NONE = 0;
        public static final int HORIZONTAL_LEFT = ALIGN_LEFT;
        public static final int HORIZONTAL_RIGHT = ALIGN_RIGHT;

        /**
         * DEFAULT and SHRINK_TO_FIT are single shared instances with public mutable fields, so
         * changing a field on either changes it for every texture given that instance.
         */
        public static final TextStyle DEFAULT = new TextStyle();
        public static final TextStyle SHRINK_TO_FIT = new TextStyle(TextStyle.SIZE_SHRINK);
        
        @Deprecated
        private static final int LEGACY_SIZE = 30;
        
        
        public TextStyle()
        {
            super();
        }
        
        public TextStyle(int sizeMode)
        {
            super();
            this.sizeMode = sizeMode;
        }

        /**
         * Field initializers run before this body, so the given size, bounds and SIZE_FIXED
         * replace the defaults while every other field keeps its initial value.
         */
        public TextStyle(float size, int width, int height) {
            textSize = size;
            maxWidth = width;
            maxHeight = height;
            sizeMode = SIZE_FIXED;
        }

        public float textSize = 20; 
        /**
         * Channels range from 0 to 1; getPaint multiplies each by 255 and truncates, so alpha 0.5
         * becomes 127.
         */
        public float red = 1, green = 1, blue = 1, alpha = 1;
        /**
         * maxWidth bounds line breaking and ellipsizing, and with maxHeight it sets the drawing
         * area whenever sizeMode is not SIZE_WRAP.
         */
        public int maxWidth = 256;
        public int maxHeight = 32;

        public int padding = 5;

        /** SIZE_FIXED, SIZE_SHRINK, SIZE_WRAP, SIZE_ELLIPSIZE */
        public int sizeMode = SIZE_WRAP;
        public int extra = 2;
        public int maxLines = 1;
        public boolean bold, underline, italic, strikeThrough;
        public boolean shadow;
        public int shadowColor = Color.WHITE;

        public int align = ALIGN_LEFT;
        public int verticalAlign = VERTICAL_MIDDLE;
        public int lineSpacing = 0;
        public int spare = 1;
   }

    private TextStyle style;
    private String text;
    private ArrayList<String> lines = new ArrayList<String>();
    /**
     * Built on first use by getPaint and never rebuilt, so style fields changed after the first
     * drawing or measurement do not reach the paint.
     */
    private Paint cachedPaint;
    private int textHeight;
    
    /**
     * The one-argument constructor leaves these at 0 and the two-argument one copies them from the
     * style; getPaint's shrink loop compares against this maxWidth, not style.maxWidth.
     */
    private int maxWidth;
    private int maxHeight;
    
    private static final Paint measurePaint = new Paint();

    /**
     * Returns how many leading characters of text fit within maxWidth, or 0 when maxWidth is not
     * positive. When the whole string fits, its full length is returned at once. Otherwise
     * characters are dropped from the end until the prefix fits: a 120 px string with maxWidth 100
     * is cut until its prefix measures 100 or less.
     */
    static public int fitCount(float fontSize, float maxWidth, Typeface typeface, String text)
    {
    	if (maxWidth <= 0)
    		return 0;
    	
    	Paint paint = measurePaint;
    	paint.setAntiAlias(true);
    	paint.setTypeface(typeface);
    	paint.setTextSize(fontSize);
    	int length = text.length();
    	float width = paint.measureText(text);
    	if (width <= maxWidth)
    	{
    		return length;
    	}

    	// Each pass drops one character and measures the prefix of the new length.
    	while (width > maxWidth)
    	{
    		width = paint.measureText(text, 0, --length);
    	}
    	
    	return length;
    }
    
    /**
     * Constructor.
     * @param text text to draw.
     */
    public TextTexture(String text) {
        // This constructor uses the shared DEFAULT style.
        this.text = text;
        this.style = TextStyle.DEFAULT;
        layoutLines();
    }

    /**
     * Constructor.
     * @param text text to draw.
     * @param style text style.
     */
    public TextTexture(String text, TextStyle style) {
        this(text, style, style.maxWidth, style.maxHeight);
    }

    /**
     * Constructor.
     * @param text text to draw.
     * @param style text style.
     * @param width maxWidth.
     * @param height maxHeight.
     */
    public TextTexture(String text, TextStyle style, int width, int height) {
        this.text = text;
        this.style = style;

        this.maxWidth = width;
        this.maxHeight = height;
        
        layoutLines();
    }

    /**
     * Splits text into lines no wider than style.maxWidth, at most style.maxLines of them,
     * measuring with a fresh paint at style.textSize. Each pass sums per-character widths and
     * counts in seg the characters that still fit. A line that overflows takes those seg
     * characters and the rest carries over, while the last allowed pass ellipsizes whatever
     * remains. With maxLines 2, maxWidth 100 and eight 20 px characters, the first pass keeps five
     * (total 100) and the second gets the last three (60 px).
     */
    private void layoutLines()
    {
    	if (text == null)
    		return;
  
    	Paint paint = new Paint();
        paint.setAntiAlias(true);
        
        // アンチエイリアスを付けてギザつき軽減
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(style.textSize);
        
        String remains = text;

        ArrayList<String> lines_ = new ArrayList<String>();
        
        for (int i = 1; i <= style.maxLines; i++)
        {
            float[] widths = new float[remains.length()];
            int numbers = paint.getTextWidths(remains, 0, remains.length(), widths);
            
            int seg = 0;
            float totalWidth = .0f;
            // The loop breaks only after adding the first overflowing character, so totalWidth
            // includes it and is larger than maxWidth whenever the line must be cut.
            for (int j = 0; j < numbers; j++)
            {
                float w = widths[j];
                totalWidth += w;
                if (totalWidth <= style.maxWidth)
                    seg++;
                else
                    break;
            }
            
            
	        int width = (int)totalWidth;

        	TextPaint textPaint = new TextPaint(paint);
        	// On the last allowed line an overflowing remainder is ellipsized to maxWidth minus
        	// padding, so maxWidth 100 with padding 5 truncates to 95 px including the ellipsis.
        	if (i == style.maxLines)
        	{
        		if (width > style.maxWidth)
        		{
        			lines_.add(TextUtils.ellipsize(remains, textPaint, style.maxWidth - style.padding, TextUtils.TruncateAt.END, true, null).toString());
        		}
        		else
        		{
    				lines_.add(TextUtils.ellipsize(remains, textPaint, style.maxWidth, TextUtils.TruncateAt.END, true, null).toString());
        		}
        	}
        	else
        	{
        		// When the rest fits, it becomes the final line and the loop stops early, so fewer
        		// than maxLines lines can result.
        		if (width <= style.maxWidth)
        		{
                    lines_.add(TextUtils.ellipsize(remains, textPaint, style.maxWidth, null, true, null).toString());
                    break;
        		}
        		else
        		{
        			// If even the first character is wider than maxWidth, seg is 0, this line is
        			// empty, and the same remainder is retried on the next pass.
        			String seg_text = TextUtils.ellipsize(remains.substring(0, seg),  textPaint, style.maxWidth, null, true, null).toString();
        			lines_.add(seg_text);
        		}
        		
        		remains = remains.substring(seg);
        	}
        }
        
        this.lines = lines_;
    }
    
    /**
     * Measures width to display given text with given typeface.
     * @param fontSize font size to measure width with px.
     * @param typeface typeface to measure width with.
     * @param text text to measure width.
     * @return width of text.
     */
    static public int measureWidth(float fontSize, Typeface typeface, String text) {
    	Paint paint = measurePaint;
        // The lock keeps another caller from replacing the typeface or size between these settings
        // and measureText.
        synchronized (paint)
        {
            paint.setAntiAlias(true);
            paint.setTypeface(typeface);
            paint.setTextSize(fontSize);
            // Rounds up and adds a fixed 10 px, so a measured 41.2 px gives 42 + 10 = 52.
            return (int)Math.ceil(paint.measureText(text)) + 10;
        }
    }
    
    static public int measureStyledWidth(String text, TextStyle style)
    {
        return measureWidth(style.textSize, style.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT, text);
    }
    
    /**
     * Returns the text height measured when the bitmap was created.
     * @return text height.
     */
    public float getTextHeight() {
        return textHeight;
    }

    public TextStyle getStyle() {
		return style;
	}
    
    public String getText() {
		return text;
	}
    
    /** 
     * Draws text in the canvas.
     * @param canvas canvas to draw on.
     */
    public void draw(Canvas canvas) {
        // Draws every line from layoutLines onto a caller-supplied canvas and returns at once for
        // a null canvas; TextureGroup uses it to stack several textures on one bitmap.
        if (canvas == null) return;
        TextStyle style = this.style;

        Paint paint = getPaint();
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // The margin size is padding + 1 on both axes; for example, with padding 5, ascent -19 and
        // descent 5, upperPadding is -25 and lowerPadding is 11, so a SIZE_WRAP height is 11 + 25
        // + 6 = 42.
        int size = style.padding + 1;

        int upperPadding = metrics.ascent - size;
        int lowerPadding = metrics.descent + size;

        int width = style.maxWidth, height = style.maxHeight;
        Rect bounds = new Rect();

        if (style.sizeMode == TextStyle.SIZE_WRAP) {
            // For SIZE_WRAP the width fits the widest line plus a margin of size on each side.
            int textWidth = 0;
            for (String line_ : lines) {
                paint.getTextBounds(line_, 0, line_.length(), bounds);
                textWidth = Math.max(textWidth, bounds.width());
            }
            width = size + size + textWidth;
            height = lowerPadding - upperPadding + size;
        }
        if (width <= 0 || height <= 0) return;

        int textX, textY;
        // textX is the anchor for the paint alignment chosen in getPaint: 1 px (size minus
        // padding) for left, width - size for right, otherwise the center.
        if (style.align == TextStyle.ALIGN_LEFT) {
        	textX = size - style.padding;
        } else if (style.align == TextStyle.ALIGN_RIGHT) {
        	textX = width - size;
        } else {
        	textX = width / 2;
        }
        if (style.verticalAlign == TextStyle.VERTICAL_TOP) {
        	textY = size - metrics.top - style.padding;
        } else if (style.verticalAlign == TextStyle.VERTICAL_BOTTOM) {
        	textY = height - lowerPadding;
        } else {
        	// The middle baseline with the numbers above is (42 - (11 + -25)) / 2 = 28.
        	textY = (height - (lowerPadding + upperPadding)) / 2;
        }

        float sx = textX, sy = textY;
        // The shadow path draws all lines three times from the same first baseline: a wide
        // translucent stroke with a blur layer, then a narrower semi-opaque stroke, then the text
        // color.
        if (style.shadow) {
            // The color is saved because the shadow passes overwrite it; the stroke, style and
            // shadow-layer settings remain on the cached paint for later calls.
            int c = paint.getColor();
            
            // まず、外側に広がるシャドー
        	paint.setAntiAlias(true);
        	paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(style.shadowColor);
            paint.setAlpha(124);
        	paint.setStrokeWidth(5);
        	paint.setStrokeMiter(5);
        	paint.setStrokeCap(Paint.Cap.ROUND);
        	paint.setStrokeJoin(Paint.Join.ROUND);
        	
    		paint.setShadowLayer(6.0f, 1, 0, Color.argb(0x7C, 0xff, 0xff, 0xff));
    		
        	for (String line_ : lines) {
                paint.getTextBounds(line_, 0, line_.length(), bounds);
                canvas.drawText(line_, sx, sy, paint);
                // Baselines advance by textSize + lineSpacing, truncated to whole pixels, so 20 +
                // 3 moves each line down 23 px.
                sy = (int)(sy + (style.textSize + style.lineSpacing));
        	}
        	
        	// 次に白くなるシャドー
        	
        	paint.setColor(style.shadowColor);
        	paint.setXfermode(null);
        	paint.setAlpha(166);
        	paint.setStrokeWidth(2);
    		paint.setShadowLayer(0, 0, 0, Color.argb(0xA6, 0xff, 0xff, 0xff));
    		
    		sx = textX;
    		sy = textY;
        	for (String line_ : lines) {
                paint.getTextBounds(line_, 0, line_.length(), bounds);
                canvas.drawText(line_, sx, sy, paint);
                sy = (int)(sy + (style.textSize + style.lineSpacing));
        	}
        	
        	// 本来の色
        	
            paint.setColor(c);
            // Alpha is forced to 255 after restoring the color, so this last pass is fully opaque
            // whatever style.alpha was.
            paint.setAlpha(255);
        	paint.setStrokeWidth(0.5f);
        	
    		sx = textX;
    		sy = textY;
        	for (String line_ : lines) {
                paint.getTextBounds(line_, 0, line_.length(), bounds);
                canvas.drawText(line_, sx, sy, paint);
                sy = (int)(sy + (style.textSize + style.lineSpacing));
        	}
        } else {
        	paint.setStyle(Paint.Style.FILL_AND_STROKE);
        	paint.setStrokeWidth(1);
            for (String line_ : lines) {
                paint.getTextBounds(line_, 0, line_.length(), bounds);
                canvas.drawText(line_, sx, sy, paint);
                sy = (int)(sy + (style.textSize + style.lineSpacing));
            }
        }
    }

    @Override
    public String getKey() {
        // Combines the identity-based hash with the text, so equal texts in two instances normally
        // get different keys. After an ELLIPSIZE createBitmap, the key changes because text is
        // rewritten.
        int hash = hashCode();
        return hash + (text == null ? "" : text);
    }

    @Override
    public boolean isDeferred() {
        return false;
    }

    @Override
    public Bitmap createBitmap() {
        // Renders the whole text on one line into a new ARGB_4444 bitmap without using
        // layoutLines. Returns null for null text or a non-positive size.
        if (text == null) return null;
        TextStyle style = this.style;
        Paint paint = getPaint();
        
        Paint paint_ = new Paint();
        paint_.setAntiAlias(true);
        
        // アンチエイリアスを付けてギザつき軽減
        paint_.setStrokeCap(Paint.Cap.ROUND);
        paint_.setTextSize(style.textSize);

        float[] widths = new float[text.length()];
        int wsize = paint_.getTextWidths(text, 0, text.length(), widths);
        
        float totalWidth = 0;
        for (int i = 0; i < wsize; i++)
        	totalWidth += widths[i];
        	
        int width = (int)totalWidth;
        
        
        // The name text here is the field, because the local of that name is declared only below,
        // so the shortened string replaces the stored text for all later calls.
        if (style.sizeMode == TextStyle.SIZE_ELLIPSIZE) {
        	TextPaint textPaint = new TextPaint(paint);
        	if (width > style.maxWidth)
        	{
        		text = TextUtils.ellipsize(text, textPaint, style.maxWidth - style.padding, TextUtils.TruncateAt.END, true, null).toString();
        	}
        	else
        	{
        		text = TextUtils.ellipsize(text, textPaint, style.maxWidth, TextUtils.TruncateAt.END, true, null).toString();
        	}
        }
        
        String text = this.text;
        Bitmap.Config config = Bitmap.Config.ARGB_4444;
        Bitmap bitmap = null;
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int size = style.padding + 1;

        int upperPadding = metrics.ascent - size;
        int lowerPadding = metrics.descent + size;

        // Outside SIZE_WRAP the size comes from style.maxWidth and maxHeight, not from the
        // constructor's width and height.
        int width_ = style.maxWidth, height = style.maxHeight;
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        if (style.sizeMode == TextStyle.SIZE_WRAP) {
        	width_ = size + size + bounds.width();
            height = lowerPadding - upperPadding + size;
        }
        if (width_ > 0 && height > 0) {
            // The bitmap is padding wider than the layout width: a SIZE_WRAP layout of 6 + 6 + 80
            // = 92 px with padding 5 gives 97 px.
            bitmap = Bitmap.createBitmap(style.padding + width_, height, config);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(0, 255, 255, 255);
            int textX, textY;
            if (style.align == TextStyle.ALIGN_LEFT) {
            	textX = size - style.padding;
            } else if (style.align == TextStyle.ALIGN_RIGHT) {
            	textX = width_ - size;
            } else {
            	textX = width_ / 2;
            }
            
            if (style.verticalAlign == TextStyle.VERTICAL_TOP) {
            	textY = size - metrics.top - style.padding;
            } else if (style.verticalAlign == TextStyle.VERTICAL_BOTTOM) {
            	textY = height - lowerPadding;
            } else {
            	textY = (height - (lowerPadding + upperPadding)) / 2;
            }

            if (style.shadow) {
                int c = paint.getColor();
                
                // まず、外側に広がるシャドー
            	paint.setAntiAlias(true);
            	paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(style.shadowColor);
                paint.setAlpha(124);
            	paint.setStrokeWidth(5);
            	paint.setStrokeMiter(5);
            	paint.setStrokeCap(Paint.Cap.ROUND);
            	paint.setStrokeJoin(Paint.Join.ROUND);
            	
        		paint.setShadowLayer(6.0f, 1, 0, Color.argb(0x7C, 0xff, 0xff, 0xff));
        		
                canvas.drawText(text, textX, textY, paint);
                
            	// 次に白くなるシャドー
            	
            	paint.setColor(style.shadowColor);
            	paint.setXfermode(null);
            	paint.setAlpha(166);
            	paint.setStrokeWidth(2);
            	paint.setShadowLayer(0, 0, 0, Color.argb(0xA6, 0xff, 0xff, 0xff)); 
                canvas.drawText(text, textX, textY, paint);
                
            	// 本来の色
                paint.setColor(c);
                paint.setAlpha(255);
            	paint.setStrokeWidth(0.5f);
                canvas.drawText(text, textX, textY, paint);
            } else {
            	paint.setStyle(Paint.Style.FILL_AND_STROKE);
            	paint.setStrokeWidth(1);
                canvas.drawText(text, textX, textY, paint);
            }
            
            setTextHeight(size + metrics.bottom);
        }
        return bitmap;
    }

    protected Paint getPaint() {
        if (cachedPaint != null) {
            return cachedPaint;
        }

        Paint paint = cachedPaint = new Paint();
        paint.setAntiAlias(true);
        TextStyle style = this.style;
        paint.setColor(Color.argb((int)(style.alpha * 255), (int)(style.red * 255), (int)(style.green * 255), (int)(style.blue * 255)));
        paint.setUnderlineText(style.underline);
        paint.setTypeface(style.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setStrikeThruText(style.strikeThrough);
        if (style.align == TextStyle.ALIGN_LEFT) {
        	paint.setTextAlign(Paint.Align.LEFT);
        } else if (style.align == TextStyle.ALIGN_RIGHT) {
        	paint.setTextAlign(Paint.Align.RIGHT);
        } else {
        	paint.setTextAlign(Paint.Align.CENTER);
        }

        if (style.italic) {
            paint.setTextSkewX(-.25f);
        }
        
        String text = this.text;
        paint.setTextSize(style.textSize);
        // SIZE_SHRINK lowers the size 1 px at a time until the text measures under the maxWidth
        // field. From 20, the smallest size checked is 6; if that still overflows, the loop exits
        // leaving the paint at 5.
        if (style.sizeMode == TextStyle.SIZE_SHRINK && text != null) {
            float fontSize;
            do {
                fontSize = paint.getTextSize();
                if (paint.measureText(text) < maxWidth) {
                    return paint;
                }
                paint.setTextSize(fontSize - 1);
            } while (fontSize > 6);
        }
        return paint;
    }
    
    /**
     * Uses the cached paint, so the result reflects any SIZE_SHRINK reduction and the ellipsized
     * text after createBitmap; returns 0 for null text.
     */
    public float getTextWidth() {
		Paint paint = getPaint();
		if (paint != null && text != null)
		{
			return paint.measureText(text);
		}
		else
		{
			return 0;
		}
	}

    private void setTextHeight(int h) {
        textHeight = h;
    }
}
