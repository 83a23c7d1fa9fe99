/*
 * Counts, for each configured numeric or date range, how many documents of a given DocIdSet fall
 * inside it, and reports the ranges that got hits as facet items. The constructor parses the range
 * strings into FacetRange objects. setNextReader opens a searcher per reader and keeps the one
 * before it. calcNumericRangeFacet uses up one of those searchers, runs one range query per range
 * restricted to the DocIdSet, and adds the hit count to that range. getResult then reads the
 * counts, taking label text from the optional code map.
 */
package com.valletra.lucene.search.facet;

import com.valletra.lucene.search.facet.FacetRange.FacetDataType;
import com.valletra.lucene.search.facet.FacetResultItemQueue.QueueOrder;
import com.valletra.model.CodeItem;
import com.valletra.result.FacetResultItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;

public class NumericRangeFacetHandler implements FacetHandler {
	private String field;
	private List<FacetRange> ranges;
	private FacetDataType type;
	private HashMap<String, CodeItem> codeMap;

	private IndexSearcher lastSearcher;
	private IndexSearcher searcher;

	/**
	 * Range strings for which FacetRangeUtil returns null are dropped; a null array leaves ranges
	 * null, so counting does nothing and results are empty.
	 */
	public NumericRangeFacetHandler(String field, String[] rangeStrings, FacetDataType type) {
		this.field = field;
		this.type = type;
		if (rangeStrings != null) {
			ranges = new ArrayList<FacetRange>(rangeStrings.length);
			for (int i = 0; i < rangeStrings.length; i++) {
				FacetRange range = FacetRangeUtil.createRange(rangeStrings[i], type);
				if (range != null)
					ranges.add(range);
			}
		}
	}

	/**
	 * With readers A then B, after the second call lastSearcher is A and searcher is B, so the
	 * next calcNumericRangeFacet counts against A first.
	 */
	public void setNextReader(IndexReader reader) throws IOException {
		if (searcher != null) {
			lastSearcher = searcher;
		}
		searcher = new IndexSearcher(reader);
	}

	public void calcNumericRangeFacet(DocIdSet docIdSet) {
		if (ranges != null) {
			// Each call uses exactly one searcher, lastSearcher before searcher, and clears that
			// field so the same reader is not counted twice; with neither set the call returns at
			// once.
			IndexSearcher useIndexSearcher = null;
			if (lastSearcher != null) {
				useIndexSearcher = lastSearcher;
				lastSearcher = null;
			} else if (searcher != null) {
				useIndexSearcher = searcher;
				searcher = null;
			} else
				return;

			// The filter returns this same DocIdSet for any reader, so its doc ids must belong to
			// the reader of the searcher in use.
			Filter filter = new DocIdSetFilter(docIdSet);
			for (FacetRange range : ranges) {
				Query query = null;
				switch (type) {
				// The casts require FacetRangeUtil to have built bounds of the matching type; a
				// null bound is passed on as an open end of the range.
				case Integer: {
					query = NumericRangeQuery.newIntRange(field, (Integer) range.getStart(), (Integer) range.getEnd(), range.isInclusionStart(), range
							.isInclusionEnd());
					break;
				}

				case Double: {
					query = NumericRangeQuery.newDoubleRange(field, (Double) range.getStart(), (Double) range.getEnd(), range.isInclusionStart(), range
							.isInclusionEnd());
					break;
				}

				case Long: {
					query = NumericRangeQuery.newLongRange(field, (Long) range.getStart(), (Long) range.getEnd(), range.isInclusionStart(), range
							.isInclusionEnd());
					break;
				}

				case Float: {
					query = NumericRangeQuery.newFloatRange(field, (Float) range.getStart(), (Float) range.getEnd(), range.isInclusionStart(), range
							.isInclusionEnd());
					break;
				}

				// Date bounds are compared as epoch milliseconds in a long range query, and a null
				// bound stays null, leaving that end open.
				case Date: {
					Long sl = null;
					Long el = null;
					if (range.getStart() != null)
						sl = ((Date) range.getStart()).getTime();
					if (range.getEnd() != null)
						el = ((Date) range.getEnd()).getTime();

					query = NumericRangeQuery.newLongRange(field, sl, el, range.isInclusionStart(), range.isInclusionEnd());
					break;
				}

				default:
					break;
				}

				if (query != null) {
					try {
						// Only totalHits is used, and it counts every match whatever the hit
						// limit; on an IOException this range gets no count added for this reader.
						TopDocs topDocs = useIndexSearcher.search(query, filter, useIndexSearcher.maxDoc());
						range.plus(topDocs.totalHits);
					} catch (IOException ignore) {
					}
				}
			}
		}
	}

	public String getField() {
		return field;
	}

	/**
	 * Only ranges with a positive count are returned, in configured order; text is the code map
	 * entry for the range string, or null when there is none.
	 */
	public List<FacetResultItem> getResult() {
		List<FacetResultItem> result = new ArrayList<FacetResultItem>();
		if (ranges != null) {
			for (FacetRange range : ranges) {
				if (range.getCount() > 0) {
					String text = null;
					if (codeMap != null && codeMap.containsKey(range.getRangeString())) {
						text = codeMap.get(range.getRangeString()).getText();
					}
					result.add(new FacetResultItem(range.getRangeString(), range.getCount(), text));
				}
			}
		}
		return result;
	}

	public void setCodeMap(HashMap<String, CodeItem> codeMap) {
		this.codeMap = codeMap;
	}

	/**
	 * Ordering has no effect here; results keep the configured range order.
	 */
	public void setOrder(QueueOrder order) {
	}

	/**
	 * Ignores the reader it is given and always returns the wrapped set.
	 */
	class DocIdSetFilter extends Filter {
		private DocIdSet docIdSet;

		public DocIdSetFilter(DocIdSet docIdSet) {
			this.docIdSet = docIdSet;
		}

		@Override
		public DocIdSet getDocIdSet(IndexReader indexReader) throws IOException {
			return docIdSet;
		}
	}
}
