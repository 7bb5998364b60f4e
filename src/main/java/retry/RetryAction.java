/*
 * A one-argument action whose apply returns a result or throws the declared exception type.
 */
package retry;

/** The action that RetryLoop runs again with each next input. */
public interface RetryAction<TInput, TResult, TException extends Throwable> {
    TResult apply(TInput input) throws TException;
}
