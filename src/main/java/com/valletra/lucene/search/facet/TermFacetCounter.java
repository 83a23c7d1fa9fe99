/*
 * Counts how many collected documents carry each term of one field, using the Lucene FieldCache
 * string index. setIndexReader must be called before collect: it loads the index for the reader
 * and registers a zero counter for every term in its lookup table. collect then maps a doc id
 * through order and lookup to its term's counter. Counters are keyed by term text, so counts add
 * up across readers.
 */
package com.valletra.lucene.search.facet;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.FieldCache.StringIndex;

public class TermFacetCounter {
	private String facetField;
	private Map<String, CounterItem> facetCounters = null;
	private StringIndex index = null;

	public TermFacetCounter(String facetField) {
		this.facetField = facetField;
		facetCounters = new HashMap<String, CounterItem>();
	}

	public void collect(int doc) {
		// order gives the doc's slot in lookup; a doc with no value maps to slot 0, whose null
		// entry was also registered as a counter key.
		facetCounters.get(index.lookup[index.order[doc]]).plus();
	}

	public void setIndexReader(IndexReader reader) throws IOException {
		index = FieldCache.DEFAULT.getStringIndex(reader, facetField);
		addFacetTerms(index.lookup);
	}

	public String getFacetField() {
		return this.facetField;
	}

	public Collection<CounterItem> getFacetCounters() {
		return facetCounters.values();
	}

	private void addFacetTerms(String[] terms) {
		String t;
		if (terms != null) {
			for (int i = 0; i < terms.length; i++) {
				t = terms[i];
				// An existing counter is kept, so a term seen under an earlier reader keeps its
				// count.
				if (!facetCounters.containsKey(t)) {
					facetCounters.put(t, new CounterItem(t));
				}
			}
		}
	}

	/**
	 * One term's text and the number of collected documents with it, starting at zero.
	 */
	class CounterItem {
		private String item;
		private int count;

		public CounterItem(String item) {
			this.item = item;
			this.count = 0;
		}

		public void plus() {
			this.count++;
		}

		public String getItem() {
			return item;
		}

		public int getCount() {
			return count;
		}
	}
}
