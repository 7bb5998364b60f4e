/*
 * Extends PaletListener with char-select mode, dictionary-page state and a word search request.
 */
package app.viewer.callback;

public interface DictionaryPaletListener extends PaletListener {
	public abstract boolean setCharSelectMode();
	public abstract boolean isCharSelect();
	public abstract boolean isDisableDictionaryPage();
	public abstract void requestSearch(String word);
}
