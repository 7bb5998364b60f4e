/*
 * Declares a no-argument function type, invoked through call() rather than apply, that Kotlin code
 * sees as kotlin.Function.
 */
package app.functions;

public interface NullaryFunction<R> extends kotlin.Function<R> {
    R call();
}
