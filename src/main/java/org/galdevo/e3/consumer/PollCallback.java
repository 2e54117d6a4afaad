package org.galdevo.e3.consumer;

/**
 * Invoked on the proxy's executor outside the proxy's monitor, at most once per poll. It is not
 * invoked when poll finds the proxy shut down.
 */
public abstract class PollCallback {
    /**
     * Callback invoked when polling for export blocks completes.
     * This callback is invoked when enough data becomes available, when the
     * poll times out or is canceled, or if an error occurs executing the
     * polling task.
     * Exceptions thrown by this method will be caught and logged.
     * @param pollResult -- poll result, null if polling failed.
     * @param ex -- exception raised during polling. Exceptions
     *              raised during polling block export data blocks
     *              from being delivered.
     */
    public abstract void onPollCompleted(PollResult pollResult, Exception ex);
}
