package exec.future;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A {@link Future} that also accepts a {@link Runnable} together with an {@link Executor}.
 */
public interface ExecutableFuture<V> extends Future<V> {

    /**
     * Hands over the given {@link Runnable} and the {@link Executor} to run it on.
     */
    void execute(Runnable listener, Executor executor);
}
