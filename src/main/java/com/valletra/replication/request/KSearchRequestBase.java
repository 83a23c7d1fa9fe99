package com.valletra.replication.request;

import org.apache.solr.common.util.ContentStream;

import java.util.HashMap;
import java.util.Map;

public abstract class KSearchRequestBase implements KSearchRequest {
    protected final KSearchParams origParams;
    protected KSearchParams params;
    protected Map<Object, Object> context;
    protected Iterable<ContentStream> streams;

    public KSearchRequestBase(KSearchParams params) {
        this.origParams = params;
        this.params = params;
    }

    public Map<Object, Object> getContext() {
        if (context == null) {
            context = new HashMap<Object, Object>();
        }
        return context;
    }

    /**
     * Get the parameters for this request
     */
    public KSearchParams getParams() {
        return params;
    }

    public KSearchParams getOriginalParams() {
        return origParams;
    }

    /**
     * Set the parameters for this request.  This does not affect
     * the original parameters returned by getOriginalParams()
     */
    public void setParams(KSearchParams params) {
        this.params = params;
    }

    protected final long startTime = System.currentTimeMillis();

    /**
     * Returns the time in milliseconds since the epoch at which this request was created
     */
    public long getStartTime() {
        return startTime;
    }

    public Iterable<ContentStream> getContentStreams() {
        return streams;
    }

    public void setContentStreams(Iterable<ContentStream> s) {
        streams = s;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + '{' + params + '}';
    }
}
