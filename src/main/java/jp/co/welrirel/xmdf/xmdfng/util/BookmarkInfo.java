/*
 * Holds one bookmark's fields as plain get/set state, plus an optional media position record
 * carried in currentPosition after a '+'. buildBookmarkString produces such a '+'-prefixed suffix
 * of seven colon-separated fields. getMovieInfo parses lazily: it splits currentPosition at its
 * first '+', keeps the head in currentPosition and turns the tail into a nested BookmarkPosition.
 * Because that split rewrites currentPosition, getCurrentPosition returns the full text before the
 * first getMovieInfo call and only the head afterwards. dump logs the core fields for debugging.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import app.log.Logger;

public class BookmarkInfo {
    private int kind;
    private int viewId;
    private int flowIndex;
    private int startOffset;
    private int endOffset;
    private int position;
    private String pageNumber;
    /**
     * Position text; anything after its first '+' is the movie record that parseMovieInfo strips
     * off into movieInfo.
     */
    private String currentPosition;
    private int bookmarkColor;
    private int color;
    private String markString;
    /**
     * Filled lazily from currentPosition; stays null while currentPosition is null, holds no '+',
     * or its tail fails to parse.
     */
    private BookmarkPosition movieInfo;
    private String contentId;
    /**
     * '+' separates the position head from the movie record; ':' separates that record's seven
     * fields.
     */
    private static final String PLUS_SEPARATOR = "+";
    private static final String COLON_SEPARATOR = ":";
    /**
     * DEFAULT_ZERO and KIND_ONE are the first two fields buildBookmarkString writes, and the
     * values isModeZero and isModeOne test, so a built record parses as type 0, mode 1 and reports
     * isModeOne() true.
     */
    private static final int DEFAULT_ZERO = 0;
    private static final int DEFAULT_ZERO_ALT = 0;
    private static final int KIND_ONE = 1;
    private boolean lastOpenFlag = false;

    public void setStartOffset(int start_offset) {
        this.startOffset = start_offset;
    }
    public void setViewId(int view_id) {
        this.viewId = view_id;
    }
    /**
     * @return bookmarkColor
     */
    public int getBookmarkColor() {
        return bookmarkColor;
    }
    /**
     * @return color
     */
    public int getColor() {
        return color;
    }
    /**
     * @return contentId
     */
    public String getContentId() {
        return contentId;
    }
    /**
     * @return currentPosition
     */
    public String getCurrentPosition() {
        return currentPosition;
    }
    /**
     * @return endOffset
     */
    public int getEndOffset() {
        return endOffset;
    }
    /**
     * @return flowIndex
     */
    public int getFlowIndex() {
        return flowIndex;
    }
    /**
     * @return kind
     */
    public int getKind() {
        return kind;
    }
    /**
     * @return lastOpenFlag
     */
    public boolean isLastOpen() {
        return lastOpenFlag;
    }
    /**
     * @return markString
     */
    public String getMarkString() {
        return markString;
    }
    /**
     * @return movieInfo
     */
    public BookmarkPosition getMovieInfo() {
        // While movieInfo is null, each call re-runs parseMovieInfo, which does nothing once
        // currentPosition holds no '+'.
        if (movieInfo == null) {
            parseMovieInfo();
        }
        return movieInfo;
    }
    /**
     * @return pageNumber
     */
    public String getPageNumber() {
        return pageNumber;
    }
    /**
     * @return position
     */
    public int getPosition() {
        return position;
    }
    /**
     * @return start_offset
     */
    public int getStartOffset() {
        return startOffset;
    }
    /**
     * @return view_id
     */
    public int getViewId() {
        return viewId;
    }
    /**
     * Splits at the first '+': for "P+0:1:a.mp4:true:false:120:2" currentPosition becomes "P" and
     * movieInfo gets type 0, mode 1, path a.mp4, enabled true, image false, offset 120, index 2.
     */
    public void parseMovieInfo() {

        // No position text means no movie record; movieInfo stays null.
        if (currentPosition == null) {
            return;
        }

        int index = currentPosition.indexOf(PLUS_SEPARATOR);
        if (index == -1) {
            return;
        }

        try {
            String info = currentPosition.substring(index + 1);
            // currentPosition is cut before BookmarkPosition is built, so if that constructor
            // throws, the tail is gone and movieInfo stays null for good.
            currentPosition = currentPosition.substring(0, index);
            // parseInt inside the constructor throws NumberFormatException when a numeric field of
            // a seven-field tail isn't an integer; it is caught below and ignored.
            movieInfo = new BookmarkPosition(info);
        } catch (NumberFormatException e) {
            // do nothing
        } catch (ArrayIndexOutOfBoundsException e) {
            // do nothing
        }

    }

    /**
     * @param bookmarkColor
     *            セットする bookmarkColor
     */
    public void setBookmarkColor(int bookmarkColor) {
        this.bookmarkColor = bookmarkColor;
    }

    /**
     * @param color
     *            セットする color
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * @param contentId
     *            セットする contentId
     */
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * @param currentPosition
     *            セットする currentPosition
     */
    public void setCurrentPosition(String currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * @param endOffset
     *            セットする endOffset
     */
    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    /**
     * @param flowIndex
     *            セットする flowIndex
     */
    public void setFlowIndex(int flowIndex) {
        this.flowIndex = flowIndex;
    }

    /**
     * @param kind
     *            セットする kind
     */
    public void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * @param lastOpen
     *            セットする lastOpenFlag
     */
    public void setLastOpen(boolean lastOpen) {
        this.lastOpenFlag = lastOpen;
    }

    /**
     * @param markString
     *            セットする markString
     */
    public void setMarkString(String markString) {
        this.markString = markString;
    }

    /**
     * @param pageNumber
     *            セットする pageNumber
     */
    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * @param position
     *            セットする position
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /** Character offset in the page, x and y on it, and whether the mark is the page's top. */
    private int charOffset;
    private int posX;
    private int posY;
    private boolean pageTop;

    public void setCharOffset(int charOffset) {
        this.charOffset = charOffset;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public void setPageTop(boolean pageTop) {
        this.pageTop = pageTop;
    }

    /**
     * Accepts null, and reads the movieInfo field directly, so it logs null until getMovieInfo has
     * parsed and never triggers parsing itself.
     */
    public static void dump(BookmarkInfo bookmark) {
        if (bookmark == null) {
            Logger.logInfo("BookmarkInfo", "bookmark is null !!!!!");
        } else {
            Logger.logInfo("BookmarkInfo", "kind = " + bookmark.kind);
            Logger.logInfo("BookmarkInfo", "view_id = " + bookmark.viewId);
            Logger.logInfo("BookmarkInfo", "flow_index = " + bookmark.flowIndex);
            Logger.logInfo("BookmarkInfo", "start_offset = " + bookmark.startOffset);
            Logger.logInfo("BookmarkInfo", "end_offset = " + bookmark.endOffset);
            Logger.logInfo("BookmarkInfo", "position = " + bookmark.position);
            Logger.logInfo("BookmarkInfo", "page_number = " + bookmark.pageNumber);
            Logger.logInfo("BookmarkInfo", "currentposition = " + bookmark.currentPosition);
            Logger.logInfo("BookmarkInfo", "bookmark_color = " + bookmark.bookmarkColor);
            Logger.logInfo("BookmarkInfo", "color = " + bookmark.color);
            Logger.logInfo("BookmarkInfo", "markString = " + bookmark.markString);
            Logger.logInfo("BookmarkInfo", "lastOpenFlag = " + bookmark.lastOpenFlag);
            Logger.logInfo("BookmarkInfo", "movieInfo = " + bookmark.movieInfo);
            Logger.logInfo("BookmarkInfo", "content_id = " + bookmark.contentId);
        }
    }
    /***
     * ブックマーク情報生成
     */
    public static String buildBookmarkString(String fileName,boolean isPlay,
                                             boolean isImage,int pos,int filType){


        StringBuilder builder = new StringBuilder();
        // Example: ("a.mp4", true, false, 120, 2) gives "+0:1:a.mp4:true:false:120:2"; pos comes
        // back from getOffset and filType from getIndex. A fileName containing ':' yields more
        // than seven fields, which the parser treats as malformed.
        builder.append(PLUS_SEPARATOR).append(DEFAULT_ZERO)
                .append(COLON_SEPARATOR).append(KIND_ONE)
                .append(COLON_SEPARATOR).append(fileName)
                .append(COLON_SEPARATOR).append(isPlay)
                .append(COLON_SEPARATOR).append(isImage)
                .append(COLON_SEPARATOR).append(pos)
                .append(COLON_SEPARATOR).append(filType);
        return builder.toString();

    }
    /**
     * Parsed form of the text after '+'; its fields are set only in the constructor.
     */
    public static class BookmarkPosition {
        /**
         * Marks the index of a malformed record and its mode.
         */
        public static final int NONE = -1;

        private String rawText;
        private String path;
        private int mode;
        private int type;
        /**
         * Starts at NONE so a malformed record reports index -1, while type and offset stay 0.
         */
        private int index = NONE;
        private boolean enabledFlag;
        private boolean imageFlag;
        private int offset;
        private boolean malformed;

        public BookmarkPosition(String text) {
            // The '+' is put back so toString returns exactly the suffix that followed the
            // position head.
            rawText = PLUS_SEPARATOR + text;
            // String.split drops trailing empty strings, so "0:1:a:true:false:5:" gives six items
            // and falls into the malformed branch.
            String[] items = text.split(COLON_SEPARATOR);
            if (items.length == 7) {
                type = Integer.parseInt(items[0]);
                mode = Integer.parseInt(items[1]);
                path = items[2];
                // Only the exact, case-sensitive text "true" yields true; "TRUE" or "1" yield
                // false.
                enabledFlag = (items[3].compareTo("true") == 0 ? true : false);
                imageFlag = (items[4].compareTo("true") == 0 ? true : false);
                offset = Integer.parseInt(items[5]);
                index = Integer.parseInt(items[6]);
                malformed = false;
            } else {
                // The whole text is kept as path, and mode NONE makes both isModeZero and
                // isModeOne return false.
                path = text;
                mode = NONE;
                malformed = true;
            }
        }

        public String getPath() {
            return path;
        }

        public int getIndex() {
            return index;
        }

        public int getType() {
            return type;
        }

        public int getOffset() {
            return offset;
        }

        public boolean isMalformed() {
            return malformed;
        }

        public boolean isImage() {
            return imageFlag;
        }

        /**
         * Compared with the same constants buildBookmarkString writes into the mode slot.
         */
        public boolean isModeZero() {
            return (mode == DEFAULT_ZERO);
        }

        public boolean isModeOne() {
            return (mode == KIND_ONE);
        }

        public boolean isEnabled() {
            return enabledFlag;
        }

        @Override
        public String toString() {
            return rawText;
        }
    }
}
