/*
 * Defines a field cache contract keyed by index reader: callers fetch a KStringIndex for a reader
 * and field, inspect or purge cached entries, and send diagnostics to an info stream, while
 * DEFAULT supplies one shared KFieldCacheImpl.
 */
package com.valletra.lucene.search;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.FieldCache;

public interface KFieldCache {

	/**
	 * Created once when the interface is initialized, so every caller using DEFAULT shares the
	 * same cache.
	 */
	public static KFieldCache DEFAULT = new KFieldCacheImpl();

	public static final class CreationPlaceholder {
		Object value;
	}

	public static class KStringIndex {
		public final String[] lookup;
		/**
		 * Stored as given to the constructor; each slot holds a list of integers rather than a
		 * single value.
		 */
		public final List<Integer>[] order;

		public KStringIndex(List<Integer>[] values, String[] lookup) {
			this.order = values;
			this.lookup = lookup;
		}
	}

	public KStringIndex getKStringIndex(IndexReader reader, String field)
			throws IOException;

	public FieldCache.CacheEntry[] getCacheEntries();

	public void purgeAllCaches();

	public void purge(IndexReader r);

	public void setInfoStream(PrintStream stream);

	public PrintStream getInfoStream();
}
