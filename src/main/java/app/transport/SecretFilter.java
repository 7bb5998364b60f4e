package app.transport;

/**
 * Three-way choice for getRecords: every record, only secret records, or only non-secret records.
 */
public enum SecretFilter {
    ALL, SECRET_ONLY, NO_SECRET_ONLY
}
