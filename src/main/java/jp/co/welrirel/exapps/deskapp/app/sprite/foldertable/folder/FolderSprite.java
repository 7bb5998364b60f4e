package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.folder;

import android.content.Context;

import jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.FolderTableSprite;
import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskDrawResources;
import jp.co.welrirel.lib.display.DisplayFrame;
import jp.co.welrirel.lib.display.RenderTarget;

/**
 * The folders of a folder shelf, laid out by a FolderEntrySprite. FolderTableSprite2 holds one
 * beside its DeskGridSprite; opening a folder shows its books in the grid.
 */
public class FolderSprite extends BasicSprite {
    /** Open and close events of the folders. */
    public interface FolderEventListener {
    }

    /** Events of the folder's tab panel. */
    public interface TabPanelCallback {
    }

    private final FolderTableSprite model;
    private final DeskDrawResources resources;
    private final FolderEntrySprite layout;
    private final FolderGrid itemSet;

    public FolderSprite(Context context, RenderTarget renderTarget, DisplayFrame parent, FolderTableSprite model,
            DeskDrawResources resources, FolderEntrySprite layout) {
        super(context, renderTarget, parent);
        this.model = model;
        this.resources = resources;
        this.layout = layout;
        this.itemSet = new FolderGrid();
    }

    public FolderGrid getItemSet() {
        return itemSet;
    }

    public FolderEntrySprite getLayout() {
        return layout;
    }
}
