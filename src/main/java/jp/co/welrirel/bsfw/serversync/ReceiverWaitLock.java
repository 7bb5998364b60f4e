/*
 * A timed wait whose cancel is permanent: once cancelAllWaits runs, every current and later
 * waitForTimeout returns 0 at once.
 */
package jp.co.welrirel.bsfw.serversync;

/**
 * A wait between retries that a cancel can cut short.
 */
public class ReceiverWaitLock {

    /**
     * Never reset, so an instance is used up after one cancel.
     */
    private boolean cancelled;

    /**
     * Waits up to timeoutMillis.
     *
     * @return 0 when cancelAllWaits woke the wait (or had already been called), 1 when the time ran out
     */
    public synchronized int waitForTimeout(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left = timeoutMillis;
        while (!cancelled && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports 0, the same as a cancel.
                Thread.currentThread().interrupt();
                return 0;
            }
            // Recomputed from the deadline so that early or spurious wakeups don't stretch the
            // total wait.
            left = end - System.currentTimeMillis();
        }
        return cancelled ? 0 : 1;
    }

    /** Wakes every wait, now and later. */
    public synchronized void cancelAllWaits() {
        cancelled = true;
        notifyAll();
    }
}
