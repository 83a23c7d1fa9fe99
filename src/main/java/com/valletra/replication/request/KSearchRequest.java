package com.valletra.replication.request;

import org.apache.solr.common.util.ContentStream;

import java.util.Map;

public interface KSearchRequest {

	KSearchParams getParams();

	/** Change the parameters for this request.  This does not affect
	 * the original parameters returned by getOriginalParams()
	 */
	void setParams(KSearchParams params);

	Iterable<ContentStream> getContentStreams();

	/** Returns the original request parameters */
	public KSearchParams getOriginalParams();

	/** Returns a Map to store extraneous information associated with a request*/
	public Map<Object,Object> getContext();

	// The start of this request.  Always from System.currentTimeMillis.  Filled in on request creation.
	long getStartTime();

}
