/*
 * Handler subclass that asks to keep every message and, when processing, passes each one to the
 * activity set through setActivity.
 */
package biz.quataren.push.android.sdk;

import android.os.Message;

class BaseHandlerActivity$ConcreteTestHandler extends PauseHandler {
	protected BaseHandlerActivity activity;

	final void setActivity(BaseHandlerActivity activity) {
		this.activity = activity;
	}

	/**
	 * Store all messages for later.
	 */
	@Override
	protected final boolean storeMessage(Message message)
	{
		return true;
	}

	@Override
	protected final void processMessage(Message msg)
	{
		// With no activity set, the message is dropped here.
		if (activity != null)
			activity.processMessage(msg);
	}
}
