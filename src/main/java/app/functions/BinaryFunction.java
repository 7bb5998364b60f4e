/*
 * Declares a two-argument function type that Kotlin code can also see as a kotlin.Function
 * producing R.
 */
package app.functions;

public interface BinaryFunction<P1, P2, R> extends kotlin.Function<R> {
    R apply(P1 p1, P2 p2);
}
