package com.ralratra.utils.dbcp;

/**
 * Closes what a pooled connection hands out; closing the connection
 * hands it back to its pool.
 */
public class PoolManager {

    /**
     * Closes a ResultSet, a Statement or a Connection quietly
     *
     * @param resource What to close, or null
     */
    public static void close(AutoCloseable resource) {
        // Null is ignored, so finally blocks can close resources that were never opened.
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Exception e) {
            // quietly: the caller's own error, if any, is the one that counts
        }
    }
}
