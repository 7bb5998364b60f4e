/*
 * Declares a one-argument function type that Kotlin code can also see as a kotlin.Function
 * producing R.
 */
package app.functions;

public interface UnaryFunction<P1, R> extends kotlin.Function<R> {
    R apply(P1 p1);
}
