/*
 * Serializes a search response's value map with Solr's JavaBinCodec onto an output stream; it is
 * the writer registered as javabin in KSearchResponseWriterContainer, and writing to a character
 * stream throws a RuntimeException.
 */
package com.valletra.replication.response;

import org.apache.solr.common.util.JavaBinCodec;
import com.valletra.replication.request.KSearchRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryResponseWriter implements BinaryKSearchResponseWriter {
	private static final Logger LOG = LoggerFactory.getLogger(BinaryResponseWriter.class);
	/** Writes the response values in binary form */
	public void write(OutputStream out, KSearchRequest req, KSearchResponse response) throws IOException {
		Resolver resolver = new Resolver(req, response.getReturnFields());
		// When omitHeader is true, responseHeader is removed from the response's own value map
		// before marshalling, so the response object itself loses it.
		Boolean omitHeader = req.getParams().getBool("omitHeader");
		if(omitHeader != null && omitHeader) {
			response.getValues().remove("responseHeader");
		}
		JavaBinCodec codec = new JavaBinCodec(resolver);
		codec.marshal(response.getValues(), out);    
	}
	
	public static final Set<Class> KNOWN_TYPES = new HashSet<Class>();

	public void write(Writer writer, KSearchRequest request, KSearchResponse response) throws IOException {
		throw new RuntimeException("This is a binary writer , Cannot write to a characterstream");
	}

	public String getContentType(KSearchRequest request, KSearchResponse response) {
		return "application/octet-stream";
	}

	private static class Resolver implements JavaBinCodec.ObjectResolver {
		private final KSearchRequest solrQueryRequest;
		private final Set<String> returnFields;
		private final boolean includeScore;

		boolean useFieldObjects = true;

		/**
		 * A null returnFields stands for all fields: an empty set, a set holding only score, or
		 * any set containing * becomes null, so {score} gives includeScore true and returnFields
		 * null.
		 */
		public Resolver(KSearchRequest req, Set<String> returnFields) {
			solrQueryRequest = req;
			includeScore = returnFields!=null && returnFields.contains("score");
			if ( returnFields!=null && (returnFields.size()==0 || (returnFields.size()==1 && includeScore) || (returnFields.contains("*")) ) ) {
				returnFields=null;
			}
			this.returnFields=returnFields;
		}

		/**
		 * Hands every object back unchanged, so the codec writes each value with its own built-in
		 * handling.
		 */
		public Object resolve(Object o, JavaBinCodec codec) throws IOException {
			return o;
		}
	}
}
