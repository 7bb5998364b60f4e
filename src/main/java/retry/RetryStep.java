package retry;

import androidx.annotation.q0_2;

public interface RetryStep<TInput, TResult> {
    /**
     * A null return from this method ends the retry loop.
     */
    @q0_2
    TInput nextInput(TInput lastInput, TResult lastResult);
}
