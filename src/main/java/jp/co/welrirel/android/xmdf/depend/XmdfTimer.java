/*
 * Runs a periodic native tick for a book on the thread of the supplied handler. StartBaseTimer
 * schedules a java.util.Timer task that fires at once and then every given number of milliseconds.
 * Each firing removes any tick still queued before posting one, so JNI_TimerProc has at most one
 * pending call. ReleaseBaseTimer cancels the timer, drops any queued tick and forgets the timer's
 * ID.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.xmdf.LoadLibraryHelper;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.xmdf.xmdfng.util.ActivityCallbacks;

public class XmdfTimer {
	private long heapPtr = 0;
	private Handler mHandler = null;
	private ObjectManage<Timer> mTimerManage = new ObjectManage<Timer>();
	/**
	 * Every BookTimerTask constructor overwrites this single field, so ticks use the book ID from
	 * the latest StartBaseTimer call.
	 */
	private int mBookID = -1;

	private XmdfUIBase.OnXmdfExceptionListener mXmdfExceptionListener = null;

	static {
		LoadLibraryHelper.xmdfLoadLibrary();
	}

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			try{
				JNI_TimerProc(mBookID);
			} catch(Exception e){
				XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);
			}
		}
	};

	public XmdfTimer(Handler handler, XmdfUIBase.OnXmdfExceptionListener listener) {
		super();
		mHandler = handler;
		mXmdfExceptionListener = listener;
	}

	public void ReleaseBaseTimer(int timerID) {
		Timer timer = mTimerManage.getObject(timerID);
		if (timer == null) {
			return;
		}
		ActivityCallbacks.unregisterCallback(mPoweroffSwitch);
		mPoweroffSwitch = null;
		
		timer.cancel();
		mHandler.removeCallbacks(mRunnable);
		mTimerManage.deleteObject(timerID);
	}
	public int StartBaseTimer(int bookID, int time) {
		mPoweroffSwitch = ActivityCallbacks.createCallback();
		mPoweroffSwitch.onStart();
		Timer timer = new Timer();
		timer.schedule(new BookTimerTask(bookID), 0, time);
		return mTimerManage.setObject(timer);
	}

	public void setHeapPtr(long heapPtr) {
		this.heapPtr = heapPtr;
	}

	private native void JNI_TimerProc(int bookID);

	private class BookTimerTask extends TimerTask {

		public BookTimerTask(int bookID) {
			mBookID = bookID;
		}

		@Override
		public void run() {
			mHandler.removeCallbacks(mRunnable);
			mHandler.post(mRunnable);
		}
	}
	
	private ActivityCallbacks.Callback mPoweroffSwitch;
}
