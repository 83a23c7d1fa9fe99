/*
 * Contract for processing a replication search request and writing its results into the supplied
 * response.
 */
package com.valletra.replication.handler;

import com.valletra.replication.request.KSearchRequest;
import com.valletra.replication.response.KSearchResponse;

public interface RequestHandler {

    public void handleRequest(KSearchRequest req, KSearchResponse rsp);

}
