/*
 * Converts Priority values to integers and back with two tables that one static block fills from
 * the same entries, so both directions agree. Unmapped input throws instead of returning a
 * default.
 */
package priority;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.google.android.datatransport.Priority;

import java.util.HashMap;

/** Maps {@link Priority} values to integers and back.
 */
public final class PriorityMapping {

    private static SparseArray<Priority> priorityByValue = new SparseArray<>();
    private static HashMap<Priority, Integer> valueByPriority = new HashMap<>();

    static {
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);

        for (Priority priority : valueByPriority.keySet()) {
            // HashMap iteration order is unspecified, but SparseArray.append still places
            // out-of-order keys correctly, so 0, 1 and 2 all resolve.
            priorityByValue.append(valueByPriority.get(priority), priority);
        }
    }

    /**
     * Returns the integer value used to encode the provided {@link Priority}.
     */
    public static int toValue(@NonNull Priority priority) {
        Integer priorityValue = valueByPriority.get(priority);
        // A Priority missing from the table means the mapping itself is incomplete, hence
        // IllegalStateException.
        if (priorityValue == null) {
            throw new IllegalStateException(
                    "PriorityMapping is missing known Priority value " + priority);
        }
        return priorityValue;
    }

    /**
     * Returns the {@link Priority} for the given integer value.
     */
    @NonNull
    public static Priority fromValue(int priorityValue) {
        Priority priority = priorityByValue.get(priorityValue);
        // Any value other than 0, 1 or 2, for example 5, has no entry and is rejected.
        if (priority == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
        }
        return priority;
    }
}
