package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid;

/**
 * The item set of a DeskGridSprite: the sprites of the grid's books, by index.
 */
public class GridItemFactory {
}
