package app.transport;

/**
 * Ordering for getRecords and getEntries. It has only ascending and descending, with no unordered
 * option.
 */
public enum SortOrder {
    ASC, DESC
}
