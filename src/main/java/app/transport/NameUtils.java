/*
 * Offers a single static name-normalising entry point that returns null for any input, null
 * included.
 */
package app.transport;

public class NameUtils {

    public static String normalize(String name) {
        return null;
    }

}
