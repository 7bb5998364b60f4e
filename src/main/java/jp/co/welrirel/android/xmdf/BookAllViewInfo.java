/*
 * Tracks a position within plates loaded from the local database: the 1-based plate page, that
 * plate's items, a 0-based item index and the orientation. getBookAllViewInfoFromDB refreshes the
 * plate count and, only when the requested page lies in 1..count, replaces the plate and its items
 * and resets the item index. The other methods read or step these fields. Next-page moves are
 * bounded by the cached count, so a load must come first for them to succeed. init returns every
 * field to its starting value.
 */
package jp.co.welrirel.android.xmdf;

import android.content.Context;

import app.db.local.DatabaseManager;

public class BookAllViewInfo {

    private int mPlateNum = 0;
    private int mPlatePageNo = 1;
    private int mBookItemIndex = 0;

    private Context mContext = null;

    private BookPlate mBookPlate = null;
    private BookItem[] mBookItem = null;

    private int mOrientation = DIRECTION_VERTICAL;
    private boolean mNoneImageFlag = false;
    private String mFilename = null;
    private String mPassword = null;
    private boolean mAllView = false;

    public static final int DIRECTION_VERTICAL = 1;
    public static final int DIRECTION_HORIZONTAL = 2;

    public BookAllViewInfo(Context context) {
        // Keeps the application context, which outlives any single activity, for the database
        // lookups below.
        mContext = context.getApplicationContext();
    }

    public boolean decBookItemIndex() {
        boolean ret = false;

        if (mBookItem != null) {
            if (mBookItemIndex > 0) {
                mBookItemIndex--;
                ret = true;
            }
        }
        return ret;
    }

    public boolean decBookPlatePageNo() {
        boolean ret = false;

        // Page 1 is the floor, so repeated calls stop there and return false.
        if (isEnableTurnPrevPage()) {
            mPlatePageNo--;
            ret = true;
        }
        return ret;
    }

    public void getBookAllViewInfoFromDB(int plate) {
        getBookAllViewInfoFromDB(plate, mOrientation);
    }

    public BookItem[] getBookItem() {
        return mBookItem;
    }

    public BookItem[] getBookItemFromDB(int id) {
        BookItem ret[] = DatabaseManager.getInstance(mContext).getBookItemRepo().getBookItemsByPlate(id);
        return ret;
    }

    public int getBookItemIndex() {
        return mBookItemIndex;
    }

    /**
     * Returns the first item, in array order, whose clickmap contains the point, or -1 when none
     * does or no items are loaded. Items without a clickmap never match.
     */
    public int getBookItemIndexFromPoint(int pointX, int pointY) {
        int index = -1;

        if (mBookItem != null) {
            for (int i = 0; i < mBookItem.length; i++) {
                if (mBookItem[i].pointContains(pointX, pointY)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public BookPlate getBookPlate() {
        return mBookPlate;
    }

    public BookPlate getBookPlateFromDB(int platePageNo, int orientation) {
        return DatabaseManager.getInstance(mContext).getBookPlateRepository().getPlateAt(platePageNo, orientation);
    }

    public void getCurrentBookAllViewInfoFromDB() {
        getBookAllViewInfoFromDB(mPlatePageNo, mOrientation);
    }

    public BookItem getCurrentBookItem() {
        return getBookItem(mBookItemIndex);
    }

    public String getFilename() {
        return mFilename;
    }

    public boolean getNoneImageFlag() {
        return mNoneImageFlag;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getPlateNum() {
        return mPlateNum;
    }

    public int getPlateNumFromDB() {
        return DatabaseManager.getInstance(mContext).getBookPlateRepository().getPlateCount();
    }

    public int getPlatePageNo() {
        return mPlatePageNo;
    }

    public boolean incBookItemIndex() {
        boolean ret = false;

        if (mBookItem != null) {
            if (mBookItem.length > 0) {
                // Stops at length - 1. With 3 items the index reaches 2, and further calls return
                // false.
                if (mBookItemIndex < mBookItem.length - 1) {
                    mBookItemIndex++;
                    ret = true;
                }
            }
        }
        return ret;
    }

    public boolean incBookPlatePageNo() {
        boolean ret = false;

        if (isEnableTurnNextPage()) {
            mPlatePageNo++;
            ret = true;
        }
        return ret;
    }

    public void init() {
        mPlateNum = 0;
        mPlatePageNo = 1;
        mBookItemIndex = 0;
        mBookPlate = null;
        mBookItem = null;
        mOrientation = DIRECTION_VERTICAL;
        mNoneImageFlag = false;
        mFilename = null;
        mPassword = null;
        mAllView = false;
    }

    public boolean isAllView() {
        return mAllView;
    }

    public boolean isEnableTurnNextPage() {
        boolean ret = false;
        // With a count of zero, as before any load, a next-page move is never allowed.
        if (mPlateNum > 0) {
            if (mPlatePageNo < mPlateNum) {
                ret = true;
            }
        }
        return ret;
    }

    public boolean isEnableTurnPrevPage() {
        boolean ret = false;
        if (mPlatePageNo > 1) {
            ret = true;
        }
        return ret;
    }

    public void setAllView(boolean flag) {
        mAllView = flag;
    }

    public void setBookItemIndex(int index) {
        // Only the lower bound is checked. An index past the end is stored as given, and
        // getBookItem returns null for it.
        if (index >= 0) {
            mBookItemIndex = index;
        }
    }

    public void setBookItemMaxIndex() {
        if (mBookItem != null) {
            // An empty array yields -1 here, for which getCurrentBookItem returns null.
            mBookItemIndex = mBookItem.length - 1;
        } else {
            mBookItemIndex = 0;
        }
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setNoneImageFlag(boolean flag) {
        mNoneImageFlag = flag;
    }

    public void setOrientation(int orientation) {
        // Any value other than the two direction constants is ignored, and the previous
        // orientation stays.
        if (orientation == DIRECTION_VERTICAL || orientation == DIRECTION_HORIZONTAL) {
            mOrientation = orientation;
        }
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setPlatePageNo(int platePageNo) {
        // Non-positive pages are ignored; no check against the plate count is made here.
        if (platePageNo > 0) {
            mPlatePageNo = platePageNo;
        }
    }

    public void getBookAllViewInfoFromDB(int platePageNo, int orientation) {
        BookItem item[] = null;
        BookPlate plate = null;

        // Orientation is stored even when the page proves out of range and nothing else is loaded.
        mOrientation = orientation;

        mPlateNum = getPlateNumFromDB();

        if (mPlateNum > 0) {
            // An out-of-range page leaves the previous plate, items and index untouched. With 5
            // plates, a request for page 6 updates only the count and the orientation.
            if (platePageNo >= 1 && platePageNo <= mPlateNum) {
                mPlatePageNo = platePageNo;

                plate = getBookPlateFromDB(mPlatePageNo, orientation);
                mBookPlate = plate;
                // The plate's id keys the item lookup, so getPlateAt must return a plate for every
                // page in 1..count.
                item = getBookItemFromDB(plate.getID());
                mBookItem = item;
                mBookItemIndex = 0;
            }
        }
    }

    public BookItem getBookItem(int index) {
        // Returns null when no items are loaded or the index lies outside 0..length-1.
        if ((mBookItem != null) && (index >= 0) && (index < mBookItem.length)) {
            return mBookItem[index];
        }
        return null;
    }
}
