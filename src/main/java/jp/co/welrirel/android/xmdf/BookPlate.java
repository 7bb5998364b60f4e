/*
 * Holds the attributes of one plate as plain values: an ID, a page number, an orientation, a root
 * string, an item count and several flag and colour ints. Every setter stores its argument
 * unchecked, so any int is accepted. A new instance starts with all ints at 0 and mPlateRoot as
 * null.
 */
package jp.co.welrirel.android.xmdf;

public class BookPlate {

	private int		mID				= 0;
	private int		mPlatePageNo	= 0;
	private int		mOrientation	= 0;
	private String	mPlateRoot		= null;
	private int		mItemNum		= 0;
	private int		mItemEffectFlag	= 0;
	private int		mSpreadFlag		= 0;
	private int		mBackColor		= 0;
	
	public void setID(int id) {
		mID = id;
	}
	public int getID() {
		return mID;
	}
	public void setPlatePageNo(int pageNo) {
		mPlatePageNo = pageNo;
	}
	public int getPlatePageNo() {
		return mPlatePageNo;
	}
	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}
	public int getOrientation() {
		return mOrientation;
	}
	public void setPlateRoot(String plateRoot) {
		mPlateRoot = plateRoot;
	}
	public String getPlateRoot() {
		return mPlateRoot;
	}
	public void setItemNum(int itemNum) {
		mItemNum = itemNum;
	}
	public int getItemNum() {
		return mItemNum;
	}
	public void setItemEffectFlag(int itemEffectFlag) {
		mItemEffectFlag = itemEffectFlag;
	}
	public int getItemEffectFlag() {
		return mItemEffectFlag;
	}
	public void setSpreadFlag(int spreadFlag) {
		mSpreadFlag = spreadFlag;
	}
	public int getSpreadFlag() {
		return mSpreadFlag;
	}
	public void setBackColor(int backColor) {
		mBackColor = backColor;
	}
	public int getBackColor() {
		return mBackColor;
	}
}
