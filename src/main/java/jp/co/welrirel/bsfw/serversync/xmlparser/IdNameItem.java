/*
 * Holds an id, a name and its reading. The constructor is package-private, so only the xmlparser
 * package creates items; subclasses can reach the protected fields.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

/**
 * An item that has an id, a name and the name's reading (kana), as the book info XML gives them
 * for authors, series, publishers and the like.
 */
public class IdNameItem {

	protected String id;
	protected String name;
	protected String nameKana;

	IdNameItem(String id, String name, String nameKana) {
		this.id = id;
		this.name = name;
		this.nameKana = nameKana;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNameKana() {
		return nameKana;
	}
}
