/* Stand-in for the host server's client API: a callback to wait on; waiting returns at once when
 * the response has already come. */
package org.galdevo.client;

import java.util.concurrent.CountDownLatch;

public class SyncCallback implements ProcedureCallback {
    private final CountDownLatch m_latch = new CountDownLatch(1);
    private volatile ClientResponse m_response;

    @Override
    public void clientCallback(ClientResponse response) {
        m_response = response;
        m_latch.countDown();
    }

    public void waitForResponse() throws InterruptedException {
        m_latch.await();
    }

    public ClientResponse getResponse() {
        return m_response;
    }
}
