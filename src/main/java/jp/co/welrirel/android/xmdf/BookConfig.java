package jp.co.welrirel.android.xmdf;

/** Class with a xmdf book configuration information. */
public class BookConfig {
    /**
     * Feature flags for a book, all false until set. The fields are public, so they can be written
     * directly; the getters only read them.
     */
    public boolean indexAvailable = false;
    public boolean bookInfoAvailable = false;
    public boolean historyBackwardAvailable = false;
    public boolean historyForwardAvailable = false;
    public boolean topOfBookAvailable = false;
    public boolean endOfBookAvailable = false;
    public boolean directionAvailable = false;
    public boolean rubyAvailable = false;
    public boolean fontSizeAvailable = false;
    public boolean fontBoldAvailable = false;
    public boolean fontNameAvailable = false;
    public boolean fitAvailable = false;
    public boolean linkUnderLAvailable = false;
    public boolean fgColorAvailable = false;
    public boolean bgColorAvailable = false;
    public boolean lkColorAvailable = false;
    public boolean comicPageViewAvailable = false;
    public boolean comicFreeViewAvailable = false;
    public boolean comicZoomAvailable = false;
    public boolean dictBookMarkAvailable = false;
    public boolean wordBookAvailable = false;
    public boolean sJumpAvailable = false;
    public boolean columnAvailable = false;
    public boolean searchAllAvailable = false;
    public boolean marginAvailable = false;
    public boolean linePitchAvailable = false;
    public boolean charPitchAvailable = false;
    public boolean magnificationAvailable = false;
    public boolean hfitAvailable = false;
    public boolean callTextAvailable = false;

    /** Constructor */
    public BookConfig() {
    }

    /**
     * @return BackGroundColor change Available (true = available)
     */
    public boolean isBgColorAvailable() {
        return bgColorAvailable;
    }

    /**
     * @return BookInfo Show Available (true = available)
     */
    public boolean isBookInfoAvailable() {
        return bookInfoAvailable;
    }

    /**
     * @return CallText Available (true = available)
     */
    public boolean isCallTextAvailable() {
        return callTextAvailable;
    }

    /**
     * @return CharPitch change Available (true = available)
     */
    public boolean isCharPitchAvailable() {
        return charPitchAvailable;
    }

    /**
     * @return Column change Available (true = available)
     */
    public boolean isColumnAvailable() {
        return columnAvailable;
    }

    /**
     * @return Comic Free View Available (true = available)
     */
    public boolean isComicFreeViewAvailable() {
        return comicFreeViewAvailable;
    }

    /**
     * @return Comic Page View Available (true = available)
     */
    public boolean isComicPageViewAvailable() {
        return comicPageViewAvailable;
    }

    /**
     * @return Comic Zoom Change Available (true = available)
     */
    public boolean isComicZoomAvailable() {
        return comicZoomAvailable;
    }

    /**
     * Returns whether dictionary bookmarks are available (true = available).
     */
    public boolean isDictBookMarkAvailable() {
        return dictBookMarkAvailable;
    }

    /**
     * @return Direction Change Available (true = available)
     */
    public boolean isDirectionAvailable() {
        return directionAvailable;
    }

    /**
     * @return Show Book End Page Available (true = available)
     */
    public boolean isEndOfBookAvailable() {
        return endOfBookAvailable;
    }

    /**
     * @return ForeColor change Available (true = available)
     */
    public boolean isFgColorAvailable() {
        return fgColorAvailable;
    }

    /**
     * @return Fit Change Available (true = available)
     */
    public boolean isFitAvailable() {
        return fitAvailable;
    }

    /**
     * @return FontBold change Available (true = available)
     */
    public boolean isFontBoldAvailable() {
        return fontBoldAvailable;
    }

    /**
     * @return FontFace change Available (true = available)
     */
    public boolean isFontNameAvailable() {
        return fontNameAvailable;
    }

    /**
     * @return FontSize Change Available (true = available)
     */
    public boolean isFontSizeAvailable() {
        return fontSizeAvailable;
    }

    /**
     * @return Hfit Available (true = available)
     */
    public boolean isHfitAvailable() {
        return hfitAvailable;
    }

    /**
     * @return History Backward Available (true = available)
     */
    public boolean isHistoryBackwardAvailable() {
        return historyBackwardAvailable;
    }

    /**
     * @return History Forward Available (true = available)
     */
    public boolean isHistoryForwardAvailable() {
        return historyForwardAvailable;
    }

    /**
     * @return Index Available (true = available)
     */
    public boolean isIndexAvailable() {
        return indexAvailable;
    }

    /**
     * @return LinePitch change Available (true = available)
     */
    public boolean isLinePitchAvailable() {
        return linePitchAvailable;
    }

    /**
     * @return LinkUnderLine Available (true = available)
     */
    public boolean isLinkUnderLAvailable() {
        return linkUnderLAvailable;
    }

    /**
     * @return LinkColor Available (true = available)
     */
    public boolean isLkColorAvailable() {
        return lkColorAvailable;
    }

    /**
     * @return Magnification Available (true = setting available)
     */
    public boolean isMagnificationAvailable() {
        return magnificationAvailable;
    }

    /**
     * @return Margin change Available (true = available)
     */
    public boolean isMarginAvailable() {
        return marginAvailable;
    }

    /**
     * @return Ruby Available (true = available)
     */
    public boolean isRubyAvailable() {
        return rubyAvailable;
    }

    /**
     * Returns the sJumpAvailable flag (true = available).
     */
    public boolean isSJumpAvailable() {
        return sJumpAvailable;
    }

    /**
     * @return Search All Available (true = available)
     */
    public boolean isSearchAllAvailable() {
        return searchAllAvailable;
    }

    /**
     * @return Show Book Head Page Available (true = available)
     */
    public boolean isTopOfBookAvailable() {
        return topOfBookAvailable;
    }

    /**
     * Returns whether the word book is available (true = available).
     */
    public boolean isWordBookAvailable() {
        return wordBookAvailable;
    }
}
