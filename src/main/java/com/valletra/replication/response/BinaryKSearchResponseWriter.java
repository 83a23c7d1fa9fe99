/*
 * Extends the response-writer contract with a write method that emits a search response as bytes
 * to an output stream.
 */
package com.valletra.replication.response;

import com.valletra.replication.request.KSearchRequest;

import java.io.IOException;
import java.io.OutputStream;

public interface BinaryKSearchResponseWriter extends KSearchResponseWriter {
	public void write(OutputStream out, KSearchRequest request, KSearchResponse response) throws IOException;
}
