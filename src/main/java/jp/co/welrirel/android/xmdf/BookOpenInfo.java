/*
 * Bundles every setting needed to open one book into a single mutable object: file paths,
 * password, drawing target, starting BookMark, font and layout limits, and binding. BookView.open
 * takes an instance and, before passing it to native code, overwrites its UDT file name, UDT flag
 * and archive heap with values held by that BookView. The setters here store their argument as
 * given, without range or null checks.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Canvas;
import android.graphics.Rect;

public class BookOpenInfo {
	private String mBookFileName = null;
	private String mRootFileName = null;
	/**
	 * BookView.open replaces this and mUseUdtFile with the values given to BookView.setMarker, so
	 * anything set here directly is lost on open.
	 */
	private String mUdtFileName = null;
	private boolean mUseUdtFile = false;
	private String mPassword = null;
	/**
	 * The Rect object passed in is stored itself, so later changes the caller makes to that Rect
	 * are seen through getWindowRect.
	 */
	private Rect mWindowRect = null;
	private BookMark mBookmark = null;
	private FontInfo mFontInfo = null;
	private Canvas mDrawOutput = null;
	private int mOpenKind = 0;
	/**
	 * BookView.open also overwrites this with its own archive heap, which is 0 unless
	 * BookView.setArchiveHeap was called.
	 */
	private long mArchiveHeap = 0;
	
	/**
	 * Never assigned in this class, so as a static int it holds 0, and mDpi therefore starts at 0.
	 */
	private static int NO_DPI_ANALYZE;
	private int mDpi = NO_DPI_ANALYZE;
	
	/**
	 * The defaults are 25 to 40 characters per column, a thread interval of 33 and a default font
	 * size range of 16 to 80; the units are not stated here.
	 */
	private int mColumnMinChar = 25;
	private int mColumnMaxChar = 40;
	
	private int mThreadInterval = 33;
	private int mMinDefaultFontSize	= 16;
	private int mMaxDefaultFontSize	= 80;

	/**
	 * -1 marks "not set" and is distinct from the three BookView.XE_BINDING_* values 0, 1 and 2,
	 * so a caller can tell an explicit XE_BINDING_NONE apart from no choice at all.
	 */
	private int binding = -1;
	
	public void setBookFileName(String fileName) {
		mBookFileName = fileName;
	}
	public String getBookFileName() {
		return mBookFileName;
	}
	public void setRootFileName(String fileName) {
		mRootFileName = fileName;
	}
	public String getRootFileName() {
		return mRootFileName;
	}
	public void setUdtFileName(String fileName) {
		mUdtFileName = fileName;
	}
	public String getUdtFileName() {
		return mUdtFileName;
	}
	public void setUseUdtFile(boolean use) {
		mUseUdtFile = use;
	}
	public boolean getUseUdtFile() {
		return mUseUdtFile;
	}
	public void setPassword(String password) {
		mPassword = password;
	}
	public String getPassword() {
		return mPassword;
	}
	public void setWindowRect(Rect windowRect) {
		mWindowRect = windowRect;
	}
	public Rect getWindowRect() {
		return mWindowRect;
	}
	public void setBookmark(BookMark bookMark) {
		mBookmark = bookMark;
	}
	public BookMark getBookmark() {
		return mBookmark;
	}
	public void setFontInfo(FontInfo fontInfo) {
		mFontInfo = fontInfo;
	}
	public FontInfo getFontInfo() {
		return mFontInfo;
	}
	public void setDrawOutput(Canvas canvas) {
		mDrawOutput = canvas;
	}
	public Canvas getDrawOutput() {
		return mDrawOutput;
	}
	public void setOpenKind(int openKind) {
		mOpenKind = openKind;
	}
	public int getOpenKind() {
		return mOpenKind;
	}
	public void setArchiveHeap(long archiveHeap) {
		mArchiveHeap = archiveHeap;
	}
	public long getArchiveHeap() {
		return mArchiveHeap;
	}
	public void setDpi(int dpi) {
		mDpi = dpi;
	}
	public int getDpi() {
		return mDpi;
	}
	public void setColumnMinChar(int columnMinChar) {
		mColumnMinChar = columnMinChar;
	}
	public int getColumnMinChar() {
		return mColumnMinChar;
	}
	public void setColumnMaxChar(int columnMaxChar) {
		mColumnMaxChar = columnMaxChar;
	}
	public int getColumnMaxChar() {
		return mColumnMaxChar;
	}
	public void setThreadInterval(int threadInterval) {
		mThreadInterval = threadInterval;
	}
	public int getThreadInterval() {
		return mThreadInterval;
	}
	public void setMinDefaultFontSize(int minDefaultFontSize) {
		mMinDefaultFontSize = minDefaultFontSize;
	}
	public int getMinDefaultFontSize() {
		return mMinDefaultFontSize;
	}
	public void setMaxDefaultFontSize(int maxDefaultFontSize) {
		mMaxDefaultFontSize = maxDefaultFontSize;
	}
	public int getMaxDefaultFontSize() {
		return mMaxDefaultFontSize;
	}

	/**
	 * Use {@link BookView#XE_BINDING_LEFT}, {@link BookView#XE_BINDING_RIGHT}
	 * or {@link BookView#XE_BINDING_NONE} as parameter.
	 * @param kind
	 */
	public void setBinding(int kind) {
		binding = kind;
	}

	/**
	 * @return {@link BookView#XE_BINDING_LEFT}, {@link BookView#XE_BINDING_RIGHT}
	 * or {@link BookView#XE_BINDING_NONE}, or -1 if not set.
	 */
	public int getBinding() {
		return binding;
	}
}
