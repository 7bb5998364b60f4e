/*
 * Holds one empty static method marked with Kotlin's SinceKotlin annotation.
 */
package compat;

import kotlin.SinceKotlin;

public final class CompatHelper {
    @SinceKotlin(version = "1.6")
    public static void ensureCompat() {}
}
