/*
 * Holds one item of a plate: its ids, kind, link event, and two geometry strings that are parsed
 * as soon as they are set. setItemRect turns the first two points of its string into a Rect.
 * setItemClickmap splits its points into parallel x and y arrays, which pointContains hands to a
 * Polygon. setFlowId keeps the string id and derives a numeric id from it.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Point;
import android.graphics.Rect;

public class BookItem {

    private int mPlateID = 0;
    private int mItemNo = 0;
    private int mItemKind = 0;
    private String mItemRoot = null;
    private String mStrFlowId = null;
    private long mFlowId = 0;
    private int mSpreadFlag = 0;
    private String mLinkEvent = null;
    private String mItemRect = null;
    private Rect mRect = null;
    private String mItemClickmap = null;
    /**
     * Filled together by setItemClickmap, so the two arrays are both null or both the same length.
     */
    private int mXPoints[] = null;
    private int mYPoints[] = null;

    public BookItem() {
    }

    public long getFlowId() {
        return mFlowId;
    }

    public String getItemClickmap() {
        return mItemClickmap;
    }

    public int getItemKind() {
        return mItemKind;
    }

    public int getItemNo() {
        return mItemNo;
    }

    public String getItemRect() {
        return mItemRect;
    }

    public String getItemRoot() {
        return mItemRoot;
    }

    public String getLinkEvent() {
        return mLinkEvent;
    }

    public int getPlateID() {
        return mPlateID;
    }

    public Rect getRect() {
        return mRect;
    }

    public int getSpreadFlag() {
        return mSpreadFlag;
    }

    public String getStrFlowId() {
        return mStrFlowId;
    }

    public int[] getXPoints() {
        return mXPoints;
    }

    public int[] getYPoints() {
        return mYPoints;
    }

    /**
     * Parses space separated "x,y" pairs.
     */
    public Point[] parsePoints(String strRange) {
        Point point[] = null;
        String array[] = null;
        if (strRange != null) {
            // Splits on single spaces only. A doubled space gives an empty token, which makes
            // parseInt throw NumberFormatException.
            array = strRange.split(" ");
            // split returns at least one element, so any non-null input allocates the array. An
            // empty string gives one empty token and throws.
            if (array.length > 0) {
                point = new Point[array.length];
            }
            for (int i = 0; i < array.length; i++) {
                String sub_array[] = array[i].split(",");
                point[i] = new Point();
                // "10,20 30,40" gives the points (10,20) and (30,40). A token without a comma
                // makes sub_array[1] throw ArrayIndexOutOfBoundsException.
                point[i].x = Integer.parseInt(sub_array[0]);
                point[i].y = Integer.parseInt(sub_array[1]);
            }
        }
        return point;
    }

    public boolean pointContains(int x, int y) {
        boolean flag = false;
        if (mXPoints != null && mYPoints != null) {
            // The Polygon is rebuilt from the stored arrays on each call. Without clickmap arrays
            // the result stays false.
            Polygon polygon = new Polygon(mXPoints, mYPoints, mXPoints.length);
            flag = polygon.contains(x, y);
        }
        return flag;
    }

    /**
     * The numeric flow id is read from the hex codes of the id's characters.
     */
    public void setFlowId(String flowId) {
        // Each char becomes its hex code, then the concatenation is parsed as hex. For example,
        // "AB" gives "4142", which is 0x4142 = 16706. Ids over eight ASCII chars exceed long range
        // and throw NumberFormatException.
        mStrFlowId = flowId;
        if (mStrFlowId != null) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < mStrFlowId.length(); i++) {
                // toHexString does not pad, so a char below 0x10 adds one digit and a non-ASCII
                // char can add up to four.
                buf.append(Integer.toHexString(mStrFlowId.charAt(i)));
            }
            mFlowId = Long.parseLong(buf.toString(), 16);
        } else {
            // A null id sets the numeric id to 0.
            mFlowId = 0;
        }
    }

    public void setItemClickmap(String clickmap) {
        mItemClickmap = clickmap;
        if (mItemClickmap != null) {
            Point point[] = parsePoints(mItemClickmap);
            if (point != null) {
                // New arrays replace the old ones on each call rather than being reused.
                mXPoints = new int[point.length];
                mYPoints = new int[point.length];
                for (int i = 0; i < point.length; i++) {
                    mXPoints[i] = point[i].x;
                    mYPoints[i] = point[i].y;
                }
            } else {
                mXPoints = null;
                mYPoints = null;
            }
        } else {
            mXPoints = null;
            mYPoints = null;
        }
    }

    public void setItemKind(int item_kind) {
        mItemKind = item_kind;
    }

    public void setItemNo(int item_no) {
        mItemNo = item_no;
    }

    public void setItemRect(String rect) {
        mItemRect = rect;
        if (mItemRect != null) {
            Point point[] = parsePoints(mItemRect);
            // "0,0 100,50" gives a Rect with left 0, top 0, right 100 and bottom 50. Points after
            // the second are ignored, and a single point leaves mRect null.
            if (point != null && point.length >= 2) {
                mRect = new Rect(point[0].x, point[0].y, point[1].x, point[1].y);
            } else {
                mRect = null;
            }
        } else {
            mRect = null;
        }
    }

    public void setItemRoot(String item_root) {
        mItemRoot = item_root;
    }

    public void setLinkEvent(String link) {
        mLinkEvent = link;
    }

    public void setPlateID(int plate_id) {
        mPlateID = plate_id;
    }

    public void setSpreadFlag(int flag) {
        mSpreadFlag = flag;
    }
}
