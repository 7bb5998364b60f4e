/*
 * Bookmark callbacks keyed by a movie id string; created and updated pass positions, type, URL and
 * page, and updated adds two boolean flags.
 */
package app.viewer.callback;

public interface BookmarkListener {
    public void onBookmarkCreated(String movieId, int startPosition, int endPosition, int callPosition, int movieType, String url, int pageNumber);
    public void onBookmarkAdded(String movieId);
    public void onBookmarkUpdated(String movieId, int startPosition, int endPosition, int callPosition, int movieType, String url, int pageNumber, boolean active, boolean hasTarget);
    public void onBookmarkCleared();
}
