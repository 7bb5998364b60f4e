/*
 * Text search control: starting and ending the palette and the search, cancelling by an int flag,
 * state checks, first, next and previous searches that return booleans, and returning to the start
 * position.
 */
package app.viewer.callback;

import app.viewer.error.ViewerException;

public interface SearchController {
    void showBookMarkIcon();

    void startSearchPalette() throws ViewerException;

    void endSearchPalette() throws ViewerException;

    void startSearch() throws ViewerException;

    void endSearch() throws ViewerException;

    boolean cancelSearch(int searchFlag);

    boolean isOnPageFinished();

    boolean isNowEffecting();

    /**
     * Each search direction has a one-argument overload beside a two-argument form that adds a
     * boolean.
     */
    boolean firstTextSearch(String query, boolean throughHighlight) throws ViewerException;

    boolean firstTextSearch(String query) throws ViewerException;

    boolean nextTextSearch(String query, boolean resetHighlight) throws ViewerException;

    boolean nextTextSearch(String query) throws ViewerException;

    boolean prevTextSearch(String query, boolean throughHighlight) throws ViewerException;

    boolean prevTextSearch(String query) throws ViewerException;

    void returnStartPos() throws ViewerException;
}
