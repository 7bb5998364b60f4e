/*
 * Pairs a byte array with a separately stored size that is never checked against the array length.
 * toString decodes the bytes with the platform default charset.
 */
package jp.co.welrirel.bsfw.cmc.manager;

/**
 * BVA-Native result type model
 */
public class DataBlock {

	private byte[] data;
	
	private int size;

	public DataBlock(int mSize, byte[] mData) {
		size = mSize;
		data = mData;
	}

	public byte[] getData() {
		return data;
	}
	
	public int getSize() {
		return size;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return new String(data);
	}
}
