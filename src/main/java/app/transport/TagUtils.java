/*
 * Offers a single static tag-sanitising entry point that returns null for any input.
 */
package app.transport;

public class TagUtils {

    public static String sanitize(String input) {
        return null;
    }
}
