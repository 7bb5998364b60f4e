/*
 * Worker-thread interface returning values built by a caller-supplied Producer factory.
 */
package provider;

import androidx.annotation.WorkerThread;

@WorkerThread
public interface Provider {
    interface Producer<T> {
        T create();
    }

    <T> T provide(Producer<T> producer);
}
