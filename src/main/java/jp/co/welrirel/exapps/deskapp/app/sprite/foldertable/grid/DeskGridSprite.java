package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid;

import android.content.Context;

import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;

/**
 * The grid of books on a folder shelf: the books of the shelf's folder model laid out by a
 * DeskListViewLayout. FolderTableSprite2 holds one beside its FolderSprite.
 */
public class DeskGridSprite extends BasicSprite {
    /** Events of the grid's items. */
    public interface GridItemListener {
    }

    /** Events of the grid's tab panel. */
    public interface TabListener {
    }

    private final FolderTableSprite model;
    private final DeskDrawResources resources;
    private final DeskListViewLayout layout;
    private final GridItemFactory itemSet;

    public DeskGridSprite(Context context, RenderTarget renderTarget, DisplayFrame parent, FolderTableSprite model,
            DeskDrawResources resources, DeskListViewLayout layout) {
        super(context, renderTarget, parent);
        this.model = model;
        this.resources = resources;
        this.layout = layout;
        this.itemSet = new GridItemFactory();
    }

    public GridItemFactory getItemSet() {
        return itemSet;
    }

    public DeskListViewLayout getLayout() {
        return layout;
    }
}
