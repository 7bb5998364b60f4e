/*
 * Declares a three-argument function type that Kotlin code can also see as a kotlin.Function
 * producing R.
 */
package app.functions;

public interface TernaryFunction<P1, P2, P3, R> extends kotlin.Function<R> {
    R apply(P1 p1, P2 p2, P3 p3);
}
