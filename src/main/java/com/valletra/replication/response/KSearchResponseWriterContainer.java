/*
 * Lazily created, process-wide registry that maps writer names to response writers, starting with
 * the binary writer under javabin; callers look writers up by name and may register more.
 */
package com.valletra.replication.response;

import java.util.HashMap;
import java.util.Map;

public class KSearchResponseWriterContainer {
	private static KSearchResponseWriterContainer instance;
	private KSearchResponseWriterContainer(){
		responseWriters.put("javabin", new BinaryResponseWriter());
	}
	public static synchronized KSearchResponseWriterContainer getInstance(){
		if(instance == null){
			instance = new KSearchResponseWriterContainer();
		}
		return instance;
	}
	private final Map<String, KSearchResponseWriter> responseWriters = new HashMap<String, KSearchResponseWriter>();
	/**
	 * Returns null for a null or unregistered name, so callers must check the result.
	 */
	public final KSearchResponseWriter getQueryResponseWriter(String writerName) {
		if (writerName != null) {
			KSearchResponseWriter writer = responseWriters.get(writerName);
			if (writer != null) {
				return writer;
			}
		}
		return null ;
	}
	/**
	 * A writer already registered under the same name is replaced.
	 */
	public void registerResponseWriter(String name, KSearchResponseWriter responseWriter){
		responseWriters.put(name, responseWriter);
	}
	
}
