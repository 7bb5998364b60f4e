package retry;

public final class RetryLoop {
    private RetryLoop() {}

    /**
     * Performs an action and runs it again while the input transform returns a non-null next input.
     *
     * @param retryCount the maximum number of times the action runs; below 1 it runs exactly once
     * @param initialInput the first action input
     * @param actionToRetry the action to perform
     * @param inputTransform creates the next action input from the last input and result, or null to stop
     * @param <TInput> the type of action input
     * @param <TResult> the type of action result
     * @param <TException> the type of exception thrown by action
     * @return the result of the last run of the action
     * @throws TException if the action throws an exception
     */
    public static <TInput, TResult, TException extends Throwable> TResult retryUntilNull(
            int retryCount, TInput initialInput,
            RetryAction<TInput, TResult, TException> actionToRetry,
            RetryStep<TInput, TResult> inputTransform)
            throws TException {
        // Any count below 1 runs the action exactly once and never calls the transform.
        if (retryCount < 1) {
            return actionToRetry.apply(initialInput);
        }

        TResult result;
        TInput input = initialInput;
        // The action always runs at least once; each pass uses up one count, so retryCount 3 gives
        // at most 3 runs, and a null next input stops early.
        do {
            result = actionToRetry.apply(input);
            input = inputTransform.nextInput(input, result);
        } while (input != null && (--retryCount) >= 1);

        // Only the last run's result comes back; earlier results are dropped.
        return result;
    }
}
