/* Stand-in for the host server's client API: called once with the response to a procedure call. */
package org.galdevo.client;

public interface ProcedureCallback {
    void clientCallback(ClientResponse response) throws Exception;
}
