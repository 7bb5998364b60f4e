package jp.co.welrirel.exapps.deskapp.app.sprite.magazine.titlegrid;

import java.util.ArrayList;

import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataLoader;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataSet;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineDisplayItem;
import jp.co.welrirel.exapps.deskapp.app.sprite.magazine.MagazineSprite;
import jp.co.welrirel.exapps.deskapp.engine.sprite.magazine.titlegrid.SpriteGrid;
import app.magazine.MagazineItem;

public class TitleGridDataSource extends SpriteGrid {
    private MagazineSprite magazine;
    public TitleGridDataSource(MagazineSprite magazine) {
        super();
        this.magazine = magazine;
    }

    /**
     * プールから表示アイテムを取得し、無ければ新しく作成する。
     * @return データを設定した表示アイテム
     */
    private MagazineDisplayItem obtainDisplayItem(DataItem dataItem) {
        MagazineDisplayItem item = (MagazineDisplayItem) pool.take();
        if(item != null) {
            item.rebind(dataItem);
        } else {
            item = new MagazineDisplayItem(dataItem);
        }
        return item;
    }


    /**
     * 全アイテムの数を取得する
     * @return 全アイテムの数
     */
    public int getItemCount() {
        final DataSet items = magazine.getStore().getDataSet(DataLoader.SET_SUBSCRIPT_OPEN);
        return items != null ? items.getItemCount() : 0;
    }

    /**
     * 指定インデックスのアイテムを取得する
     * @param index インデックス
     * @return 指定したインデックスのアイテム
     */
    public MagazineDisplayItem getItemAt(int index) {
        int startIndex = getScrollRange().getFirst() ;
        int relativeIndex = index - startIndex;
        if( relativeIndex < 0 || index > getScrollRange().getLast()) {
            return null;
        }
        else {
            return obtainSprite(relativeIndex);
        }
    }

    public boolean isItemSelected(int index) {
        int startIndex = getScrollRange().getFirst() ;
        int lastIndex = getScrollRange().getLast() ;
        if( index < startIndex || index > lastIndex ) {
            return false;
        }
        else {
            MagazineDisplayItem item = obtainSprite(index);
            if(item != null) {
                DataItem dataItem = item.dataItem;
                if(dataItem != null) {
                    return dataItem.loaded;
                }
            }
        }
        return false;
    }


    /**
     * Magazineのリストを更新する
     *
     */
    public void refreshItems()
    {
        // リスト更新
        final DataSet dataSet = magazine.getStore().getDataSet(DataLoader.SET_SUBSCRIPT_OPEN);
        ArrayList<DataItem> newList = dataSet != null ? dataSet.getItems() : new ArrayList<DataItem>();

        int capacity = Math.max(1000, newList.size());
        MagazineItem[] newItems = new MagazineItem[capacity];
        MagazineDisplayItem oldMatch;
        int newIndex;
        int listSize = newList.size();
        MagazineItem[] oldItems = sprites;
        int oldItemSize = oldItems.length;
        for(newIndex = 0; newIndex < listSize; newIndex ++) {
            DataItem dataItem = newList.get(newIndex);
            oldMatch = null;
            for(int oldIndex = 0; oldIndex < oldItemSize; oldIndex++) {
                if( oldItems[oldIndex] == null){
                    // 空きに達したら検索を終える
                    break;
                }
                // bookKeyを持っていない場合はdataItemとのマッチングは行わない
                MagazineDisplayItem display = (MagazineDisplayItem)oldItems[oldIndex];
                if (display.dataItem.bookKey != null &&
                        display.dataItem.bookKey.equals(dataItem.bookKey)) {
                    oldMatch = display;
                    oldMatch.dataItem = dataItem;
                    break;
                }
            }
            MagazineDisplayItem newItem;

            if(oldMatch == null) {
                newItem = obtainDisplayItem(dataItem);
            } else {
                newItem = oldMatch;
            }
            newItems[newIndex] = newItem;
        }
        sprites = newItems;
        int finalItem = newList.size() - 1;
        if(finalItem < 0) {
            setViewRange(-1, -1);
            setContentSize(-1, -1);
        } else {
            setViewRange(0, finalItem);
        }
    }

    @Override
    public void onBookChanged(DataLoader loader, boolean hasData) {
        if(host != null) {
            host.onPageSelected(loader, -1, hasData);
        }
    }

    @Override
    protected MagazineDisplayItem createSprite(int index) {
        DataLoader loader = magazine.getStore();
        DataSet items = loader.getDataSet(DataLoader.SET_SUBSCRIPT_OPEN);
        DataItem dataItem = items.getItem(index);
        if(dataItem == null)
            throw new IllegalArgumentException("NO data item. " + index);
        return obtainDisplayItem(dataItem);
    }

    @Override
    public MagazineDisplayItem obtainSprite(int index) {
        return (MagazineDisplayItem)super.obtainSprite(index);
    }
}
