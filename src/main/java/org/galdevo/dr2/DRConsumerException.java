package org.galdevo.dr2;

/**
 * A failure of the DR consumer to run its work in the local database.
 */
public class DRConsumerException extends Exception {
    private static final long serialVersionUID = 1L;

    public DRConsumerException(String message) {
        super(message);
    }

    public DRConsumerException(String message, Throwable cause) {
        super(message, cause);
    }
}
