/*
 * Holds a set of character-formatting attributes (size, pitches, margin, direction, ruby, colors,
 * column and flow-title settings) together with a bitmask, flag, that records which of them have
 * been set. Every setter except the four Ltx*DataInfo setters stores its value and then ORs its
 * CHAR_FLAG_ bit into flag, so getFlag tells a reader which attributes were given explicitly and
 * which still hold their defaults. Range-limited setters pass the value to
 * ArgumentCheck.getInstance() before storing it. setBaseFontSize should run before
 * setCharSizeIndex, because a non-positive size index falls back to the base size stored at that
 * moment.
 */
package jp.co.welrirel.android.xmdf;

public class FontInfo {


    /**
     * Each CHAR_FLAG_ constant is a single bit that the matching setter ORs into flag. The
     * declarations are not in bit order: line pitch is bit 2 and direction is bit 1.
     */
    public static final int CHAR_FLAG_SIZE               = 1 << 0;

    public static final int CHAR_FLAG_LINE_PITCH         = 1 << 2;

    public static final int CHAR_FLAG_DIR                = 1 << 1;

    public static final int CHAR_FLAG_RUBY               = 1 << 3;

    public static final int CHAR_FLAG_TEXT_RUBY_TYPE      = 1 << 4;

    public static final int CHAR_FLAG_BOLD               = 1 << 5;

    public static final int CHAR_FLAG_FIT                = 1 << 6;

    public static final int CHAR_FLAG_MOTITYPE           = 1 << 7;

    public static final int CHAR_FLAG_CHAR_PITCH         = 1 << 8;

    public static final int CHAR_FLAG_MARGIN             = 1 << 9;

    public static final int CHAR_FLAG_LINK_UNDERLINE     = 1 << 10;

    public static final int CHAR_FLAG_MAGNIFY            = 1 << 12;

    public static final int CHAR_FLAG_FONTNAME           = 1 << 13;

    public static final int CHAR_FLAG_HARDWARE_VIBRATION = 1 << 14;

    public static final int CHAR_FLAG_FG_COLOR           = 1 << 15;

    public static final int CHAR_FLAG_BG_COLOR           = 1 << 16;

    public static final int CHAR_FLAG_LK_COLOR           = 1 << 17;

    public static final int CHAR_FLAG_BACKLIGHT          = 1 << 18;

    public static final int CHAR_FLAG_TELOP_RATE         = 1 << 19;

    public static final int CHAR_FLAG_DISP_TITLE         = 1 << 20;

    /**
     * Bits 11, 21, 24 and 25 are not assigned here, so those positions in flag stay clear.
     */
    public static final int CHAR_FLAG_KINTOUWARITUKE_FLAG = 1 << 22;

    /**
     * Both setColumnSetting and setColumnCenterSpread raise this one bit, so flag alone cannot
     * show which of the two was called.
     */
    public static final int CHAR_FLAG_COLUMN             = 1 << 23;

    public static final int CHAR_FLAG_BASE_FONT_SIZE     = 1 << 26;

    public static final int CHAR_FLAG_HFIT               = 1 << 27;


    /**
     * Both this and AUTO_COLUMN_SET are 65535. setColumnSetting does not range-check, so any int
     * value is stored.
     */
    public static final int COLUMN_SETTING_AUTO          = 65535;

    public static final int AUTO_COLUMN_SET          = 65535;
    
    public static final int COLIMN_SETTING_NON         = 0;


    /**
     * Zero is the value that setCharSizeIndex treats as "no size given", and it is the initial
     * value of mBaseFontSize.
     */
    public static final int DEFAULT_NO_FONTSIZE         = 0x0000;

    public static final int FONT_SIZE_MIN                = 0;

    public static final int FONT_SIZE_MAX                = 255;

    /**
     * Serves as the initial flow-title font size and as the last-resort size index in
     * setCharSizeIndex when neither the argument nor the base font size is usable.
     */
    private static final int DEFAULT_DISP_FLOW_TITLE_FONTSIZE = 8;


    public static final int LINE_PITCH_MIN               = 0;

    public static final int LINE_PITCH_MAX               = 5;

    public static final int LINEPITCH_MIDDLE_INDEX       = 0;

    public static final int LINEPITCH_BASERATE_INDEX1    = 130;

    public static final int LINEPITCH_FONTRATEINDEX1     = 250;

    public static final int LINEPITCH_MIN_RATE           = 50;

    public static final int LINEPITCH_MAX_RATE           = 100;

    public static final int LINEPITCH_MIN_RATE_PREVIEW   = 25;

    public static final int LINEPITCH_MAX_RATE_PREVIEW   = 25;


    public static final int TEXT_RUBY_TYPE_KAKKO = 1;
    public static final int TEXT_RUBY_TYPE_AOZORA = 2;
    public static final int TEXT_RUBY_TYPE_NONE = 0;


    public static final int CHAR_PITCH_MIN                      = 0;

    public static final int CHAR_PITCH_MAX                      = 5;

    public static final int CHARPITCH_INDEX1                     = 0;

    public static final int CHARPITCH_MIDDLE_INDEX               = 0;


    public static final int MARGIN_MIN                  = 0;

    public static final int MARGIN_MAX                  = 4;

    static public final int MARGIN_INDEX1         = 7;

    public static final int MARGIN_MIDDLE_INDEX         = 0;


    public static final    int MAGNIFY_RATE_MIN                 = 100;

    public static final    int MAGNIFY_RATE_MAX                 = 200;


    public static final int DISP_FLOWTITLE_OFF = 0;

    /**
     * These are the expected values for setDispFlowTitleFlag, but that setter stores its argument
     * without checking it against them.
     */
    public static final int DISP_FLOWTITLE_LEFT = 1;

    public static final int DISP_FLOWTITLE_RIGHT = 2;

    public static final int DISP_FLOWTITLE_AUTO  = 3;


    private boolean hfit_flag = false;

    /**
     * Size index kept as a signed byte, so only values 1 to 127 can be held as positive sizes.
     */
    private byte size;

    /**
     * This object and the other three Ltx*DataInfo references are plain references with no flag
     * bit. They stay null until their setters run.
     */
    private LtxFontSizeDataInfo fontSizeData;
    
    private boolean dir_flag;

    private int line_pitch;

    private int char_pitch;

    private LtxCharPitchDataInfo charPitchData;
    
    private boolean ruby_flag;

    private byte text_ruby_type;


    private boolean bold_flag;

    private boolean fit_flag;

    private boolean motitype_flag;

    private int margin;

    private LtxMarginDataInfo marginData;

    private boolean link_underline_flag;

    private long magnify_rate;

    private boolean hardware_vibration_flag;

    private int fgcolor;

    private int bgcolor;

    private int link_fgcolor;

    /**
     * Starts as an empty string rather than null. setFontName replaces it with whatever reference
     * it is given.
     */
    private String fontName = "";

    private LtxLinePitchDataInfo linePitchData;

    private boolean backlight_blink_flag;

    private long telop_rate;

    private int diaplayFlowTitleFlag = DISP_FLOWTITLE_OFF;

    /**
     * Accumulates CHAR_FLAG_ bits through OR only. No method here clears a bit, so once an
     * attribute is marked as set it stays marked for the life of the object.
     */
    private long flag;

    private int columnSetting;
    
    private boolean columnCenterSpread = false;

    /**
     * Zero means no base size is available, which makes setCharSizeIndex fall back to
     * DEFAULT_DISP_FLOW_TITLE_FONTSIZE.
     */
    private int mBaseFontSize = 0;

    private boolean kintouWarituke_flag = false;

    private int mDispFlowTitleFontSize = DEFAULT_DISP_FLOW_TITLE_FONTSIZE;

    public int getBackgroundColor() {
        return bgcolor;
    }

    public boolean getBacklightBlinkFlag() {
        return backlight_blink_flag;
    }

    public int getBaseFontSize() {
        return mBaseFontSize;
    }

    public boolean getBoldFlag() {
        return bold_flag;
    }

    public int getCharPitch() {
        return char_pitch;
    }

    public byte getCharSizeIndex() {
            return size;
    }

    public boolean getColumnCenterSpread() {
        return columnCenterSpread;
    }

    public int getColumnSetting() {
        return columnSetting;
    }

    public boolean getDirection() {
        return dir_flag;
    }

    public int getDispFlowTitleFlag() {
        return diaplayFlowTitleFlag;
    }

    public int getDispFlowTitleFontSize() {
        return mDispFlowTitleFontSize;
    }

    public boolean getFitFlag() {
        return fit_flag;
    }

    /**
     * Callers test individual CHAR_FLAG_ bits against this mask to tell explicit settings from
     * default field values.
     */
    public long getFlag() {
        return flag;
    }

    public String getFontName() {
        return fontName;
    }

    public int getForegroundColor() {
        return fgcolor;
    }

    public boolean getHFitFlag() {
        return hfit_flag;
    }

    public boolean getHardwareVibrationFlag() {
        return hardware_vibration_flag;
    }

    public boolean getKintouWaritukeFlag() {
        return kintouWarituke_flag;
    }

    public int getLinePitch() {
        return line_pitch;
    }

    public int getLinkColor() {
        return link_fgcolor;
    }

    public boolean getLinkUnderLineFlag() {
        return link_underline_flag;
    }

    public LtxCharPitchDataInfo getLtxCharPitchDataInfo() {
            return charPitchData;
    }

    public LtxFontSizeDataInfo getLtxFontSizeDataInfo() {
            return fontSizeData;
    }

    public LtxLinePitchDataInfo getLtxLinePitchDataInfo() {
            return linePitchData;
    }

    public LtxMarginDataInfo getLtxMarginDataInfo() {
            return marginData;
    }

    public long getMagnifyRate() {
        return magnify_rate;
    }

    public int getMargin() {
        return margin;
    }

    public boolean getMotiTypeFlag() {
        return motitype_flag;
    }

    public boolean getRubyFlag() {
        return ruby_flag;
    }

    public long getTelopRate() {
        return telop_rate;
    }

    public byte getTextRubyFlag() {
        return text_ruby_type;
    }

    public void setBackgroundColor(int val){
        bgcolor = val;
        flag  |= CHAR_FLAG_BG_COLOR;
    }

    public void setBacklightBlinkFlag(boolean val){
        backlight_blink_flag = val;
        flag  |= CHAR_FLAG_BACKLIGHT;
    }

    public void setBaseFontSize(int val){
        // The value is passed to ArgumentCheck with the 0 to 255 bounds before it is stored and
        // before the flag bit is set.
        ArgumentCheck.getInstance().check(FONT_SIZE_MIN, FONT_SIZE_MAX, val);

        mBaseFontSize = val;
        flag  |= CHAR_FLAG_BASE_FONT_SIZE;
    }

    public void setBoldFlag(boolean val){
        bold_flag = val;
        flag  |= CHAR_FLAG_BOLD;
    }

    public void setCharPitch(int val) {
        ArgumentCheck.getInstance().check(CHAR_PITCH_MIN, CHAR_PITCH_MAX, val);
        char_pitch = val;
        flag  |= CHAR_FLAG_CHAR_PITCH;
    }

    /**
     * Resolves the size in three steps. A positive argument is kept. A zero or negative argument
     * takes the base font size when its byte cast is positive, and otherwise takes 8. For example,
     * val 0 with base 12 stores 12, and val -1 with base 0 stores 8.
     */
    public void setCharSizeIndex(byte val) {
    	// A non-positive size falls back to the base font size, or to the default size
    	if( val <= 0){
    		// The cast wraps base sizes above 127 to negative bytes. For example, a base of 200
    		// becomes -56, so this test fails and the size falls through to 8.
    		if(((byte)mBaseFontSize)  > 0){
    			val = (byte)mBaseFontSize;
    		}else{
    			val = (byte)DEFAULT_DISP_FLOW_TITLE_FONTSIZE;
    		}
    	}

    	// The byte is widened to short for the range call. After the fallback above, val is at
    	// least 1 here.
    	ArgumentCheck.getInstance().check(FONT_SIZE_MIN, FONT_SIZE_MAX, (short)val);
    		size = val;
    		flag  |= CHAR_FLAG_SIZE;
    }

    public void setColumnCenterSpread(boolean val){
        columnCenterSpread = val;
        flag  |= FontInfo.CHAR_FLAG_COLUMN;
    }

    /**
     * Stored with no range check. Both COLUMN_SETTING_AUTO and COLIMN_SETTING_NON pass through
     * unchanged.
     */
    public void setColumnSetting(int val) {
        columnSetting = val;
        flag  |= FontInfo.CHAR_FLAG_COLUMN;
    }

    public void setDirection(boolean val){
        dir_flag = val;
        flag  |= CHAR_FLAG_DIR;
    }

    public void setDispFlowTitleFlag(int val)
    {
        diaplayFlowTitleFlag = val;
        flag  |= CHAR_FLAG_DISP_TITLE;
    }

    /**
     * Shares CHAR_FLAG_DISP_TITLE with setDispFlowTitleFlag. The size is passed through
     * ArgumentCheck with the 0 to 255 bounds first.
     */
    public void setDispFlowTitleFontSize(int size) {
        ArgumentCheck.getInstance().check(FONT_SIZE_MIN, FONT_SIZE_MAX, size);
        mDispFlowTitleFontSize = size;
        flag |= FontInfo.CHAR_FLAG_DISP_TITLE;
    }

    public void setFitFlag(boolean val){
        fit_flag = val;
        flag  |= CHAR_FLAG_FIT;
    }

    /**
     * Stores the given reference as is and marks the font name as set, whatever value is passed.
     */
    public void setFontName(String val) {

            fontName = val;

            flag  |= CHAR_FLAG_FONTNAME;
    }

    public void setForegroundColor(int val){
        fgcolor = val;
        flag  |= CHAR_FLAG_FG_COLOR;
    }

    public void setHFitFlag(boolean hfit) {
        hfit_flag = hfit;
        flag |= CHAR_FLAG_HFIT;
    }

    public void setHardwareVibrationFlag(boolean val){
        hardware_vibration_flag = val;
        flag  |= CHAR_FLAG_HARDWARE_VIBRATION;
    }

    public void setKintouWaritukeFlag(boolean kintouWarituke) {
        kintouWarituke_flag = kintouWarituke;
        flag |= CHAR_FLAG_KINTOUWARITUKE_FLAG;
    }

    public void setLinePitch(int val){
        // Line pitch indexes are passed through ArgumentCheck with bounds 0 to 5.
        ArgumentCheck.getInstance().check(LINE_PITCH_MIN, LINE_PITCH_MAX, val);
        line_pitch = val;
        flag  |= CHAR_FLAG_LINE_PITCH;
    }

    public void setLinkColor(int val){
        link_fgcolor = val;
        flag  |= CHAR_FLAG_LK_COLOR;
    }

    public void setLinkUnderLineFlag(boolean val){
        link_underline_flag = val;
        flag  |= CHAR_FLAG_LINK_UNDERLINE;
    }
        
    /**
     * Only stores the reference; getFlag does not change, so callers must check
     * getLtxCharPitchDataInfo for null themselves.
     */
    public void setLtxCharPitchDataInfo(LtxCharPitchDataInfo info){
        charPitchData = info;
    }

    public void setLtxFontSizeDataInfo(LtxFontSizeDataInfo info){
        fontSizeData = info;
    }

    public void setLtxLinePitchDataInfo(LtxLinePitchDataInfo info){
        linePitchData = info;
    }

    public void setLtxMarginDataInfo(LtxMarginDataInfo info){
        marginData = info;
    }

    public void setMagnifyRate(long val){
            // Both bounds are cast to long so the long form of check is used; the accepted rates
            // run from 100 to 200.
            ArgumentCheck.getInstance().check((long) MAGNIFY_RATE_MIN, (long) MAGNIFY_RATE_MAX, val);
            magnify_rate = val;
            flag  |= CHAR_FLAG_MAGNIFY;
    }

    public void setMargin(int val){
        // Margin indexes are passed through ArgumentCheck with bounds 0 to 4.
        ArgumentCheck.getInstance().check(MARGIN_MIN, MARGIN_MAX, val);
        margin = val;
        flag  |= CHAR_FLAG_MARGIN;
    }

    public void setMotiTypeFlag(boolean val){
        motitype_flag = val;
        flag  |= CHAR_FLAG_MOTITYPE;
    }

    public void setRubyFlag(boolean val){
        ruby_flag = val;
        flag  |= CHAR_FLAG_RUBY;
    }

    /**
     * Stored without any range check, unlike the magnify rate.
     */
    public void setTelopRate(long val){
        telop_rate = val;
        flag  |= FontInfo.CHAR_FLAG_TELOP_RATE;
    }

    /**
     * The ruby type is checked against an explicit list of allowed values rather than a range.
     */
    public void setTextRubyFlag(byte val){
            
        // The allowed types are 0 (none), 1 and 2. The byte argument is widened to int when it is
        // compared with this list.
        int[] flaglist = {TEXT_RUBY_TYPE_NONE, TEXT_RUBY_TYPE_KAKKO, TEXT_RUBY_TYPE_AOZORA};


            ArgumentCheck.getInstance().checkdefineFlag(val, flaglist);
        text_ruby_type = val;
        flag  |= CHAR_FLAG_TEXT_RUBY_TYPE;
    }
}
