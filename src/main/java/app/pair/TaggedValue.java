/*
 * Immutable pair of a text label and an int code, both fixed by the constructor and read back
 * through getters.
 */
package app.pair;

import androidx.annotation.NonNull;

public final class TaggedValue {
    private final int code;
    private final String text;

    public TaggedValue(@NonNull String label, int number) {
        this.text = label;
        this.code = number;
    }

    public String getText() {
        return text;
    }

    public int getCode() {
        return code;
    }
}
