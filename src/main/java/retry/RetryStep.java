/*
 * Supplies the next retry input from the last one, or null to stop.
 */
package retry;

import androidx.annotation.Nullable;

public interface RetryStep<TInput, TResult> {
    @Nullable
    TInput nextInput(TInput lastInput, TResult lastResult);
}
