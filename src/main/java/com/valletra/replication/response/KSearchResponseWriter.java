package com.valletra.replication.response;

import com.valletra.replication.request.KSearchRequest;

import java.io.IOException;
import java.io.Writer;

public interface KSearchResponseWriter {
	public static final String CONTENT_TYPE_XML_UTF8="application/xml; charset=UTF-8";
	/** utf-8 */
	public static final String CONTENT_TYPE_TEXT_UTF8="text/plain; charset=UTF-8";
	/** For non-standard responses, like csv, send back text/plain... */
	public static final String CONTENT_TYPE_TEXT_ASCII="text/plain; charset=US-ASCII";
	
	/** Use it to write the reponse in a a Writer. */
	public void write(Writer writer, KSearchRequest request, KSearchResponse response) throws IOException;
	
	/** Return the mime type (eg "text/xml" or "text/csv") to use for the Content-type http header */
	public String getContentType(KSearchRequest request, KSearchResponse response);
}
